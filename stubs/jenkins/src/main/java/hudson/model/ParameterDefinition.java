/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/** One parameter of a job: its name, description and default. */
public abstract class ParameterDefinition {

    private final String name;
    @CheckForNull
    private final String description;

    protected ParameterDefinition(String name, @CheckForNull String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    @CheckForNull
    public String getDescription() {
        return description;
    }

    /** The value a build gets when none is given, or null when there is none. */
    @CheckForNull
    public abstract ParameterValue getDefaultParameterValue();
}
