/*
 * Tests AssistantConfiguration on a booted sample instance, signed in as admin, with
 * ModelCatalog's cache cleared before each test so model lists are fetched afresh. The cases cover
 * form submission and the DeepSeek opt-in, connection tests against local Loopback servers in both
 * request flavors, the model picker with prices, and field checks. Helpers flatten a
 * configuration, a FormValidation or a ListBoxModel into one string, so each case is a single
 * equality check.
 */
package io.jenkins.plugins.concierge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.Descriptor;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import io.jenkins.plugins.concierge.HttpLlmClientTest.Loopback;

import java.io.IOException;
import java.util.List;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;

class AssistantConfigurationTest {

    private AssistantConfiguration config;

    @BeforeEach
    void boot() throws IOException {
        Sample.boot();
        Sample.as("admin");
        // Cleared so that model lists cached by an earlier test cannot stand in for what the
        // loopback server returns.
        ModelCatalog.clearCache();
        config = AssistantConfiguration.get();
    }

    @Test
    void configureSavesValidFormsAndRefusesDeepSeekWhileNotAllowed() throws Exception {
        // Set before submitting because the form leaves shareScm out, and the expected false shows
        // that a submission resets it.
        config.setShareScm(true);
        submit("""
                {"enabled":true,"provider":"OPENAI_COMPATIBLE","selectedModel":"m-1","baseUrl":"http://localhost:11434/v1",
                 "shareLogs":true}""");
        // A new AssistantConfiguration is compared, so the values must come from what the
        // submission stored, not only from the object the form was sent to.
        assertEquals("true OPENAI_COMPATIBLE m-1 true false", describe(new AssistantConfiguration()));

        String deepSeek = "{\"enabled\":true,\"provider\":\"DEEPSEEK\",\"credentialsId\":\"llm-key\",\"selectedModel\":\"\"";
        // Without allowDeepSeek the form is refused, and the next check shows the earlier settings
        // were kept.
        Descriptor.FormException refused = assertThrows(Descriptor.FormException.class, () -> submit(deepSeek + "}"));
        assertEquals(Messages.Assistant_deepSeekNotAllowed(), refused.getMessage());
        assertEquals("true OPENAI_COMPATIBLE m-1 true false", describe(config));

        submit(deepSeek + ",\"allowDeepSeek\":true}");
        // With the opt-in, the empty selectedModel comes out as deepseek-chat, and shareLogs,
        // missing from the form, reads false.
        assertEquals("true DEEPSEEK deepseek-chat false false", describe(new AssistantConfiguration()));
        // A form without enabled turns the assistant off while provider and model stay; being
        // disabled, it is accepted even without allowDeepSeek.
        submit("{\"provider\":\"DEEPSEEK\"}");
        assertEquals("false DEEPSEEK deepseek-chat false false", describe(new AssistantConfiguration()));
    }

    @Test
    void testConnectionSpeaksEachFlavor() throws Exception {
        try (Loopback openAi = new Loopback(200, "{\"choices\":[{\"message\":{\"content\":\" OK \"}}]}");
                Loopback anthropic = new Loopback(200, "{\"content\":[{\"type\":\"text\",\"text\":\"OK\"}]}")) {
            // The reply's padded " OK " is reported trimmed; the blank second model argument falls
            // back to m-1, while below the non-blank claude-b wins over claude-a, as each captured
            // request's model field shows.
            assertEquals("OK " + Messages.Assistant_connectionOk("OK"),
                    describe(config.doTestConnection("OPENAI_COMPATIBLE", "m-1", " ", null, openAi.url() + "/v1", false)));
            assertEquals("/v1/chat/completions", openAi.path);
            assertEquals("m-1", openAi.json().get("model"));
            // No credentials id was given, so no Authorization header is sent.
            assertNull(openAi.headers.getFirst("Authorization"));

            assertEquals("OK " + Messages.Assistant_connectionOk("OK"),
                    describe(config.doTestConnection("ANTHROPIC", "claude-a", "claude-b", "llm-key", anthropic.url(), false)));
            assertEquals("/v1/messages", anthropic.path);
            assertEquals("claude-b", anthropic.json().get("model"));
            // The secret stored under llm-key goes out in the x-api-key header.
            assertEquals("sk-standin-local-key", anthropic.headers.getFirst("x-api-key"));
        }
    }

