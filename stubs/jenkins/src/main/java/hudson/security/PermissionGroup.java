/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.security;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import org.jvnet.localizer.Localizable;

/** The permissions declared by one class; the title is not shown here. */
public final class PermissionGroup {

    /** The declaring class; its name prefixes each permission's id. */
    public final Class<?> owner;

    public PermissionGroup(Class<?> owner, @CheckForNull Localizable title) {
        this.owner = owner;
    }
}
