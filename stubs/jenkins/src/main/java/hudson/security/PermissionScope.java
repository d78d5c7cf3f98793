/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.security;

/** Where a permission can be granted. */
public enum PermissionScope {
    JENKINS,
    ITEM
}
