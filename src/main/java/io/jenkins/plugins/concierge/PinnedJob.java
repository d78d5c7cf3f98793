/*
 * Immutable value pairing a configured job name with its note. The constructor turns nulls into
 * empty text, so neither getter returns null, and nothing here checks the name against existing
 * jobs.
 */
package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * One "start here" pin as the administrator configured it: a job's full name and a short note
 * for the reader. Stored as is by {@link ConciergeConfiguration}; whether the job exists, and who
 * may see it, is decided when the pins are shown ({@link StartHereEntry}).
 */
public final class PinnedJob {

    private final String fullName;
    private final String note;

    /**
     * @param fullName the job's full name, such as {@code folder/job}; null is kept as empty
     * @param note the note shown with the job; null is kept as empty
     */
    public PinnedJob(@CheckForNull String fullName, @CheckForNull String note) {
        // Replacing null here lets the getters promise non-null without checks of their own.
        this.fullName = fullName == null ? "" : fullName;
        this.note = note == null ? "" : note;
    }

    /**
     * The pinned job's full name.
     *
     * @return the name as configured; never null
     */
    @NonNull
    public String getFullName() {
        return fullName;
    }

    /**
     * The note shown with the job.
     *
     * @return the note, empty when none was given; never null
     */
    @NonNull
    public String getNote() {
        return note;
    }
}
