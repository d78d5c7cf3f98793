/* Stand-in for the credentials plugin, used to build and run this plugin outside Jenkins. */
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.common.StandardCredentials;
import com.cloudbees.plugins.credentials.domains.DomainRequirement;

import hudson.model.ItemGroup;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.Authentication;

/** Finds credentials. The stand-in has only the system store, visible from everywhere. */
public abstract class CredentialsProvider {

    /** The stored credentials of the type. */
    public static <C extends StandardCredentials> List<C> lookupCredentialsInItemGroup(
            Class<C> type, ItemGroup<?> itemGroup, Authentication authentication, List<DomainRequirement> domainRequirements) {
        List<C> out = new ArrayList<>();
        for (StandardCredentials c : SystemCredentialsProvider.getInstance().getCredentials()) {
            if (type.isInstance(c)) {
                out.add(type.cast(c));
            }
        }
        return out;
    }
}
