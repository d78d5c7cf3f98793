/*
 * Persists a per-user set of step ids in the user's property store; of reads it and mark changes
 * it. Both methods are static synchronized, so they share the class lock and a read never sees a
 * set in the middle of a change. mark creates the property on first use, applies the change and
 * saves the user; of hands out a sorted, unmodifiable copy.
 */
package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.model.User;
import hudson.model.UserProperty;
import hudson.model.UserPropertyDescriptor;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * The learning-path steps a user has marked as done, stored with the user. Only ids that
 * {@link LearningPath#isKnownStep} accepts are ever written here; the check is the caller's.
 */
public class ProgressProperty extends UserProperty {

    /** Ids of the completed steps, kept sorted so the saved file does not churn. */
    private final Set<String> steps = new TreeSet<>();

    /**
     * The steps a user has done.
     *
     * @param user the user, or null for an anonymous viewer
     * @return an unmodifiable copy; empty for null or a user without the property
     */
    @NonNull
    static synchronized Set<String> of(@CheckForNull User user) {
        if (user == null) {
            // Anonymous viewers have no stored progress, so they always see nothing done.
            return Set.of();
        }
        ProgressProperty property = user.getProperty(ProgressProperty.class);
        // A copy, so a later mark() does not change a set already handed out.
        return property == null ? Set.of() : Collections.unmodifiableSet(new TreeSet<>(property.steps));
    }

    /**
     * Marks one step as done or not done and saves the user.
     *
     * @param user the signed-in user
     * @param step the step id
     * @param done true to record the step, false to remove it
     * @throws IOException if the user cannot be saved
     */
    static synchronized void mark(@NonNull User user, @NonNull String step, boolean done) throws IOException {
        ProgressProperty property = user.getProperty(ProgressProperty.class);
        // A user who never marked a step has no property yet, so one is attached before the first
        // change.
        if (property == null) {
            property = new ProgressProperty();
            user.addProperty(property);
        }
        if (done) {
            property.steps.add(step);
        } else {
            property.steps.remove(step);
        }
        // The user is saved even when the step was already in the requested state, so a mark that
        // changes nothing can still throw an IOException.
        user.save();
    }

    /** Registers the property; it is kept out of the user's configure page. */
    @Extension
    public static class DescriptorImpl extends UserPropertyDescriptor {

        @Override
        public String getDisplayName() {
            return "Learning path progress";
        }

        @Override
        public UserProperty newInstance(User user) {
            // Every user starts with nothing done.
            return new ProgressProperty();
        }

        /** Progress is recorded from the overview page, never edited on the configure page. */
        @Override
        public boolean isEnabled() {
            return false;
        }
    }
}
