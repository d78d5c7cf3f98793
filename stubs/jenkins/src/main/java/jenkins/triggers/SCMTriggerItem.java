/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package jenkins.triggers;

import hudson.scm.SCM;

import java.util.Collection;

/** An item that checks sources out. */
public interface SCMTriggerItem {
    Collection<? extends SCM> getSCMs();
}
