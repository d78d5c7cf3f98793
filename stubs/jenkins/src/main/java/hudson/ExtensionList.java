/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson;

import java.util.ArrayList;

import jenkins.model.Jenkins;

/**
 * The registered extensions of one type, in registration order.
 *
 * @param <T> the extension type
 */
public class ExtensionList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    /** The extensions of the running instance that are of the given type. */
    public static <T> ExtensionList<T> lookup(Class<T> type) {
        return Jenkins.get().getExtensionList(type);
    }

    /**
     * The first extension of the given type.
     *
     * @throws IllegalStateException when none is registered
     */
    public <U extends T> U getInstance(Class<U> type) {
        for (T extension : this) {
            if (type.isInstance(extension)) {
                return type.cast(extension);
            }
        }
        throw new IllegalStateException("The class " + type.getName() + " is not a registered extension");
    }
}
