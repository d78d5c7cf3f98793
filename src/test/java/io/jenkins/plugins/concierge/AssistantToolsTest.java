/*
 * Checks that the assistant's tools answer only within what the acting user may read and what the
 * configuration switches allow. Each test boots the sample instance with the assistant enabled and
 * keeps its configuration in config. Every tool call builds a fresh AssistantTools on that shared
 * object, so a switch flipped mid-test applies to the next call. Sample.as changes the acting user
 * between calls.
 */
package io.jenkins.plugins.concierge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AssistantToolsTest {

    private AssistantConfiguration config;

    @BeforeEach
    void enable() throws Exception {
        config = Sample.bootWithAssistant();
    }

    /**
     * The first three calls run as the user left by boot, who can read the secrets job and the
     * plugin list. After switching to dev, the hidden job is refused with an error that speaks
     * only of jobs the user can see, and the plugin list is refused outright.
     */
    @Test
    void toolsShowOnlyWhatTheUserMaySee() {
        Map<String, Object> secret = Map.of("job", "platform/secrets-rotation");
        assertTrue(run("list_jobs", Map.of()).content().contains("platform/secrets-rotation"));
        assertFalse(run("get_job", secret).error());
        assertTrue(run("list_plugins", Map.of()).content().contains("\"id\":\"git\""));

        Sample.as("dev");
        String listed = run("list_jobs", Map.of()).content();
        assertTrue(listed.contains("team-api/api-build"), listed);
        assertFalse(listed.contains("secrets-rotation"), listed);
        Llm.ToolResult hidden = run("get_job", secret);
        assertTrue(hidden.error());
        assertEquals("{\"error\":\"There is no job called platform/secrets-rotation that the user can see.\"}",
                hidden.content());
        assertTrue(run("list_plugins", Map.of()).error());
    }

    /**
     * While the switches are off, the log and configuration tools are left out of specs() but
     * still answer when called by name, with a refusal instead of content. After the two setters
     * they are offered and return the sample job's log, search hits and parameter definitions.
     */
    @Test
    void logsAndConfigurationAreSharedOnlyWhenSwitchedOn() {
        Map<String, Object> job = Map.of("job", "team-api/api-build");
        assertFalse(names().contains("get_build_log"));
        assertFalse(names().contains("search_build_log"));
        assertFalse(names().contains("get_job_configuration"));
        assertTrue(run("get_build_log", job).content().contains("not allowed sharing logs"));
        assertTrue(run("search_build_log", Map.of("job", "team-api/api-build", "text", "error")).error());
        assertTrue(run("get_job_configuration", job).content().contains("not allowed sharing job configuration"));

        config.setShareLogs(true);
        config.setShareConfiguration(true);
        assertTrue(names().containsAll(List.of("get_build_log", "search_build_log", "get_job_configuration")));
        assertTrue(run("get_build_log", job).content().contains("[ERROR] BUILD FAILURE"));
        assertTrue(run("search_build_log", Map.of("job", "team-api/api-build", "text", "refunds")).content()
                .contains("\"matches\":1"));
        assertTrue(run("get_job_configuration", job).content().contains("\"name\":\"RUN_INTEGRATION_TESTS\""));
    }

    /**
     * get_build leaves out the "changes" key entirely until setShareScm(true); after that it
     * carries the sample build's commit message.
     */
    @Test
    void changesAreSharedOnlyWithScm() {
        Map<String, Object> build = Map.of("job", "platform/nightly-integration");
        assertFalse(run("get_build", build).content().contains("\"changes\""));
        config.setShareScm(true);
        assertTrue(run("get_build", build).content().contains("Rename OrderClient.fetch to OrderClient.load"));
    }

    /**
     * A new AssistantTools per call means nothing built by an earlier call can hide a change the
     * test has just made to config.
     */
    private Llm.ToolResult run(String tool, Map<String, Object> arguments) {
        return new AssistantTools(config, new Redactor(List.of())).run(new Llm.ToolCall("1", tool, arguments));
    }

    private List<String> names() {
        return new AssistantTools(config, new Redactor(List.of())).specs().stream().map(Llm.ToolSpec::name).toList();
    }
}
