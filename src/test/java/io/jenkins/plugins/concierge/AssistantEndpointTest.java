/*
 * Drives AssistantEndpoint through Sample's scripted model client, which replays canned replies
 * and records the turns and tools it was sent. Tests can therefore check both the HTTP answer and
 * what reached the model. Each test boots an instance with the assistant enabled, and afterwards
 * the endpoint's static client factory is reset to HttpLlmClient so an installed script cannot
 * leak into other tests. The cases cover job visibility in tool results, history kept in a
 * session, input and hourly limits, permissions and redaction.
 */
package io.jenkins.plugins.concierge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.FreeStyleProject;
import hudson.model.Result;
import hudson.model.User;

import java.util.List;
import java.util.Map;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.kohsuke.stapler.HttpResponses;
import org.springframework.security.access.AccessDeniedException;

import standin.Session;

class AssistantEndpointTest {

    private final AssistantEndpoint endpoint = new AssistantEndpoint();
    private AssistantConfiguration config;

    @BeforeEach
    void enable() throws Exception {
        config = Sample.bootWithAssistant();
    }

    @AfterEach
    void restoreClient() {
        AssistantEndpoint.clientFactory = HttpLlmClient::new;
    }

    @Test
    void answersFromToolsThatShowOnlyWhatTheUserMaySee() throws Exception {
        Sample.as("dev");
        // The script first calls list_jobs and then answers, so the second request sent carries
        // the tool results.
        Sample.ScriptedClient model = new Sample.ScriptedClient(
                Sample.call("list_jobs", Map.of()), Sample.text("team-api/api-build, not platform/secrets-rotation.")).install();

        Sample.Answer answer = Sample.render(endpoint.doAsk(Sample.post(null), "What is failing?", null));

        assertEquals(200, answer.status());
        Map<String, Object> json = answer.json();
        assertEquals("team-api/api-build, not platform/secrets-rotation.", json.get("answer"));
        assertEquals(List.of("list_jobs"), json.get("tools"));
        assertEquals(List.of(Map.of("name", "team-api/api-build", "url", "job/team-api/job/api-build/")),
                json.get("links"));
        // turnsSent.get(1) is the second request, whose last turn holds the list_jobs output.
        String listed = toolResults(model.turnsSent.get(1));
        assertTrue(listed.contains("\"job\":\"team-api/api-build\",\"status\":\"failure\""), listed);
        // dev cannot read secrets-rotation, so it must be missing from what the model saw even
        // though the scripted answer names it.
        assertFalse(listed.contains("secrets-rotation"), listed);
    }

    @Test
    void historyIsResentAndResetForgetsIt() throws Exception {
        // Both questions share one session, which is where the history is kept.
        Session session = new Session();
        Sample.ScriptedClient model = new Sample.ScriptedClient(Sample.text("One."), Sample.text("Two.")).install();
        endpoint.doAsk(Sample.post(session), "First?", null);
        endpoint.doAsk(Sample.post(session), "Second?", null);

        List<Llm.Turn> resent = model.turnsSent.get(1);
        assertEquals("First?", ((Llm.UserTurn) resent.get(0)).text());
        assertEquals("One.", ((Llm.AssistantTurn) resent.get(1)).text());
        // Two questions and two answers.
        assertEquals(4, turns(session).size());

        endpoint.doReset(Sample.post(session));
        assertEquals(List.of(), turns(session));
    }

    @Test
    void refusesEmptyQuestionsAndTooManyInAnHour() throws Exception {
        new Sample.ScriptedClient(Sample.text("One."), Sample.text("Two.")).install();
        assertEquals(400, Sample.render(endpoint.doAsk(Sample.post(null), "  ", null)).status());
        // A blank or missing question is answered with 400.
        assertEquals(400, Sample.render(endpoint.doAsk(Sample.post(null), null, null)).status());

        // A fresh user, so questions asked earlier in this test do not count toward the limit.
        User.getById("hourly", true).grant(Jenkins.READ, ConciergePermissions.ASSISTANT);
        Sample.as("hourly");
        config.setRequestsPerHour(2);
        // With a limit of two an hour, the third question is refused with 429.
        for (int status : new int[] {200, 200, 429}) {
            assertEquals(status, Sample.render(endpoint.doAsk(Sample.post(null), "Again?", null)).status());
        }
    }

    @Test
    void hiddenWhenDisabledAndRefusedWithoutThePermission() throws Exception {
        Sample.as("dev");
        assertSame(endpoint, endpoint.getTarget());
        config.setEnabled(false);
        // Disabled, the endpoint answers 404 rather than a permission error.
        HttpResponses.HttpResponseException notFound =
                assertThrows(HttpResponses.HttpResponseException.class, endpoint::getTarget);
        assertEquals(404, Sample.render(notFound).status());

        config.setEnabled(true);
        // reader has only Jenkins.READ and lacks the assistant permission, so both the target and
        // a direct ask are refused.
        User.getById("reader", true).grant(Jenkins.READ);
        Sample.as("reader");
        assertThrows(AccessDeniedException.class, endpoint::getTarget);
        assertThrows(AccessDeniedException.class, () -> endpoint.doAsk(Sample.post(null), "Hi?", null));
    }

    @Test
    void questionAndToolResultsReachTheModelRedacted() throws Exception {
        config.setCredentialsId("llm-key");
        config.setShareLogs(true);
        FreeStyleProject job = Jenkins.get().getItemByFullName("website", FreeStyleProject.class);
        // A failing build whose log holds a password and the value of the configured key.
        job.addBuild(Result.FAILURE, System.currentTimeMillis(), 1000, "login password=hunter2\nkey sk-standin-local-key");
        Sample.ScriptedClient model = new Sample.ScriptedClient(
                Sample.call("get_build_log", Map.of("job", "website")), Sample.text("Done.")).install();

        endpoint.doAsk(Sample.post(null), "Why? I used sk-standin-local-key and password=hunter2", null);

        String question = ((Llm.UserTurn) model.turnsSent.get(0).get(0)).text();
        // Both the key's value and the value after password= are replaced before the question is
        // sent.
        assertEquals("Why? I used [redacted] and password=[redacted]", question);
        String log = toolResults(model.turnsSent.get(1));
        // The log reaches the model as JSON text, hence the escaped newline.
        assertTrue(log.contains("login password=[redacted]\\nkey [redacted]"), log);
    }

    private static String toolResults(List<Llm.Turn> turns) {
        // Reads the first result in the last turn, which the scripted tool call made a
        // tool-results turn.
        return ((Llm.ToolResultsTurn) turns.get(turns.size() - 1)).results().get(0).content();
    }

    private List<?> turns(Session session) throws Exception {
        return Json.array(Sample.render(endpoint.doHistory(Sample.post(session))).json(), "turns");
    }
}
