/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

/** An action registered as an extension and reachable at {@code /<urlName>/}. */
public interface RootAction extends Action {}
