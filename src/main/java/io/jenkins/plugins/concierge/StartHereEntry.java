/*
 * Resolves the administrator's start-here pins from ConciergeConfiguration into entries the
 * current user may see, each holding a JobRef for the job and the pin's note. forCurrentUser looks
 * every pin up by full name as the current user, drops pins whose job is gone or unreadable, and
 * keeps the configured order. The getters only pass through to the JobRef or return the note.
 */
package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.model.Item;
import hudson.model.Job;

import java.util.ArrayList;
import java.util.List;

import jenkins.model.Jenkins;

import org.springframework.security.access.AccessDeniedException;

/**
 * One "start here" pin resolved for the current user: the job it names, as the overview page and
 * the start-here tour show it, with the administrator's note.
 */
public final class StartHereEntry {

    /** The pinned job as the overview lists show it. */
    private final JobRef job;
    /**
     * The pin's note as configured, expected non-null so that getNote can hand it out unchanged.
     */
    private final String note;

    private StartHereEntry(@NonNull Job<?, ?> job, @NonNull String note) {
        this.job = new JobRef(job);
        this.note = note;
    }

    /**
     * The configured pins that name a job the current user can read, in the administrator's
     * order. Pins to a missing job or to one the user cannot read are left out.
     *
     * @return the entries; empty when nothing is pinned or nothing is visible
     */
    @NonNull
    static List<StartHereEntry> forCurrentUser() {
        Jenkins jenkins = Jenkins.get();
        List<StartHereEntry> entries = new ArrayList<>();
        // Walking the configured list directly is what keeps the administrator's order in the
        // result; nothing sorts it later.
        for (PinnedJob pin : ConciergeConfiguration.get().getStartHere()) {
            Job<?, ?> job;
            try {
                // Asking for Job.class means a pin naming a folder or another non-job item comes
                // back null and is skipped like a missing one.
                job = jenkins.getItemByFullName(pin.getFullName(), Job.class);
            } catch (AccessDeniedException e) {
                // An item the user may not read can answer this instead of null; left out the same.
                job = null;
            }
            // A null lookup means the job is gone; the explicit READ check also drops a job that
            // was found but that this user may not read.
            if (job != null && job.hasPermission(Item.READ)) {
                entries.add(new StartHereEntry(job, pin.getNote()));
            }
        }
        // A fresh list on every call, so a pin added or a permission changed shows on the next
        // request.
        return entries;
    }

    @NonNull
    public String getFullName() {
        return job.getFullName();
    }

    @NonNull
    public String getDisplayName() {
        return job.getDisplayName();
    }

    /** Context-path-relative URL of the job's page. */
    @NonNull
    public String getUrl() {
        return job.getUrl();
    }

    /** The job's status key, as {@link JobRef#getStatus()}. */
    @NonNull
    public String getStatus() {
        return job.getStatus();
    }

    /** The administrator's note, empty when none was given. */
    @NonNull
    public String getNote() {
        return note;
    }
}
