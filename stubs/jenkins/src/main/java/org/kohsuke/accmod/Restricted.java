/* Stand-in for the access-modifier annotations of Jenkins, used to build and run this plugin outside Jenkins. */
package org.kohsuke.accmod;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Limits who may use a type or member beyond what Java's modifiers say; not enforced here. */
@Retention(RetentionPolicy.CLASS)
public @interface Restricted {
    /**
     * Takes any class here, while the real annotation accepts only subclasses of
     * AccessRestriction.
     */
    Class<?>[] value();
}
