/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/** A free-text parameter. */
public class StringParameterDefinition extends SimpleParameterDefinition {

    @CheckForNull
    private final String defaultValue;

    /** A null default means the parameter has no default value. */
    public StringParameterDefinition(String name, @CheckForNull String defaultValue, @CheckForNull String description) {
        super(name, description);
        this.defaultValue = defaultValue;
    }

    @Override
    @CheckForNull
    public StringParameterValue getDefaultParameterValue() {
        // A null default gives null here; Jenkins always returns a value.
        return defaultValue == null ? null : new StringParameterValue(getName(), defaultValue);
    }

    @Override
    public StringParameterValue createValue(String value) {
        return new StringParameterValue(getName(), value);
    }
}
