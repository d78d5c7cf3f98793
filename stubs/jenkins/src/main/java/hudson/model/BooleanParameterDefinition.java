/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/** A true/false parameter. */
public class BooleanParameterDefinition extends SimpleParameterDefinition {

    private final boolean defaultValue;

    public BooleanParameterDefinition(String name, boolean defaultValue, @CheckForNull String description) {
        super(name, description);
        this.defaultValue = defaultValue;
    }

    @Override
    public BooleanParameterValue getDefaultParameterValue() {
        return new BooleanParameterValue(getName(), defaultValue);
    }

    /** "true" in any case is true; anything else is false. */
    @Override
    public BooleanParameterValue createValue(String value) {
        return new BooleanParameterValue(getName(), Boolean.parseBoolean(value.trim()));
    }
}
