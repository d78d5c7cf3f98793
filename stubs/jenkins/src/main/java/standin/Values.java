/* Part of the stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package standin;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.util.Secret;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import net.sf.json.JSONNull;

/** Binding of request and form values to Java arguments, the way Stapler binds them. */
public final class Values {

    private Values() {}

    /**
     * The raw value (a string, a JSON value or null) as the given type: String, boolean, int, an
     * enum constant by name or a Secret; any other type gets the raw value. An absent boolean is
     * false and an absent int is 0.
     */
    @CheckForNull
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Object convert(@CheckForNull Object raw, Class<?> type) {
        String text = raw == null || raw instanceof JSONNull ? null : String.valueOf(raw);
        if (type == boolean.class || type == Boolean.class) {
            return raw instanceof Boolean b ? b : "true".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text);
        }
        if (type == int.class || type == Integer.class) {
            if (raw instanceof Number n) {
                return n.intValue();
            }
            return text == null || text.isBlank() ? (type == int.class ? 0 : null) : Integer.parseInt(text.trim());
        }
        if (text == null) {
            return null;
        }
        if (type == String.class) {
            return text;
        }
        if (type == Secret.class) {
            return Secret.fromString(text);
        }
        if (type.isEnum()) {
            return Enum.valueOf((Class) type, text);
        }
        return raw;
    }

    /** "fillProviderItems" gives "FillProviderItems". */
    public static String capitalize(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** The type's public method of that name, carrying the annotation when one is given; else null. */
    @CheckForNull
    public static Method method(Class<?> type, String name, @CheckForNull Class<? extends Annotation> annotation) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && (annotation == null || method.isAnnotationPresent(annotation))) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }
}
