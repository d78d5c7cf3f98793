/* Stand-in for Stapler, used to build and run this plugin outside Jenkins. */
package org.kohsuke.stapler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Binds an action method's argument to the request parameter of its name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface QueryParameter {
    /** The parameter name; empty for the argument's own name. */
    String value() default "";
}
