/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

/** A true/false value. */
public class BooleanParameterValue extends ParameterValue {

    private final boolean value;

    public BooleanParameterValue(String name, boolean value) {
        super(name);
        this.value = value;
    }

    @Override
    public Boolean getValue() {
        return value;
    }
}
