/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import hudson.security.Permission;
import hudson.security.PermissionGroup;
import hudson.security.PermissionScope;

/** Something in the item tree: a job or a folder. */
public interface Item {

    PermissionGroup PERMISSIONS = new PermissionGroup(Item.class, null);
    Permission READ = new Permission(PERMISSIONS, "Read", null, null, PermissionScope.ITEM);
    Permission BUILD = new Permission(PERMISSIONS, "Build", null, null, PermissionScope.ITEM);
    Permission CONFIGURE = new Permission(PERMISSIONS, "Configure", null, null, PermissionScope.ITEM);
    /** Seeing the configuration without changing it; implied by {@link #CONFIGURE}. */
    Permission EXTENDED_READ = new Permission(PERMISSIONS, "ExtendedRead", null, CONFIGURE, PermissionScope.ITEM);

    /** The names from the root down, joined with "/". */
    String getFullName();

    /** The display names from the root down, joined with " » ". */
    String getFullDisplayName();

    /** The URL relative to the root, ending in a slash. */
    String getUrl();

    /** Whether the current user holds the permission on this item. */
    boolean hasPermission(Permission permission);
}
