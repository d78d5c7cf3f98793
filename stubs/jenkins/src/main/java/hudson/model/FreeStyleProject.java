/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.scm.SCM;
import hudson.triggers.Trigger;
import hudson.triggers.TriggerDescriptor;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jenkins.model.ParameterizedJobMixIn;
import jenkins.triggers.SCMTriggerItem;

/** The one job type: buildable, parameterizable, triggered, with an optional SCM. */
public class FreeStyleProject extends Job<FreeStyleProject, FreeStyleBuild>
        implements TopLevelItem, ParameterizedJobMixIn.ParameterizedJob<FreeStyleProject, FreeStyleBuild>,
                Queue.Task, SCMTriggerItem {

    private volatile boolean disabled;
    private final Map<TriggerDescriptor, Trigger<?>> triggers = new ConcurrentHashMap<>();
    @CheckForNull
    private volatile SCM scm;

    public FreeStyleProject(ItemGroup<? extends Item> parent, String name) {
        super(parent, name);
    }

    public void makeDisabled(boolean disabled) {
        // Here only the flag changes, whereas Jenkins also saves the job and, when disabling it,
        // takes it out of the build queue.
        this.disabled = disabled;
    }

    @Override
    public boolean isBuildable() {
        return !disabled;
    }

    @Override
    public Map<TriggerDescriptor, Trigger<?>> getTriggers() {
        return Map.copyOf(triggers);
    }

    /** Replaces a trigger of the same kind. */
    public void addTrigger(Trigger<?> trigger) {
        triggers.put(trigger.getDescriptor(), trigger);
    }

    @Override
    public Collection<? extends SCM> getSCMs() {
        SCM current = scm;
        return current == null ? List.of() : List.of(current);
    }

    public void setScm(@CheckForNull SCM scm) {
        this.scm = scm;
    }

    /**
     * Records a build with the next number. Not how Jenkins makes builds: the stand-in runs
     * nothing, so builds are set up as they would have ended.
     *
     * @param result the result, or null for a build still running
     * @param startTime when it started, in epoch milliseconds
     * @param duration how long it took, in milliseconds
     * @param log the console log, lines separated by newlines
     */
    public synchronized FreeStyleBuild addBuild(@CheckForNull Result result, long startTime, long duration, String log) {
        FreeStyleBuild last = getLastBuild();
        FreeStyleBuild build = new FreeStyleBuild(this, last == null ? 1 : last.getNumber() + 1, result, startTime, duration, log);
        builds.add(build);
        return build;
    }
}
