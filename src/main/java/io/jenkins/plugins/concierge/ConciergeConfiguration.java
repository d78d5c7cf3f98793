package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jenkins.model.GlobalConfiguration;

/**
 * Administrator-owned settings for the on-demand tours feature: a short welcome message and the
 * "start here" pinned jobs.
 *
 * <p>Both are configured from the Concierge overview page (there is no global configuration
 * section), guarded by {@link ConciergePermissions#MANAGE_TOURS}.
 */
@Extension
public class ConciergeConfiguration extends GlobalConfiguration {

    /** Most pinned jobs one configuration can hold. */
    static final int MAX_PINNED = 12;
    /** Longest welcome message kept before truncation. */
    static final int MAX_WELCOME_LENGTH = 2000;
    /** Longest note kept per pinned job. */
    static final int MAX_NOTE_LENGTH = 500;

    /**
     * Both fields are null on a fresh install until load() finds saved values or a setter runs;
     * the getters turn null into empty.
     */
    private String welcomeMessage;
    private List<PinnedJob> startHere;

    public ConciergeConfiguration() {
        // Restores the saved values, if any, as soon as the extension is created.
        load();
    }

    /**
     * The current configuration, never null.
     *
     * @return the singleton store
     */
    @NonNull
    public static ConciergeConfiguration get() {
        // Returns the registered extension instance, so every caller reads and writes the same
        // store.
        return GlobalConfiguration.all().getInstance(ConciergeConfiguration.class);
    }

    @Override
    @CheckForNull
    public String getGlobalConfigPage() {
        // No Configure-System page: these are edited from the concierge overview, guarded by the
        // MANAGE_TOURS permission.
        return null;
    }

    /**
     * The message shown to visitors on the overview page, empty when none is configured.
     *
     * @return the welcome text; never null
     */
    @NonNull
    public String getWelcomeMessage() {
        return welcomeMessage == null ? "" : welcomeMessage;
    }

    /**
     * Sets the welcome message, trimming whitespace and truncating to {@link #MAX_WELCOME_LENGTH}.
     *
     * @param welcomeMessage the new message, possibly null to clear it
     */
    public void setWelcomeMessage(@CheckForNull String welcomeMessage) {
        // Trimming happens before the length check, so surrounding whitespace never uses up the
        // limit: 3 leading spaces plus 2000 characters keeps all 2000.
        String normalized = welcomeMessage == null ? "" : welcomeMessage.trim();
        this.welcomeMessage =
                normalized.length() > MAX_WELCOME_LENGTH
                        ? normalized.substring(0, MAX_WELCOME_LENGTH)
                        : normalized;
        // Each setter persists on its own; there is no batched save.
        save();
    }

    /**
     * The raw pinned-jobs list as configured, unvalidated.
     *
     * @return the stored entries in admin-chosen order; the returned list is unmodifiable
     */
    @NonNull
    public List<PinnedJob> getStartHere() {
        // A read-only view, not a copy. setStartHere swaps in a new list instead of changing this
        // one, so a view handed out earlier keeps showing the old pins.
        return startHere == null ? List.of() : Collections.unmodifiableList(startHere);
    }

    /**
     * Replaces the pinned list, dropping blank entries, capping at {@link #MAX_PINNED} and
     * truncating oversized notes. Order is preserved — it is the admin's intended sequence.
     *
     * @param pinned the new entries, possibly null to clear the list
     */
    public void setStartHere(@CheckForNull List<PinnedJob> pinned) {
        List<PinnedJob> kept = new ArrayList<>();
        if (pinned != null) {
            for (PinnedJob job : pinned) {
                // Empty names are skipped before the cap is counted, so they take no slot. With 15
                // named entries, the first 12 are kept and the rest are dropped.
                if (job.getFullName().isEmpty() || kept.size() >= MAX_PINNED) {
                    continue;
                }
                String note = job.getNote();
                if (note.length() > MAX_NOTE_LENGTH) {
                    note = note.substring(0, MAX_NOTE_LENGTH);
                }
                // A fresh PinnedJob is stored, carrying the possibly shortened note.
                kept.add(new PinnedJob(job.getFullName(), note));
            }
        }
        // Always replaced; a null argument stores an empty list.
        this.startHere = kept;
        save();
    }
}
