/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.List;

/** The parameters a job's builds take. */
public class ParametersDefinitionProperty extends JobProperty {

    private final List<ParameterDefinition> parameterDefinitions;

    public ParametersDefinitionProperty(List<ParameterDefinition> parameterDefinitions) {
        this.parameterDefinitions = List.copyOf(parameterDefinitions);
    }

    /** In the order they were defined. */
    public List<ParameterDefinition> getParameterDefinitions() {
        return parameterDefinitions;
    }

    @CheckForNull
    public ParameterDefinition getParameterDefinition(String name) {
        for (ParameterDefinition definition : parameterDefinitions) {
            if (definition.getName().equals(name)) {
                return definition;
            }
        }
        return null;
    }
}
