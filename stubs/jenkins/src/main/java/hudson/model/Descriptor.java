/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.StaplerRequest2;

/**
 * Describes a kind of thing and holds its settings. {@link #save()} and {@link #load()} keep the
 * settings in memory, per running instance, instead of in a file.
 */
public abstract class Descriptor {

    /** Saved settings: per instance, per descriptor class, each field's value. */
    private static final Map<Jenkins, Map<Class<?>, Map<Field, Object>>> SAVED =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** The class described: the enclosing class of a nested descriptor, else the descriptor itself. */
    public final transient Class<?> clazz;

    protected Descriptor() {
        Class<?> outer = getClass().getEnclosingClass();
        // In this stub a top-level descriptor describes itself, whereas Jenkins fails when a
        // descriptor is not nested in the class it describes.
        this.clazz = outer != null ? outer : getClass();
    }

    /** @param clazz the class described; null for the descriptor itself */
    protected Descriptor(@CheckForNull Class<?> clazz) {
        this.clazz = clazz != null ? clazz : getClass();
    }

    /** The described class's name, which {@code descriptorByName/<id>} finds. */
    public String getId() {
        return clazz.getName();
    }

    public String getDisplayName() {
        return clazz.getSimpleName();
    }

    /** The view of the System configuration section; null for a descriptor with none. */
    @CheckForNull
    public String getGlobalConfigPage() {
        // This stub always gives this fixed name, whereas Jenkins looks for a global view of the
        // described class and gives null when there is none.
        return "config.jelly";
    }

    /**
     * Takes the submitted System configuration; by default binds it to the setters.
     *
     * @return true to go on
     * @throws FormException when the form cannot be accepted
     */
    public boolean configure(StaplerRequest2 req, JSONObject json) throws FormException {
        req.bindJSON(this, json);
        return true;
    }

    /**
     * Remembers the current value of every non-static, non-transient field of the subclasses, for
     * the running instance; with none running there is nowhere to keep them.
     */
    public synchronized void save() {
        Jenkins jenkins = Jenkins.getInstanceOrNull();
        if (jenkins == null) {
            return;
        }
        Map<Field, Object> values = new LinkedHashMap<>();
        try {
            for (Field field : fields()) {
                values.put(field, field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        SAVED.computeIfAbsent(jenkins, j -> new LinkedHashMap<>()).put(getClass(), values);
    }

    /** Puts back the values of the last {@link #save()}; nothing when there was none. */
    public synchronized void load() {
        Jenkins jenkins = Jenkins.getInstanceOrNull();
        Map<Class<?>, Map<Field, Object>> saved = jenkins == null ? null : SAVED.get(jenkins);
        Map<Field, Object> values = saved == null ? null : saved.get(getClass());
        if (values == null) {
            return;
        }
        try {
            for (Map.Entry<Field, Object> value : values.entrySet()) {
                value.getKey().set(this, value.getValue());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Iterable<Field> fields() {
        Map<String, Field> out = new LinkedHashMap<>();
        for (Class<?> c = getClass(); c != Descriptor.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    out.put(c.getName() + "." + field.getName(), field);
                }
            }
        }
        return out.values();
    }

    /** A submitted form that cannot be accepted; the field at fault is not used here. */
    public static final class FormException extends Exception {

        private static final long serialVersionUID = 1L;

        public FormException(String message, @CheckForNull String formField) {
            super(message);
        }
    }
}
