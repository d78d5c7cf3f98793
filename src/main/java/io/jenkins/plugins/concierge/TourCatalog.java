/*
 * Builds the guided tours from the current user's Examples and start-here entries. tour assembles
 * one tour's picker entry and ordered steps from its id, available walks the fixed id list and
 * keeps every tour that builds, and steps turns one tour into the id, title and steps map the tour
 * module renders. Tours are rebuilt on each call, so what is offered follows what the user can see
 * right then; a tour with nothing to show yields null rather than an empty tour.
 */
package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.model.Job;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The guided tours: which ones the current user can take, and the steps of each.
 *
 * <p>Like the learning paths, a tour points at this instance's own objects: the job tour walks
 * the job {@link Examples} found, the start-here tour the pins the user can read. A tour with
 * nothing to show is not offered. Step URLs are context-path-relative.
 */
public final class TourCatalog {

    /** Tour ids in picker order. */
    private static final List<String> IDS = List.of("dashboard", "job", "startHere");

    private TourCatalog() {}

    /**
     * The tours that have something to show, in picker order.
     *
     * @param examples the current user's examples
     * @param startHere the current user's start-here entries
     * @return one entry per tour
     */
    @NonNull
    static List<TourInfo> available(@NonNull Examples examples, @NonNull List<StartHereEntry> startHere) {
        // Each tour is built in full just to read its picker entry; with no built job and no
        // visible pins, for example, only the dashboard tour remains.
        List<TourInfo> tours = new ArrayList<>();
        for (String id : IDS) {
            Tour tour = tour(id, examples, startHere);
            if (tour != null) {
                tours.add(tour.info());
            }
        }
        return tours;
    }

    /**
     * One tour as the tour module renders it: {@code id}, {@code title} and {@code steps}, each
     * step with {@code title}, {@code text} and {@code url}.
     *
     * @param id the tour id
     * @param examples the current user's examples
     * @param startHere the current user's start-here entries
     * @return the payload, or null for an unknown id or a tour with nothing to show
     */
    @CheckForNull
    static Map<String, Object> steps(
            @CheckForNull String id, @NonNull Examples examples, @NonNull List<StartHereEntry> startHere) {
        // A null id is answered like an unknown one, so a missing request parameter can be passed
        // straight through.
        Tour tour = id == null ? null : tour(id, examples, startHere);
        if (tour == null) {
            return null;
        }
        // Insertion order keeps id, title and steps in that order in the payload.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("id", tour.info().getId());
        payload.put("title", tour.info().getTitle());
        payload.put("steps", tour.steps());
        return payload;
    }

    /** Builds one tour, or null when the id is unknown or the tour has nothing to show. */
    @CheckForNull
    private static Tour tour(
            @NonNull String id, @NonNull Examples examples, @NonNull List<StartHereEntry> startHere) {
        // Filled by whichever case runs; the dashboard case always returns a tour, so only job and
        // startHere can come back null.
        List<Map<String, String>> steps = new ArrayList<>();
        switch (id) {
            case "dashboard":
                // Every step is on the dashboard itself, at the root URL.
                steps.add(step(Messages.TourStep_sidePanel_title(), Messages.TourStep_sidePanel_text(), ""));
                steps.add(step(Messages.TourStep_search_title(), Messages.TourStep_search_text(), ""));
                steps.add(step(Messages.TourStep_jobList_title(), Messages.TourStep_jobList_text(), ""));
                steps.add(step(Messages.TourStep_queue_title(), Messages.TourStep_queue_text(), ""));
                steps.add(step(Messages.TourStep_executors_title(), Messages.TourStep_executors_text(), ""));
                return new Tour(
                        new TourInfo(id, Messages.Tour_dashboard_title(), Messages.Tour_dashboard_text()), steps);
            case "job":
                // Null when Examples found no job with a build, which is the case that hides the
                // job tour.
                Job<?, ?> job = examples.builtJob;
                if (job == null) {
                    return null;
                }
                String jobUrl = JobRef.url(job);
                // Examples only picks a job that has a build, so the last build is there.
                String buildUrl = Examples.lastBuildUrl(job);
                steps.add(step(Messages.TourStep_jobTitle_title(), Messages.TourStep_jobTitle_text(), jobUrl));
                steps.add(step(Messages.TourStep_jobTasks_title(), Messages.TourStep_jobTasks_text(), jobUrl));
                steps.add(step(Messages.TourStep_history_title(), Messages.TourStep_history_text(), jobUrl));
                steps.add(step(Messages.TourStep_build_title(), Messages.TourStep_build_text(), buildUrl));
                // The console step is addressed relative to the last build's URL rather than to
                // the job.
                steps.add(step(Messages.TourStep_console_title(), Messages.TourStep_console_text(), buildUrl + "console"));
                // The last step takes the user back to the job page where the tour began.
                steps.add(step(Messages.TourStep_back_title(), Messages.TourStep_back_text(), jobUrl));
                return new Tour(
                        new TourInfo(id, Messages.Tour_job_title(), Messages.Tour_job_text(job.getFullDisplayName())),
                        steps);
            case "startHere":
                if (startHere.isEmpty()) {
                    return null;
                }
                // One step per pin, in the administrator's order.
                for (StartHereEntry entry : startHere) {
                    // A blank note, such as one of only spaces, falls back to the default text so
                    // that no pin step is shown without a body.
                    String note = entry.getNote().isBlank() ? Messages.TourStep_pinned_defaultNote() : entry.getNote();
                    steps.add(step(entry.getDisplayName(), note, entry.getUrl()));
                }
                return new Tour(
                        new TourInfo(id, Messages.Tour_startHere_title(), Messages.Tour_startHere_text()), steps);
            // The match is exact and case-sensitive, so any other spelling of a known id is
            // unknown and yields null.
            default:
                return null;
        }
    }

    /**
     * Insertion-ordered so that each step keeps its keys in title, text, url order.
     */
    private static Map<String, String> step(String title, String text, String url) {
        Map<String, String> step = new LinkedHashMap<>();
        step.put("title", title);
        step.put("text", text);
        step.put("url", url);
        return step;
    }

    /** A built tour: its picker entry and its steps. */
    private record Tour(TourInfo info, List<Map<String, String>> steps) {}

    /** One entry of the tour picker. */
    public static final class TourInfo {
        private final String id;
        private final String title;
        private final String text;

        /**
         * Package-private, so picker entries are created only inside this package.
         */
        TourInfo(@NonNull String id, @NonNull String title, @NonNull String text) {
            this.id = id;
            this.title = title;
            this.text = text;
        }

        /** The id to ask {@code tour?id=} for. */
        @NonNull
        public String getId() {
            return id;
        }

        @NonNull
        public String getTitle() {
            return title;
        }

        @NonNull
        public String getText() {
            return text;
        }
    }
}
