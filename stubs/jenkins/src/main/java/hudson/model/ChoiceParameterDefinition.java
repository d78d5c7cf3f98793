/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.List;

/** A parameter taking one of a fixed list of strings; the first is the default. */
public class ChoiceParameterDefinition extends SimpleParameterDefinition {

    private final List<String> choices;

    public ChoiceParameterDefinition(String name, String[] choices, @CheckForNull String description) {
        super(name, description);
        this.choices = List.of(choices);
    }

    @Override
    @CheckForNull
    public StringParameterValue getDefaultParameterValue() {
        return choices.isEmpty() ? null : new StringParameterValue(getName(), choices.get(0));
    }

    /** @throws IllegalArgumentException for a value outside the list */
    @Override
    public StringParameterValue createValue(String value) {
        if (!choices.contains(value)) {
            throw new IllegalArgumentException("Illegal choice for parameter " + getName() + ": " + value);
        }
        return new StringParameterValue(getName(), value);
    }
}
