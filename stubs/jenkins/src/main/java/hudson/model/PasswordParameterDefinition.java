/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/** A secret parameter; its values are sensitive. */
public class PasswordParameterDefinition extends SimpleParameterDefinition {

    private final String defaultValue;

    public PasswordParameterDefinition(String name, String defaultValue, @CheckForNull String description) {
        super(name, description);
        this.defaultValue = defaultValue;
    }

    @Override
    public PasswordParameterValue getDefaultParameterValue() {
        return new PasswordParameterValue(getName(), defaultValue);
    }

    @Override
    public PasswordParameterValue createValue(String value) {
        return new PasswordParameterValue(getName(), value);
    }
}
