/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import hudson.util.Secret;

/** A secret value; always sensitive. */
public class PasswordParameterValue extends ParameterValue {

    private final Secret value;

    public PasswordParameterValue(String name, String value) {
        super(name);
        this.value = Secret.fromString(value);
    }

    @Override
    public Secret getValue() {
        return value;
    }

    @Override
    public boolean isSensitive() {
        return true;
    }
}
