/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/** A parameter whose value can be given as one string. */
public abstract class SimpleParameterDefinition extends ParameterDefinition {

    protected SimpleParameterDefinition(String name, @CheckForNull String description) {
        super(name, description);
    }

    /**
     * The value for the given text.
     *
     * @throws IllegalArgumentException when the parameter does not accept it
     */
    public abstract ParameterValue createValue(String value);
}