    @Test
    void testConnectionReportsFailuresAndChecksBeforeSending() throws Exception {
        try (Loopback server = new Loopback(401, "{\"error\":{\"message\":\"invalid x-api-key\"}}")) {
            assertEquals("ERROR " + Messages.Assistant_connectionFailed(401, "invalid x-api-key"),
                    describe(config.doTestConnection("ANTHROPIC", "", "", "llm-key", server.url(), false)));
            // Cleared so the assertNull after the next three checks proves none of them reached
            // the server.
            server.path = null;
            assertEquals("ERROR " + Messages.Assistant_unknownProvider(),
                    describe(config.doTestConnection("NOPE", "", "", "llm-key", server.url(), false)));
            assertEquals("ERROR " + Messages.Assistant_keyRequired(),
                    describe(config.doTestConnection("ANTHROPIC", "", "", "", server.url(), false)));
            assertEquals("ERROR " + Messages.Assistant_keyNotFound(),
                    describe(config.doTestConnection("ANTHROPIC", "", "", "no-such-key", server.url(), false)));
            assertNull(server.path);
        }
        // As dev, without the admin's rights, a connection test is refused outright.
        Sample.as("dev");
        assertThrows(AccessDeniedException.class,
                () -> config.doTestConnection("OPENAI_COMPATIBLE", "m-1", "", null, "http://127.0.0.1:9", false));
    }

    @Test
    void modelListComesFromTheProviderWithPrices() throws Exception {
        config.setSelectedModel("old-model");
        try (Loopback server = new Loopback(200, "{\"data\":[{\"id\":\"m-2\"},{\"id\":\"m-1\"}]}")) {
            // The last argument is a price override: model id, then input and output dollars per
            // million tokens, so 1.5 and 6 show as $1.50 / $6.00.
            List<String> options =
                    options(config.doFillSelectedModelItems("OPENAI_COMPATIBLE", "", server.url() + "/v1", "m-1 1.5 6"));
            assertEquals(List.of(
                            "=" + Messages.Models_choose(),
                            "m-1=m-1 \u2014 $1.50 / $6.00 per million tokens (input / output) (your override)",
                            "m-2=m-2 \u2014 price unknown"),
                    options.subList(0, 3));
            // A fourth option keeps the saved old-model selected even though the provider did not
            // list it.
            assertEquals(4, options.size());
            assertTrue(options.get(3).startsWith("*old-model=old-model (not listed by the provider)"));
            assertTrue(options.get(3).endsWith("\u2014 price unknown"));
            assertEquals("/v1/models", server.path);
        }
        // As dev, the list holds only the saved model, plainly labelled and without price.
        Sample.as("dev");
        assertEquals(List.of("old-model=old-model"),
                options(config.doFillSelectedModelItems("OPENAI_COMPATIBLE", "", "http://127.0.0.1:9", "")));
    }

    @Test
    void fieldChecks() {
        assertEquals("ERROR " + Messages.Models_badPrices(
                        "line 2 (m-2 cheap 6): rates must be numbers of dollars per million tokens, zero or more"),
                describe(config.doCheckModelPrices("m-1 $1.5, 6\nm-2 cheap 6")));
        // Blank trailing lines are ignored.
        assertEquals("OK null", describe(config.doCheckModelPrices("m-1 $1.5, 6\n\n")));
        assertEquals("ERROR " + Messages.Assistant_baseUrlScheme(), describe(config.doCheckBaseUrl("ftp://models.example.com")));
        assertEquals("ERROR " + Messages.Assistant_baseUrlInvalid(),
                describe(AssistantConfiguration.checkUrl("https://user@models.example.com")));
        assertEquals("WARNING " + Messages.Assistant_baseUrlPlainHttp(),
                describe(config.doCheckBaseUrl("http://models.example.com/v1")));
        // Surrounding spaces are tolerated, and localhost over plain HTTP gets no warning, unlike
        // the remote host above.
        assertEquals("OK null", describe(config.doCheckBaseUrl(" http://localhost:11434/v1 ")));
        assertEquals("OK null", describe(config.doCheckBaseUrl("")));
    }

    private void submit(String form) throws Descriptor.FormException {
        config.configure(Sample.post(null), JSONObject.fromObject(form));
    }

    private static String describe(AssistantConfiguration c) {
        return c.isEnabled() + " " + c.getProvider() + " " + c.getModel() + " " + c.isShareLogs() + " " + c.isShareScm();
    }

    private static String describe(FormValidation validation) {
        return validation.kind + " " + validation.getMessage();
    }

    private static List<String> options(ListBoxModel items) {
        // An asterisk marks the selected option.
        return items.stream().map(o -> (o.selected ? "*" : "") + o.value + "=" + o.name).toList();
    }
}
