/* Stand-in for the credentials plugin, used to build and run this plugin outside Jenkins. */
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.common.StandardCredentials;

import hudson.ExtensionList;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The credentials stored at the root of the running instance. */
public class SystemCredentialsProvider {

    private final List<StandardCredentials> credentials = new CopyOnWriteArrayList<>();

    public static SystemCredentialsProvider getInstance() {
        return ExtensionList.lookup(SystemCredentialsProvider.class).get(0);
    }

    /** The stored credentials; the list is live. */
    public List<StandardCredentials> getCredentials() {
        return credentials;
    }
}
