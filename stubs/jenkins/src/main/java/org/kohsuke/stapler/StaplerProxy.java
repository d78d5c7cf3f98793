/* Stand-in for Stapler, used to build and run this plugin outside Jenkins. */
package org.kohsuke.stapler;

/** An object that hands URL dispatch to another object, or refuses it by throwing. */
public interface StaplerProxy {
    Object getTarget();
}
