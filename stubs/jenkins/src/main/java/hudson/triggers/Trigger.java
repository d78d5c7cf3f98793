/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.triggers;

import hudson.model.Item;

/**
 * Starts builds of a job on some schedule or event.
 *
 * @param <J> the kind of item triggered
 */
public abstract class Trigger<J extends Item> {

    private final String spec;

    protected Trigger(String spec) {
        // Kept unparsed; Jenkins parses it, rejecting bad cron syntax.
        this.spec = spec;
    }

    /** The schedule, in cron syntax. */
    public String getSpec() {
        return spec;
    }

    public abstract TriggerDescriptor getDescriptor();
}
