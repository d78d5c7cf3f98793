/* Stand-in for Jenkins, used to build and run this plugin outside Jenkins. */
package hudson.model;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.console.ConsoleNote;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One build of a job, with its result (null while it runs), times and console log.
 *
 * @param <JobT> the job type
 * @param <RunT> the build type
 */
public abstract class Run<JobT extends Job<JobT, RunT>, RunT extends Run<JobT, RunT>> extends Actionable {

    private final JobT project;
    private final int number;
    @CheckForNull
    private final Result result;
    private final long startTime;
    private final long duration;
    private final String log;

    protected Run(JobT project, int number, @CheckForNull Result result, long startTime, long duration, String log) {
        this.project = project;
        this.number = number;
        this.result = result;
        this.startTime = startTime;
        this.duration = duration;
        this.log = log;
    }

    public JobT getParent() {
        return project;
    }

    public int getNumber() {
        return number;
    }

    /** Null while the build runs. */
    @CheckForNull
    public Result getResult() {
        return result;
    }

    public boolean isBuilding() {
        return result == null;
    }

    public long getTimeInMillis() {
        // In this stub this is the start time, whereas in Jenkins it is when the build was
        // scheduled, which can come before its start.
        return startTime;
    }

    public long getStartTimeInMillis() {
        return startTime;
    }

    /** For example "1 min 5 sec", or "12 sec and counting" while the build runs. */
    public String getDurationString() {
        return isBuilding()
                ? timeSpan(System.currentTimeMillis() - startTime) + " and counting"
                : timeSpan(duration);
    }

    private static String timeSpan(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return seconds / 3600 + " hr " + seconds % 3600 / 60 + " min";
        }
        if (seconds >= 60) {
            return seconds / 60 + " min " + seconds % 60 + " sec";
        }
        return seconds >= 1 ? seconds + " sec" : millis + " ms";
    }

    /** The last lines of the console log, console notes removed. */
    public List<String> getLog(int maxLines) {
        List<String> lines = new ArrayList<>();
        for (String line : log.split("\n", -1)) {
            lines.add(ConsoleNote.removeNotes(line));
        }
        // A trailing newline does not make an empty last line.
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        // When lines are cut, Jenkins puts a truncation marker first, whereas this stub gives only
        // the last lines.
        return lines.subList(Math.max(0, lines.size() - maxLines), lines.size());
    }

    /** The raw console log, console notes included. */
    public InputStream getLogInputStream() {
        return new ByteArrayInputStream(log.getBytes(StandardCharsets.UTF_8));
    }
}
