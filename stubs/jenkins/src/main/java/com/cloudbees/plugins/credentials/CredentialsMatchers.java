/* Stand-in for the credentials plugin, used to build and run this plugin outside Jenkins. */
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.common.StandardCredentials;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/** Ready-made matchers. */
public final class CredentialsMatchers {

    private CredentialsMatchers() {}

    public static CredentialsMatcher always() {
        return item -> true;
    }

    public static CredentialsMatcher withId(String id) {
        return item -> id.equals(item.getId());
    }

    /** The first of the credentials that matches, or null. */
    @CheckForNull
    public static <C extends StandardCredentials> C firstOrNull(Iterable<C> credentials, CredentialsMatcher matcher) {
        for (C c : credentials) {
            if (matcher.matches(c)) {
                return c;
            }
        }
        return null;
    }
}
