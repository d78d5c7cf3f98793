/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.triggers;

import hudson.model.Descriptor;

/** Describes a kind of {@link Trigger}. */
public abstract class TriggerDescriptor extends Descriptor {}
