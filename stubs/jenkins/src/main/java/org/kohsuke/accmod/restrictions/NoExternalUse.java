/* Stand-in for the access-modifier annotations of Jenkins, used to build and run this plugin outside Jenkins. */
package org.kohsuke.accmod.restrictions;

/** For use inside the declaring module only. */
public final class NoExternalUse {

    /**
     * Extends nothing here, unlike the real class, which is an AccessRestriction.
     */
    private NoExternalUse() {}
}
