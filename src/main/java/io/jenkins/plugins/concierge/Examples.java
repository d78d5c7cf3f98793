package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.model.AbstractItem;
import hudson.model.BallColor;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.Job;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.Run;
import hudson.model.TopLevelItem;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

/**
 * Finds the concrete examples the tours walk the user through: a completed build, a failing job,
 * and so on.
 *
 * <p><strong>A tour never hardcodes a job name.</strong> Any job a recipe asks for is discovered
 * here, on this instance, under the current user's own permissions. On a machine with no matching
 * job the corresponding example is simply absent.
 *
 * <p>This is a best-effort heuristic over whatever the instance has — it never invents anything.
 */
final class Examples {

    /**
     * Compared with the runtime class name exactly, so a subclass with another name does not count
     * as a Pipeline job.
     */
    private static final String PIPELINE_JOB_CLASS = "org.jenkinsci.plugins.workflow.job.WorkflowJob";

    @CheckForNull
    final Job<?, ?> builtJob;

    @CheckForNull
    final Job<?, ?> failingJob;

    @CheckForNull
    final Job<?, ?> parameterizedJob;

    @CheckForNull
    final Job<?, ?> pipelineJob;

    @CheckForNull
    final TopLevelItem folder;

    private Examples(@NonNull Jenkins jenkins) {
        // Walks items at every nesting level, keeps only jobs the current user can read, and sorts
        // them by full name, so each "first match" below is the alphabetically first.
        List<Job<?, ?>> readable = jenkins.getAllItems(Job.class).stream()
                .filter(job -> job.hasPermission(Item.READ))
                .sorted(Comparator.comparing(AbstractItem::getFullName))
                .map(job -> (Job<?, ?>) job)
                .collect(Collectors.toList());

        // Take the first job with a build, but prefer one that is not failing.
        Job<?, ?> built = null;
        for (Job<?, ?> job : readable) {
            if (job.getLastBuild() == null) {
                continue;
            }
            // Example: sorted a (failing), b (passing), c (failing), all built. a is taken, then b
            // replaces it, and c does not replace b. If every built job is failing, the first one
            // stays.
            if (built == null || (isFailing(built) && !isFailing(job))) {
                built = job;
            }
        }
        this.builtJob = built;

        // The red-ball test alone is not enough here: the tour also needs a failed build to link
        // to.
        this.failingJob = readable.stream()
                .filter(job -> isFailing(job) && job.getLastFailedBuild() != null)
                .findFirst()
                .orElse(null);

        // Any job that declares build parameters.
        this.parameterizedJob = readable.stream()
                .filter(job -> job.getProperty(ParametersDefinitionProperty.class) != null)
                .findFirst()
                .orElse(null);

        // Matched by class name so the Pipeline job type need not be on the classpath.
        this.pipelineJob = readable.stream()
                .filter(job -> job.getClass().getName().equals(PIPELINE_JOB_CLASS))
                .findFirst()
                .orElse(null);

        // Only top-level items are considered, so a folder nested inside another folder is never
        // chosen.
        this.folder = jenkins.getItems().stream()
                .filter(item -> item instanceof ItemGroup && item.hasPermission(Item.READ))
                .findFirst()
                .orElse(null);
    }

    @NonNull
    static Examples forCurrentUser() {
        return new Examples(Jenkins.get());
    }

    private static boolean isFailing(@NonNull Job<?, ?> job) {
        BallColor color = job.getIconColor();
        // noAnime() folds the in-progress variant into the base colour, so a failing job that is
        // building right now still counts as failing.
        return color != null && color.noAnime() == BallColor.RED;
    }

    /**
     * The example job's last-build URL, or null when there is no build or no example.
     *
     * @param example the job found by {@link Examples} — may be null
     * @return the URL ending in a slash; null when absent
     */
    @CheckForNull
    static String lastBuildUrl(@CheckForNull Job<?, ?> example) {
        if (example == null) {
            return null;
        }
        Run<?, ?> build = example.getLastBuild();
        // The build number is appended as one more path segment, for example build 42 gives
        // ".../42/".
        return build == null ? null : JobRef.url(example) + build.getNumber() + "/";
    }

    /** {@link #lastBuildUrl}, but for the most recent failed build. */
    @CheckForNull
    static String lastFailedBuildUrl(@CheckForNull Job<?, ?> example) {
        if (example == null) {
            return null;
        }
        Run<?, ?> build = example.getLastFailedBuild();
        return build == null ? null : JobRef.url(example) + build.getNumber() + "/";
    }
}
