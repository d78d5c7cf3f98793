package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.Extension;
import hudson.model.User;
import hudson.model.UserProperty;
import hudson.model.UserPropertyDescriptor;
import hudson.util.Secret;

import org.kohsuke.stapler.DataBoundConstructor;

/**
 * Per-user API key for the Assistant. The key is only used when
 * {@code AssistantConfiguration.allowUserKeys} is on; a blank key is
 * stored as none.
 */
public class UserKeyProperty extends UserProperty {

    @CheckForNull
    private final Secret apiKey;

    @DataBoundConstructor
    public UserKeyProperty(@CheckForNull Secret apiKey) {
        // A null or blank key is stored as null, so later code only has to check for null.
        this.apiKey = apiKey == null || apiKey.getPlainText().isBlank() ? null : apiKey;
    }

    @CheckForNull
    public Secret getApiKey() {
        return apiKey;
    }

    /** Plain-text own key of the current user, or null when there is none to use. */
    @CheckForNull
    static String forCurrentUser() {
        // Returns null while per-user keys are switched off, even if a key was saved earlier.
        if (!AssistantConfiguration.get().isAllowUserKeys()) {
            return null;
        }
        User user = User.current();
        // There is no current user for anonymous or system calls, so there is no key to use.
        if (user == null) {
            return null;
        }
        UserKeyProperty p = user.getProperty(UserKeyProperty.class);
        // Returns null when the user has no such property or no key stored in it.
        return p == null || p.apiKey == null ? null : p.apiKey.getPlainText();
    }

    @Extension
    public static class DescriptorImpl extends UserPropertyDescriptor {

        @Override
        public String getDisplayName() {
            return Messages.UserKeyProperty_DisplayName();
        }

        @Override
        public UserProperty newInstance(User user) {
            // New users start with no key.
            return new UserKeyProperty(null);
        }

        /** Only offered while the feature is switched on. */
        @Override
        public boolean isEnabled() {
            AssistantConfiguration configuration = AssistantConfiguration.get();
            // Requires both the feature and per-user keys to be on; otherwise the property is not
            // offered.
            return configuration.isEnabled() && configuration.isAllowUserKeys();
        }

        /** Display name of the configured provider. */
        public String getProviderName() {
            return AssistantConfiguration.get().getProvider().getDisplayName();
        }
    }
}
