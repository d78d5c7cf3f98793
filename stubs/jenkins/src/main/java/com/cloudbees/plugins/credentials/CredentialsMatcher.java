/* Stand-in for the credentials plugin, used to build and run this plugin outside Jenkins. */
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.common.StandardCredentials;

/** Selects credentials. */
public interface CredentialsMatcher {
    boolean matches(StandardCredentials item);
}
