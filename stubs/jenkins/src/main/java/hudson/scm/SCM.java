/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.scm;

/** Where a job checks its sources out from. */
public abstract class SCM {

    /** The implementing class's name. */
    public String getType() {
        return getClass().getName();
    }

    /** What identifies this checkout, such as the repository. */
    public abstract String getKey();
}
