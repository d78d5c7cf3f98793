/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.triggers;

import hudson.model.Cause;
import hudson.model.Item;

/** Builds periodically, on a cron schedule. */
public class TimerTrigger extends Trigger<Item> {

    public TimerTrigger(String spec) {
        super(spec);
    }

    @Override
    public TriggerDescriptor getDescriptor() {
        return DescriptorImpl.INSTANCE;
    }

    /** The one descriptor of timer triggers. */
    public static class DescriptorImpl extends TriggerDescriptor {

        /**
         * One static instance here; Jenkins registers this descriptor as an extension and looks it
         * up.
         */
        static final DescriptorImpl INSTANCE = new DescriptorImpl();

        @Override
        public String getDisplayName() {
            return "Build periodically";
        }
    }

    /** A build started by the schedule. */
    public static class TimerTriggerCause extends Cause {

        @Override
        public String getShortDescription() {
            return "Started by timer";
        }
    }
}
