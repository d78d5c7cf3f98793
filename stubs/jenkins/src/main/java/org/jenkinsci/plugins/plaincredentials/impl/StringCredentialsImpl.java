/* Stand-in for the plain credentials plugin, used to build and run this plugin outside Jenkins. */
package org.jenkinsci.plugins.plaincredentials.impl;

import hudson.util.Secret;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;

/** A stored secret text. */
public class StringCredentialsImpl implements StringCredentials {

    private final String id;
    private final String description;
    private final Secret secret;

    /**
     * No CredentialsScope argument, which the plugin's constructor takes first.
     */
    public StringCredentialsImpl(String id, String description, Secret secret) {
        this.id = id;
        this.description = description;
        this.secret = secret;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Secret getSecret() {
        return secret;
    }
}
