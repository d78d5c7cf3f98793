/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package jenkins.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.model.Action;
import hudson.model.Job;
import hudson.model.Queue;
import hudson.model.Run;
import hudson.triggers.Trigger;
import hudson.triggers.TriggerDescriptor;

import java.util.Map;

/** What jobs that take parameters and triggers share. */
public abstract class ParameterizedJobMixIn {

    /**
     * A job that can be scheduled with parameters and has triggers.
     *
     * @param <JobT> the job type
     * @param <RunT> the build type
     */
    public interface ParameterizedJob<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> {
        Map<TriggerDescriptor, Trigger<?>> getTriggers();
    }

    /**
     * Queues a build of the job with the given actions. Permissions are the caller's to check.
     *
     * @return the queue item, or null when the job cannot be built or queued
     */
    @CheckForNull
    public static Queue.Item scheduleBuild2(Job<?, ?> job, int quietPeriod, Action... actions) {
        if (!job.isBuildable() || !(job instanceof Queue.Task task)) {
            return null;
        }
        // The quiet period is ignored and no default parameter values are added, both of which
        // Jenkins does.
        return Queue.getInstance().schedule(task, "Waiting for next available executor", System.currentTimeMillis(), actions);
    }
}
