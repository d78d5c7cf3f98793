/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * An item with numbered builds and properties.
 *
 * @param <JobT> the job type
 * @param <RunT> the build type
 */
public abstract class Job<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> extends AbstractItem {

    /** How many finished builds the health report looks at. */
    private static final int HEALTH_BUILDS = 5;

    /** Oldest first. */
    protected final List<RunT> builds = new CopyOnWriteArrayList<>();
    private final List<JobProperty> properties = new CopyOnWriteArrayList<>();

    protected Job(ItemGroup<? extends Item> parent, String name) {
        super(parent, name);
    }

    /** Whether builds can be started; a disabled job is not buildable. */
    public boolean isBuildable() {
        return true;
    }

    public boolean isBuilding() {
        RunT last = getLastBuild();
        return last != null && last.isBuilding();
    }

    /** Newest first. */
    public List<RunT> getBuilds() {
        List<RunT> newestFirst = new ArrayList<>(builds);
        Collections.reverse(newestFirst);
        return newestFirst;
    }

    @CheckForNull
    public RunT getLastBuild() {
        return builds.isEmpty() ? null : builds.get(builds.size() - 1);
    }

    @CheckForNull
    public RunT getBuildByNumber(int number) {
        return newest(run -> run.getNumber() == number);
    }

    @CheckForNull
    public RunT getLastCompletedBuild() {
        return newest(run -> !run.isBuilding());
    }

    @CheckForNull
    public RunT getLastFailedBuild() {
        return newest(run -> run.getResult() == Result.FAILURE);
    }

    /** The newest build that ended successful or unstable. */
    @CheckForNull
    public RunT getLastSuccessfulBuild() {
        return newest(run -> run.getResult() != null && run.getResult().isBetterOrEqualTo(Result.UNSTABLE));
    }

    @CheckForNull
    private RunT newest(Predicate<RunT> test) {
        for (int i = builds.size() - 1; i >= 0; i--) {
            if (test.test(builds.get(i))) {
                return builds.get(i);
            }
        }
        return null;
    }

    /**
     * DISABLED for a job that is not buildable, NOTBUILT before the first build, else the color of
     * the last finished build's result, animated while a build runs.
     */
    public BallColor getIconColor() {
        if (!isBuildable()) {
            // This stays the plain ball even while a build runs, whereas Jenkins shows the
            // animated disabled ball for a disabled job that is building.
            return BallColor.DISABLED;
        }
        RunT last = getLastBuild();
        if (last == null) {
            return BallColor.NOTBUILT;
        }
        RunT completed = getLastCompletedBuild();
        BallColor color = completed == null ? BallColor.NOTBUILT : completed.getResult().color;
        return last.isBuilding() ? color.anime() : color;
    }

    /** Build stability over the last five finished builds; null before any has finished. */
    @CheckForNull
    public HealthReport getBuildHealth() {
        int total = 0;
        int failed = 0;
        for (RunT run : getBuilds()) {
            if (run.isBuilding()) {
                continue;
            }
            if (total == HEALTH_BUILDS) {
                break;
            }
            total++;
            if (run.getResult() == Result.FAILURE) {
                failed++;
            }
        }
        if (total == 0) {
            return null;
        }
        return new HealthReport(100 * (total - failed) / total, failed == 0
                ? "Build stability: No recent builds failed."
                : "Build stability: " + failed + " out of the last " + total + " builds failed.");
    }

    @CheckForNull
    public <T extends JobProperty> T getProperty(Class<T> type) {
        for (JobProperty property : properties) {
            if (type.isInstance(property)) {
                return type.cast(property);
            }
        }
        return null;
    }

    public void addProperty(JobProperty property) {
        properties.add(property);
    }
}
