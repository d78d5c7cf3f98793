/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import java.util.List;

/** The parameter values a build runs or will run with. */
public class ParametersAction implements Action {

    private final List<ParameterValue> parameters;

    public ParametersAction(List<ParameterValue> parameters) {
        this.parameters = List.copyOf(parameters);
    }

    public List<ParameterValue> getParameters() {
        // This stub returns every value as given, whereas Jenkins drops the values that the job
        // does not define.
        return parameters;
    }
}
