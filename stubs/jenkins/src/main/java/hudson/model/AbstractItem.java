/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.security.Permission;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Set;

import jenkins.model.Jenkins;

/**
 * An item with a name, an optional display name and description, and optionally a list of the
 * only users who may see it.
 */
public abstract class AbstractItem extends Actionable implements Item {

    private final ItemGroup<? extends Item> parent;
    private final String name;
    @CheckForNull
    private volatile String displayName;
    @CheckForNull
    private volatile String description;
    @CheckForNull
    private volatile Set<String> readers;

    protected AbstractItem(ItemGroup<? extends Item> parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public ItemGroup<? extends Item> getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName == null ? name : displayName;
    }

    public void setDisplayName(@CheckForNull String displayName) {
        this.displayName = displayName;
    }

    @CheckForNull
    public String getDescription() {
        return description;
    }

    public void setDescription(@CheckForNull String description) {
        this.description = description;
    }

    @Override
    public String getFullName() {
        String prefix = parent.getFullName();
        return prefix.isEmpty() ? name : prefix + "/" + name;
    }

    @Override
    public String getFullDisplayName() {
        String prefix = parent.getFullDisplayName();
        return prefix.isEmpty() ? getDisplayName() : prefix + " \u00bb " + getDisplayName();
    }

    /** {@code job/<name>/}, relative to the parent. */
    public String getShortUrl() {
        return "job/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20") + "/";
    }

    @Override
    public String getUrl() {
        return parent.getUrl() + getShortUrl();
    }

    /**
     * Limits who may see this item and everything inside it: for anyone else but administrators
     * every permission on it is refused. Null lifts the limit; an empty list leaves it to
     * administrators.
     */
    public void setReaders(@CheckForNull Collection<String> userIds) {
        this.readers = userIds == null ? null : Set.copyOf(userIds);
    }

    /**
     * Administrators hold everything; others need to be among the readers of this item and of
     * every folder above it, and to hold the permission. Anonymous holds nothing.
     */
    @Override
    public boolean hasPermission(Permission permission) {
        User user = User.current();
        if (user == null) {
            return false;
        }
        if (user.holds(Jenkins.ADMINISTER)) {
            return true;
        }
        for (Object group = this; group instanceof AbstractItem item; group = item.parent) {
            Set<String> limit = item.readers;
            if (limit != null && !limit.contains(user.getId())) {
                return false;
            }
        }
        return user.holds(permission);
    }
}
