/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.scm.ChangeLogSet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A build of a {@link FreeStyleProject}. */
public class FreeStyleBuild extends Run<FreeStyleProject, FreeStyleBuild> {

    private final List<ChangeLogSet<? extends ChangeLogSet.Entry>> changeSets = new CopyOnWriteArrayList<>();

    FreeStyleBuild(FreeStyleProject project, int number, @CheckForNull Result result, long startTime, long duration, String log) {
        super(project, number, result, startTime, duration, log);
    }

    /** The changes this build picked up, one set per checkout; the list is live. */
    public List<ChangeLogSet<? extends ChangeLogSet.Entry>> getChangeSets() {
        return changeSets;
    }
}
