/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.security;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jvnet.localizer.Localizable;

/**
 * A permission, identified by its owner class's name and its own name, such as
 * {@code hudson.model.Item.Build}. Holding the permission that implies it is enough. The
 * description and scopes are not used here.
 */
public final class Permission {

    private static final Map<String, Permission> ALL = new ConcurrentHashMap<>();

    public final PermissionGroup group;
    public final String name;
    /** Holding this one grants the permission too; null for none but Overall/Administer. */
    @CheckForNull
    public final Permission impliedBy;

    public Permission(
            PermissionGroup group,
            String name,
            @CheckForNull Localizable description,
            @CheckForNull Permission impliedBy,
            PermissionScope... scopes) {
        this.group = group;
        this.name = name;
        this.impliedBy = impliedBy;
        ALL.put(getId(), this);
    }

    public String getId() {
        return group.owner.getName() + "." + name;
    }

    /**
     * The permission with that id, initialising its owner class first so its constants exist.
     *
     * @return null for an unknown id
     */
    @CheckForNull
    public static Permission fromId(String id) {
        int dot = id.lastIndexOf('.');
        if (!ALL.containsKey(id) && dot > 0) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            try {
                // Loaded with the thread's context class loader here; Jenkins uses its plugin
                // manager's class loader covering all plugins.
                Class.forName(id.substring(0, dot), true, loader != null ? loader : Permission.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
        return ALL.get(id);
    }
}
