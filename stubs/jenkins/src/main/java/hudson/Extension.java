/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that is instantiated once at boot and registered as an extension. The index
 * processor lists every marked class in {@code META-INF/annotations/hudson.Extension}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Extension {}
