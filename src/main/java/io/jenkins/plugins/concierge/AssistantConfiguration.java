package io.jenkins.plugins.concierge;

import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.model.Descriptor;
import hudson.security.ACL;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jenkins.model.GlobalConfiguration;
import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.jenkinsci.Symbol;
import org.jenkinsci.plugins.plaincredentials.StringCredentials;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.verb.POST;

/**
 * Root configuration of the assistant: provider, model, credential, base URL,
 * and the privacy, rate-limit and action switches.
 *
 * <p>Every switch starts {@code false}, and a save resets each one before
 * binding, so a switch is only on when the form names it.
 */
@Extension
@Symbol("conciergeAssistant")
public class AssistantConfiguration extends GlobalConfiguration {

    /** Default {@code maxLogLines}. */
    static final int DEFAULT_LOG_LINES = 200;

    /** Ceiling for {@code maxLogLines}. */
    static final int MAX_LOG_LINES = 2000;

    /** Default {@code requestsPerHour}. */
    static final int DEFAULT_REQUESTS_PER_HOUR = 30;

    /** Default {@code maxToolCalls}. */
    static final int DEFAULT_MAX_TOOL_CALLS = 8;

    private boolean enabled;

    @NonNull private Provider provider = Provider.ANTHROPIC;

    @CheckForNull private String model;

    @CheckForNull private String credentialsId;

    @CheckForNull private String baseUrl;

    private boolean allowDeepSeek;

    private boolean shareLogs;
    private boolean shareConfiguration;
    private boolean shareScm;

    private int maxLogLines = DEFAULT_LOG_LINES;

    private int requestsPerHour = DEFAULT_REQUESTS_PER_HOUR;
    private int maxToolCalls = DEFAULT_MAX_TOOL_CALLS;

    private boolean allowUserKeys;

    private boolean allowActions;
    @CheckForNull private String actionJobs;

    @CheckForNull private String customModel;
    @CheckForNull private String modelPrices;
    @CheckForNull private String monthlyBudget;

    public AssistantConfiguration() {
        load();
    }

    /** The single global configuration instance. Never null. */
    @NonNull
    public static AssistantConfiguration get() {
        return GlobalConfiguration.all().getInstance(AssistantConfiguration.class);
    }

    @Override
    public boolean configure(StaplerRequest2 req, JSONObject json) throws FormException {
        // Reset before binding so that an unchecked switch persists as false.
        enabled = false;
        allowDeepSeek = false;
        shareLogs = false;
        shareConfiguration = false;
        shareScm = false;
        allowUserKeys = false;
        allowActions = false;
        // Binding goes through the @DataBoundSetter methods, so their trimming and blank-to-null
        // rules apply to every saved value.
        req.bindJSON(this, json);

        // A disabled form is saved as entered so the admin can come back to it.
        // An enabled one must pass validation.
        FormValidation problem = validate();
        // Only an error blocks the save, and only while enabled; a warning such as plain HTTP is
        // saved.
        if (enabled && problem.kind == FormValidation.Kind.ERROR) {
            // bindJSON has already overwritten the fields with the rejected values, so reloading
            // the saved file keeps the running configuration unchanged.
            load(); // restore the last saved state
            // The message is attached to the provider field whichever rule failed.
            throw new FormException(problem.getMessage(), "provider");
        }
        save();
        return true;
    }

    /** The validation a save must pass, over the values as stored. */
    @NonNull
    FormValidation validate() {
        // Uses the resolved values: the model after its override and default fallbacks, and a null
        // base URL as "".
        return validate(getProvider(), getModel(), getCredentialsId(), getBaseUrl(), allowDeepSeek);
    }

