/*
 * Each constant bundles what is needed to reach one provider: a label, a default model, a default
 * base URL, whether a key is mandatory and which of the two wire formats to use. Several providers
 * share the OPENAI flavor, so request code can switch on getFlavor() instead of on the provider
 * itself.
 */
package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * The model providers the assistant can talk to, each with its defaults and the wire format it
 * speaks.
 */
public enum Provider {

    /** Anthropic's Messages API. The default provider. */
    ANTHROPIC("Anthropic", "claude-sonnet-4-5", "https://api.anthropic.com", true, Flavor.ANTHROPIC),

    /** OpenAI's Chat Completions API. */
    OPENAI("OpenAI", "gpt-4.1", "https://api.openai.com/v1", true, Flavor.OPENAI),

    /** xAI, through its OpenAI-compatible API. */
    XAI("xAI", "grok-4", "https://api.x.ai/v1", true, Flavor.OPENAI),

    /** DeepSeek, through its OpenAI-compatible API. Offered only when the administrator allows it. */
    DEEPSEEK("DeepSeek", "deepseek-chat", "https://api.deepseek.com", true, Flavor.OPENAI),

    /**
     * Any endpoint that speaks the OpenAI Chat Completions format, such as a model server on the
     * local network. The administrator gives its base URL and model; a key is optional.
     */
    OPENAI_COMPATIBLE("OpenAI-compatible endpoint", "", "", false, Flavor.OPENAI);

    /** The wire format of a provider's API. */
    public enum Flavor {
        /** Messages API: base URL + {@code /v1/messages}, key in {@code x-api-key}. */
        ANTHROPIC,
        /** Chat Completions: base URL + {@code /chat/completions}, key as a Bearer token. */
        OPENAI
    }

    /**
     * All fields are set once by the constructor and only read through the getters, so the
     * constants never change.
     */
    private final String displayName;
    private final String defaultModel;
    private final String defaultBaseUrl;
    private final boolean keyRequired;
    private final Flavor flavor;

    /**
     * The arguments come in this order: display name, default model, default base URL, key
     * required, flavor, as in each constant above.
     */
    Provider(String displayName, String defaultModel, String defaultBaseUrl, boolean keyRequired, Flavor flavor) {
        this.displayName = displayName;
        this.defaultModel = defaultModel;
        this.defaultBaseUrl = defaultBaseUrl;
        this.keyRequired = keyRequired;
        this.flavor = flavor;
    }

    /** @return the name shown in forms and on the assistant */
    @NonNull
    public String getDisplayName() {
        return displayName;
    }

    /** @return the model used when none is chosen; empty when the provider has none */
    @NonNull
    public String getDefaultModel() {
        return defaultModel;
    }

    /** @return the base URL used when none is configured; empty when the provider has none */
    @NonNull
    public String getDefaultBaseUrl() {
        return defaultBaseUrl;
    }

    /** @return whether requests need an API key */
    public boolean isKeyRequired() {
        // Only OPENAI_COMPATIBLE passes false, so that provider alone may be used with a blank
        // key.
        return keyRequired;
    }

    /** @return the wire format the provider speaks */
    @NonNull
    public Flavor getFlavor() {
        return flavor;
    }
}
