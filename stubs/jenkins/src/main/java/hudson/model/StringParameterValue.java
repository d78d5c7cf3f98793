/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

/** A string value, of a string or choice parameter. */
public class StringParameterValue extends ParameterValue {

    private final String value;

    public StringParameterValue(String name, String value) {
        super(name);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