    /**
     * The rules a configuration must satisfy to be usable. Shared by
     * {@link #configure} and by {@link #doTestConnection}.
     */
    @NonNull
    static FormValidation validate(
            @NonNull Provider provider,
            @NonNull String model,
            @CheckForNull String credentialsId,
            @NonNull String baseUrl,
            boolean allowDeepSeek) {
        // The checks run in this order and only the first failure is reported; the DeepSeek gate
        // comes first, so a disallowed provider is refused even when its other fields are
        // complete.
        if (provider == Provider.DEEPSEEK && !allowDeepSeek) {
            return FormValidation.error(Messages.Assistant_deepSeekNotAllowed());
        }
        if (model.isBlank()) {
            return FormValidation.error(Messages.Assistant_modelRequired());
        }
        // Only checks that an id is present; whether it resolves to a credential is left to
        // callers that look the key up.
        if (provider.isKeyRequired() && (credentialsId == null || credentialsId.isBlank())) {
            return FormValidation.error(Messages.Assistant_keyRequired());
        }
        // A blank base URL means the provider default; the error below fires only when that
        // default is also blank.
        final String url = baseUrl.isBlank() ? provider.getDefaultBaseUrl() : baseUrl;
        if (url.isBlank()) {
            return FormValidation.error(Messages.Assistant_baseUrlRequired());
        }
        return checkUrl(url);
    }

