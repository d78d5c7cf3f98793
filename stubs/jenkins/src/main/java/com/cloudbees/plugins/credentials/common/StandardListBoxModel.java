/* Stand-in for the credentials plugin, used to build and run this plugin outside Jenkins. */
package com.cloudbees.plugins.credentials.common;

import com.cloudbees.plugins.credentials.CredentialsMatcher;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.domains.DomainRequirement;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import hudson.model.ItemGroup;
import hudson.util.ListBoxModel;

import java.util.List;

import org.springframework.security.core.Authentication;

/** A drop-down list of credentials, by id. */
public class StandardListBoxModel extends ListBoxModel {

    private static final long serialVersionUID = 1L;

    /** Adds the "none" choice. */
    public StandardListBoxModel includeEmptyValue() {
        add("- none -", "");
        return this;
    }

    /** Adds the matching credentials, each shown by its description, or its id when it has none. */
    public StandardListBoxModel includeMatchingAs(
            Authentication authentication,
            ItemGroup<?> context,
            Class<? extends StandardCredentials> type,
            List<DomainRequirement> domainRequirements,
            CredentialsMatcher matcher) {
        for (StandardCredentials c : CredentialsProvider.lookupCredentialsInItemGroup(type, context, authentication, domainRequirements)) {
            if (matcher.matches(c)) {
                String description = c.getDescription();
                add(description == null || description.isBlank() ? c.getId() : description, c.getId());
            }
        }
        return this;
    }

    /** Adds the value as its own choice when it is set and not listed yet. */
    public StandardListBoxModel includeCurrentValue(@CheckForNull String value) {
        if (value != null && !value.isEmpty() && stream().noneMatch(option -> option.value.equals(value))) {
            add(value, value);
        }
        return this;
    }
}
