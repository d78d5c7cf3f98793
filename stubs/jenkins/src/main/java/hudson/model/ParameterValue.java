/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/** The value of one parameter for one build. */
public abstract class ParameterValue {

    private final String name;

    protected ParameterValue(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @CheckForNull
    public abstract Object getValue();

    /** Whether the value must not be shown. */
    public boolean isSensitive() {
        return false;
    }
}