    /** Refuses only what cannot work; warns on what merely weakens. */
    @NonNull
    static FormValidation checkUrl(@NonNull String value) {
        URI uri;
        try {
            // URI accepts scheme-less strings, so "api.example.com" parses here and is refused by
            // the scheme check below.
            uri = new URI(value);
        } catch (URISyntaxException e) {
            return FormValidation.error(Messages.Assistant_baseUrlInvalid());
        }
        final String scheme =
                uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("http")) {
            return FormValidation.error(Messages.Assistant_baseUrlScheme());
        }
        if (uri.getHost() == null || uri.getUserInfo() != null) {
            return FormValidation.error(Messages.Assistant_baseUrlInvalid());
        }
        // Plain HTTP is allowed, but warned about unless it stays on the local host.
        if (scheme.equals("http") && !isLocalHost(uri.getHost())) {
            return FormValidation.warning(Messages.Assistant_baseUrlPlainHttp());
        }
        return FormValidation.ok();
    }

    private static boolean isLocalHost(String host) {
        // Compared exactly as written; URI.getHost() keeps the brackets around an IPv6 literal,
        // hence "[::1]" rather than "::1".
        return host.equals("localhost") || host.equals("127.0.0.1") || host.equals("[::1]");
    }

    // ---- Enablement --------------------------------------------------------

    /** @return whether the assistant should make requests at all */
    public boolean isEnabled() {
        return enabled;
    }

    @DataBoundSetter
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // ---- Provider ----------------------------------------------------------

    @NonNull
    public Provider getProvider() {
        // The field can still be null after loading stored data that lacks it or after
        // setProvider(null), so readers go through this getter.
        return provider == null ? Provider.ANTHROPIC : provider;
    }

    @DataBoundSetter
    public void setProvider(Provider provider) {
        this.provider = provider;
    }

    /**
     * The model actually sent to the provider: the free-text override if set,
     * then the dropdown selection, then the provider's default.
     */
    @NonNull
    public String getModel() {
        // A blank value at either level counts as unset and falls through to the next.
        if (customModel != null && !customModel.isBlank()) {
            return customModel;
        }
        if (model != null && !model.isBlank()) {
            return model;
        }
        return getProvider().getDefaultModel();
    }

    /** The catalogue selection the UI shows when no free-text override is in effect. */
    @NonNull
    public String getSelectedModel() {
        return model == null ? "" : model;
    }

    @DataBoundSetter
    public void setSelectedModel(String selectedModel) {
        setModel(selectedModel);
    }

    /** What goes back into the free-text field; empty unless an override is stored. */
    @NonNull
    public String getCustomModel() {
        return customModel == null ? "" : customModel;
    }

    @DataBoundSetter
    public void setCustomModel(String customModel) {
        // Blank becomes null so getModel() falls through to the dropdown selection.
        this.customModel = customModel == null || customModel.isBlank() ? null : customModel.trim();
    }

    /** The price overrides as the admin typed them. */
    @NonNull
    public String getModelPrices() {
        return modelPrices == null ? "" : modelPrices;
    }

    @DataBoundSetter
    public void setModelPrices(String modelPrices) {
        // Unlike the other optional text setters, blank input is kept as "" rather than null.
        this.modelPrices = modelPrices == null ? null : modelPrices.trim();
    }

    /**
     * Rates for the model that will actually run, or {@code null} if unknown.
     * Unparseable overrides are ignored here.
     */
    @CheckForNull
    ModelPrice getPrice() {
        // Passing null for the problem list discards parse errors; doCheckModelPrices reports them
        // with the same parser.
        return ModelPrice.find(
                getProvider(),
                getModel(),
                ModelCatalog.cachedLivePrice(getProvider(), getModel()),
                ModelPrice.parseOverrides(modelPrices, null));
    }

    /** The monthly cap as typed, for the form; {@link #getBudget()} is the parsed form. */
    @NonNull
    public String getMonthlyBudget() {
        return monthlyBudget == null ? "" : monthlyBudget;
    }

    @DataBoundSetter
    public void setMonthlyBudget(String monthlyBudget) {
        this.monthlyBudget = monthlyBudget == null || monthlyBudget.isBlank() ? null : monthlyBudget.trim();
    }

    /** The monthly cap in dollars, or {@code null} for none. */
    @CheckForNull
    BigDecimal getBudget() {
        if (monthlyBudget == null) {
            return null;
        }
        try {
            // Every "$" is dropped, so "$25.50" gives 25.50; "1,000" does not parse and means no
            // cap.
            final BigDecimal value = new BigDecimal(monthlyBudget.replace("$", "").trim());
            // Zero or a negative amount means no cap, the same as an empty or unparseable field.
            return value.signum() > 0 ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Refuses a monthly budget that is not a positive number. */
    @POST
    public FormValidation doCheckMonthlyBudget(@QueryParameter String value) {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER);
        if (value == null || value.isBlank()) {
            return FormValidation.ok();
        }
        try {
            // Same parse as getBudget(), so anything flagged here is a value getBudget() would
            // treat as no cap.
            if (new BigDecimal(value.replace("$", "").trim()).signum() > 0) {
                return FormValidation.ok();
            }
        } catch (NumberFormatException ignored) {
            // falls through to the error below
        }
        return FormValidation.error(Messages.Usage_badBudget());
    }

    @DataBoundSetter
    public void setModel(String model) {
        this.model = model == null ? null : model.trim();
    }

    // ---- Credential --------------------------------------------------------

    @CheckForNull
    public String getCredentialsId() {
        return credentialsId;
    }

    /** Referenced by id only. */
    @DataBoundSetter
    public void setCredentialsId(String credentialsId) {
        // Blank becomes null so validate() and lookupApiKey treat it as no credential.
        this.credentialsId = credentialsId == null || credentialsId.isBlank() ? null : credentialsId;
    }

    // ---- Endpoint ----------------------------------------------------------

    @NonNull
    public String getBaseUrl() {
        return baseUrl == null ? "" : baseUrl;
    }

    @DataBoundSetter
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl == null ? null : baseUrl.trim();
    }

    /** @return the base URL as it will actually be used, which may be the provider default */
    @NonNull
    public String getEffectiveBaseUrl() {
        return getBaseUrl().isBlank() ? getProvider().getDefaultBaseUrl() : getBaseUrl();
    }

    // ---- Providers ----------------------------------------------------------

    /** @return whether DeepSeek is offered at all */
    public boolean isAllowDeepSeek() {
        return allowDeepSeek;
    }

    @DataBoundSetter
    public void setAllowDeepSeek(boolean allowDeepSeek) {
        this.allowDeepSeek = allowDeepSeek;
    }

    // ---- Privacy -----------------------------------------------------------

    public boolean isShareLogs() {
        return shareLogs;
    }

    @DataBoundSetter
    public void setShareLogs(boolean shareLogs) {
        this.shareLogs = shareLogs;
    }

    public boolean isShareConfiguration() {
        return shareConfiguration;
    }

    @DataBoundSetter
    public void setShareConfiguration(boolean shareConfiguration) {
        this.shareConfiguration = shareConfiguration;
    }

    public boolean isShareScm() {
        return shareScm;
    }

    @DataBoundSetter
    public void setShareScm(boolean shareScm) {
        this.shareScm = shareScm;
    }

    // ---- Rate limiting -----------------------------------------------------

    /** @return the log line limit, falling back to the default and capped at {@link #MAX_LOG_LINES} */
    public int getMaxLogLines() {
        // Zero or negative falls back to 200; 5000 is capped to 2000.
        return maxLogLines <= 0 ? DEFAULT_LOG_LINES : Math.min(maxLogLines, MAX_LOG_LINES);
    }

    @DataBoundSetter
    public void setMaxLogLines(int maxLogLines) {
        this.maxLogLines = maxLogLines;
    }

    public int getRequestsPerHour() {
        // Zero or negative falls back to 30; there is no upper bound.
        return requestsPerHour <= 0 ? DEFAULT_REQUESTS_PER_HOUR : requestsPerHour;
    }

    @DataBoundSetter
    public void setRequestsPerHour(int requestsPerHour) {
        this.requestsPerHour = requestsPerHour;
    }

    /** @return the tool call limit, falling back to the default and capped at 20 */
    public int getMaxToolCalls() {
        // Zero or negative falls back to 8; 50 is capped to 20.
        return maxToolCalls <= 0 ? DEFAULT_MAX_TOOL_CALLS : Math.min(maxToolCalls, 20);
    }

    @DataBoundSetter
    public void setMaxToolCalls(int maxToolCalls) {
        this.maxToolCalls = maxToolCalls;
    }

    // ---- Scope policy ------------------------------------------------------

    public boolean isAllowUserKeys() {
        return allowUserKeys;
    }

    @DataBoundSetter
    public void setAllowUserKeys(boolean allowUserKeys) {
        this.allowUserKeys = allowUserKeys;
    }

    // ---- Actions -----------------------------------------------------------

    /** @return whether the assistant may act in Jenkins at all */
    public boolean isAllowActions() {
        return allowActions;
    }

    @DataBoundSetter
    public void setAllowActions(boolean allowActions) {
        this.allowActions = allowActions;
    }

    /** @return the action limiter exactly as typed, for display back into the form */
    @NonNull
    public String getActionJobs() {
        return actionJobs == null ? "" : actionJobs;
    }

    @DataBoundSetter
    public void setActionJobs(String actionJobs) {
        this.actionJobs = actionJobs == null ? null : actionJobs.trim();
    }

    /** @return the action limiter, compiled; never null */
    @NonNull
    JobPatterns getActionJobPatterns() {
        // Built afresh on each call from the stored text, so it always reflects the current value.
        return new JobPatterns(actionJobs);
    }

    /**
     * The API key, resolved from Jenkins's credentials storage at the moment of
     * use. It is never cached on this object.
     *
     * @return the key, or {@code null} if no credential is configured or found
     */
    @CheckForNull
    String lookupApiKey() {
        return lookupApiKey(credentialsId);
    }

    /** Looks a credential up by the given id rather than the stored one, as SYSTEM. */
    @CheckForNull
    static String lookupApiKey(@CheckForNull String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        // Looked up as SYSTEM at the Jenkins root, so the result does not depend on who triggered
        // the call; an empty requirement list means no domain filtering.
        final StringCredentials credentials = CredentialsMatchers.firstOrNull(
                CredentialsProvider.lookupCredentialsInItemGroup(
                        StringCredentials.class, Jenkins.get(), ACL.SYSTEM2, List.of()),
                CredentialsMatchers.withId(id));
        // The plain-text secret goes to the caller and is not kept on this object.
        return credentials == null ? null : credentials.getSecret().getPlainText();
    }

    // ---- Model discovery -----------------------------------------------------

    /**
     * The selectable models, populated from the provider's own model list.
     *
     * <p>When the stored model is not in that list — including when discovery
     * cannot run — it is still offered, so the page keeps showing its value.
     */
    @POST
    public ListBoxModel doFillSelectedModelItems(
            @QueryParameter String provider,
            @QueryParameter String credentialsId,
            @QueryParameter String baseUrl,
            @QueryParameter String modelPrices) {
        final ListBoxModel items = new ListBoxModel();
        final String current = getSelectedModel();

        // Without Administer no discovery runs and no credential is resolved; the stored value
        // alone is returned so the field still renders.
        if (!Jenkins.get().hasPermission(Jenkins.ADMINISTER)) {
            if (!current.isEmpty()) {
                items.add(current, current);
            }
            return items;
        }

        final Provider p;
        try {
            // A blank provider means the saved one; an unknown name yields an empty list rather
            // than an exception.
            p = provider == null || provider.isBlank() ? getProvider() : Provider.valueOf(provider);
        } catch (IllegalArgumentException e) {
            return items;
        }

        final String url = baseUrl == null || baseUrl.isBlank() ? p.getDefaultBaseUrl() : baseUrl.trim();
        // The form's own prices count, not only the saved ones.
        final Map<String, ModelPrice> overrides = ModelPrice.parseOverrides(modelPrices, null);

        // Placeholder and status entries carry the value "", so choosing one stores no model.
        items.add(Messages.Models_choose(), "");
        // Starts true when nothing is stored, so no "not listed" entry is added for an empty
        // model.
        boolean currentListed = current.isEmpty();
        // An error from checkUrl stops discovery; a plain-HTTP warning does not.
        if (url.isBlank() || checkUrl(url).kind == FormValidation.Kind.ERROR) {
            items.add(Messages.Models_noBaseUrl(), "");
        } else {
            final String key = lookupApiKey(credentialsId);
            if (p.isKeyRequired() && key == null) {
                items.add(Messages.Models_noKey(), "");
            } else {
                try {
                    for (ModelCatalog.Model m : ModelCatalog.list(p, url, key)) {
                        items.add(label(p, m.id(), m.displayName(), m.livePrice(), overrides), m.id());
                        currentListed |= m.id().equals(current);
                    }
                } catch (Llm.ProviderException e) {
                    items.add(Messages.Models_failed(e.getStatus(), e.getMessage()), "");
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the list is still returned with what was
                    // gathered, plus the stored model if it is missing.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    items.add(Messages.Models_failed(0, e.getClass().getSimpleName()), "");
                }
            }
        }

        if (!currentListed) {
            // Priced with no live rate, since the provider did not list this model.
            items.add(label(p, current, current + " " + Messages.Models_notListed(), null, overrides), current);
        }
        for (ListBoxModel.Option option : items) {
            // With nothing stored, no entry is preselected, not even the placeholder.
            option.selected = !current.isEmpty() && option.value.equals(current);
        }
        return items;
    }

    /** Name, then rate when known. */
    @NonNull
    static String label(
            Provider provider,
            String id,
            String displayName,
            ModelPrice live,
            Map<String, ModelPrice> overrides) {
        final ModelPrice price = ModelPrice.find(provider, id, live, overrides);
        // For example id "m-1" with display name "Model One" gives "Model One (m-1)"; a missing or
        // identical display name shows only the id.
        final String name = displayName == null || displayName.equals(id) ? id : displayName + " (" + id + ")";
        return price == null
                ? name + " \u2014 " + Messages.Models_priceUnknown()
                : name + " \u2014 " + price.describe() + " (" + price.source() + ")";
    }

    /** Reports price overrides that could not be parsed. */
    @POST
    public FormValidation doCheckModelPrices(@QueryParameter String value) {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER);
        final List<String> problems = new ArrayList<>();
        ModelPrice.parseOverrides(value, problems);
        return problems.isEmpty()
                ? FormValidation.ok()
                : FormValidation.error(Messages.Models_badPrices(String.join("; ", problems)));
    }

    // ---- Form completion ---------------------------------------------------

    @POST
    public ListBoxModel doFillProviderItems() {
        final ListBoxModel items = new ListBoxModel();
        // SYSTEM_READ rather than Administer, so read-only administrators still see the provider
        // choices.
        if (!Jenkins.get().hasPermission(Jenkins.SYSTEM_READ)) {
            return items;
        }
        for (Provider p : Provider.values()) {
            items.add(p.getDisplayName(), p.name());
        }
        return items;
    }

    @POST
    public ListBoxModel doFillCredentialsIdItems(@QueryParameter String credentialsId) {
        // Non-administrators get only the value already on the form, so stored credentials cannot
        // be listed through this endpoint.
        if (!Jenkins.get().hasPermission(Jenkins.ADMINISTER)) {
            return new StandardListBoxModel().includeCurrentValue(credentialsId);
        }
        return new StandardListBoxModel()
                .includeEmptyValue()
                .includeMatchingAs(
                        ACL.SYSTEM2,
                        Jenkins.get(),
                        StringCredentials.class,
                        List.of(),
                        CredentialsMatchers.always())
                .includeCurrentValue(credentialsId);
    }

    @POST
    public FormValidation doCheckBaseUrl(@QueryParameter String value) {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER);
        // Blank is accepted because the provider default is used in its place.
        return value == null || value.isBlank() ? FormValidation.ok() : checkUrl(value.trim());
    }

    /**
     * Sends one trivial request with the form's values and reports the reply.
     *
     * <p>The same validation as a save runs first. A free-text model wins over
     * the dropdown selection; no stored value is substituted for either, and
     * the provider default is used when both are empty.
     */
    @POST
    public FormValidation doTestConnection(
            @QueryParameter String provider,
            @QueryParameter String selectedModel,
            @QueryParameter String customModel,
            @QueryParameter String credentialsId,
            @QueryParameter String baseUrl,
            @QueryParameter boolean allowDeepSeek) {
        Jenkins.get().checkPermission(Jenkins.ADMINISTER);

        // Only the form's values count here; the stored model is never consulted.
        final String model = customModel == null || customModel.isBlank() ? selectedModel : customModel;
        Provider p;
        try {
            // An empty or mistyped provider name makes valueOf throw, which ends in the same
            // unknown-provider error as a missing one.
            p = provider == null ? null : Provider.valueOf(provider);
        } catch (IllegalArgumentException e) {
            p = null;
        }
        if (p == null) {
            return FormValidation.error(Messages.Assistant_unknownProvider());
        }

        final String effectiveModel = model == null || model.isBlank() ? p.getDefaultModel() : model.trim();
        final String url = baseUrl == null ? "" : baseUrl.trim();

        // Only errors stop the test; a plain-HTTP warning still lets the request go out.
        final FormValidation problem = validate(p, effectiveModel, credentialsId, url, allowDeepSeek);
        if (problem.kind == FormValidation.Kind.ERROR) {
            return problem;
        }

        final String key = lookupApiKey(credentialsId);
        // validate() only checks that an id was given; this catches an id that does not resolve to
        // a credential.
        if (p.isKeyRequired() && key == null) {
            return FormValidation.error(Messages.Assistant_keyNotFound());
        }

        // try-with-resources closes the client on every path, including the failures caught below.
        try (HttpLlmClient client = new HttpLlmClient(p, url.isBlank() ? p.getDefaultBaseUrl() : url, effectiveModel, key)) {
            final Llm.Reply reply = client.complete(
                    "Reply with the single word OK.",
                    List.of(new Llm.UserTurn("Connection test from the Jenkins Concierge plugin.")),
                    List.of());
            // The reply text is shown back to the administrator as evidence of a working
            // connection.
            return FormValidation.ok(Messages.Assistant_connectionOk(reply.text().trim()));
        } catch (Llm.ProviderException e) {
            return FormValidation.error(Messages.Assistant_connectionFailed(e.getStatus(), e.getMessage()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return FormValidation.error(Messages.Assistant_connectionFailed(0, "interrupted"));
        } catch (Exception e) {
            return FormValidation.error(Messages.Assistant_connectionFailed(0, e.getClass().getSimpleName()));
        }
    }
}
