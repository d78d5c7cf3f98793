package io.jenkins.plugins.concierge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.CauseAction;
import hudson.model.FreeStyleProject;
import hudson.model.Job;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.Queue;
import hudson.model.Result;
import hudson.model.StringParameterValue;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Session;

class BuildProposalsTest {

    /**
     * The sample deploy job declares ENVIRONMENT, VERSION and DEPLOY_TOKEN, in that order, as the
     * assertions below rely on.
     */
    private static final String DEPLOY = "team-api/api-deploy";

    /**
     * The same session is posted with ask, confirm and cancel within a test.
     */
    private final Session session = new Session();
    private final AssistantEndpoint endpoint = new AssistantEndpoint();
    private AssistantConfiguration config;

    @BeforeEach
    void boot() throws Exception {
        config = Sample.bootWithAssistant();
        // Set far above the few requests a test makes, so the hourly limit never cuts a test
        // short.
        config.setRequestsPerHour(100_000);
        config.setAllowActions(true);
        config.setActionJobs("team-api/*");
        Sample.as("dev");
    }

    @AfterEach
    void restore() {
        AssistantEndpoint.clientFactory = HttpLlmClient::new;
    }

    /**
     * Scripts a propose_build tool call followed by a plain text reply, asks through the endpoint,
     * and returns the one proposal card from the JSON answer; the body is the assertion message so
     * a failure shows what came back.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> proposeDeploy() throws Exception {
        new Sample.ScriptedClient(
                Sample.call("propose_build", Map.of(
                        "job", DEPLOY, "parameters", Map.of("VERSION", "2.5.0", "ENVIRONMENT", "staging"))),
                Sample.text("Check the card.")).install();
        Sample.Answer answer = Sample.render(endpoint.doAsk(Sample.post(session), "Deploy 2.5.0 to staging", null));
        List<Object> proposals = (List<Object>) answer.json().get("proposals");
        assertEquals(1, proposals.size(), answer.body());
        return (Map<String, Object>) proposals.get(0);
    }

    private Sample.Answer confirm(String id) throws Exception {
        return Sample.render(endpoint.doConfirm(Sample.post(session), id));
    }

    private static Job<?, ?> job(String name) {
        return Jenkins.get().getItemByFullName(name, Job.class);
    }

    /**
     * The preview lists parameters in the job's declared order, not the order requested, and shows
     * the secret parameter only as a hidden default. The queue already holds one item after boot,
     * so the confirmed build is items[1], started as dev. Its first two values keep declared order
     * and DEPLOY_TOKEN is still sent, though the model never set it. A second confirm of the same
     * id answers 409 with the unknown-proposal message, so a proposal runs at most once.
     */
    @Test
    void confirmedProposalIsQueuedOnceAsTheUser() throws Exception {
        Map<String, Object> proposal = proposeDeploy();
        assertEquals(DEPLOY, proposal.get("job"));
        assertEquals("build", proposal.get("kind"));
        assertEquals("job/team-api/job/api-deploy/", proposal.get("url"));
        assertEquals(List.of(
                        Map.of("name", "ENVIRONMENT", "value", "staging"),
                        Map.of("name", "VERSION", "value", "2.5.0"),
                        Map.of("name", "DEPLOY_TOKEN", "value", "(default, hidden)")),
                proposal.get("parameters"));
        String id = (String) proposal.get("id");
        assertEquals(200, confirm(id).status());
        Queue.Item[] items = Queue.getInstance().getItems();
        assertEquals(2, items.length);
        assertSame(job(DEPLOY), items[1].task);
        assertEquals("Started by user Dev Patel",
                items[1].getAction(CauseAction.class).getCauses().get(0).getShortDescription());
        List<ParameterValue> values = items[1].getAction(ParametersAction.class).getParameters();
        assertEquals(List.of("staging", "2.5.0"), values.subList(0, 2).stream().map(ParameterValue::getValue).toList());
        assertEquals("DEPLOY_TOKEN", values.get(2).getName());
        Sample.Answer again = confirm(id);
        assertEquals(409, again.status());
        assertEquals(Messages.Action_unknownProposal(), again.json().get("message"));
    }

    /**
     * After a cancel the id is no longer known, so confirm answers 409 and the queue still holds
     * only the item from boot.
     */
    @Test
    void cancelledProposalCannotBeConfirmed() throws Exception {
        String id = (String) proposeDeploy().get("id");
        assertEquals(200, Sample.render(endpoint.doCancel(Sample.post(session), id)).status());
        assertEquals(409, confirm(id).status());
        assertEquals(1, Queue.getInstance().getItems().length);
    }

    @Test
    void jobOutsideThePatternsIsRefusedToTheModel() {
        BuildProposals store = new BuildProposals();
        Llm.ToolResult result = new AssistantTools(config, new Redactor(List.of()), store)
                .run(new Llm.ToolCall("c", "propose_build", Map.of("job", "website")));
        assertTrue(result.error());
        assertTrue(result.content().contains(Messages.Action_notAllowedJob("website")), result.content());
        assertEquals(List.of(), store.takeMadeNow());
    }

    /**
     * Admin confirming dev's id gets the same unknown-proposal message as an id that never
     * existed. Expiry is forced by reflecting into the private "pending" map and putting back a
     * copy whose createdAt lies TTL_MILLIS + 1 ms in the past, so renaming that field breaks this
     * test. Neither refusal queues anything.
     */
    @Test
    @SuppressWarnings("unchecked")
    void anotherUsersOrAnExpiredProposalIsNotConfirmed() throws Exception {
        BuildProposals store = new BuildProposals();
        String devs = store.proposeBuild(config, "team-api/api-build", Map.of()).id();
        Sample.as("admin");
        assertEquals(Messages.Action_unknownProposal(),
                assertThrows(BuildProposals.ProposalException.class, () -> store.confirm(config, devs)).getMessage());
        BuildProposals.Proposal p = store.proposeBuild(config, "team-api/api-build", Map.of());
        Field pending = BuildProposals.class.getDeclaredField("pending");
        pending.setAccessible(true);
        ((Map<String, BuildProposals.Proposal>) pending.get(store)).put(p.id(), new BuildProposals.Proposal(
                p.id(), p.userId(), p.job(), p.jobUrl(), p.kind(), p.requested(), p.parameters(), null,
                p.createdAt() - BuildProposals.TTL_MILLIS - 1));
        assertEquals(Messages.Action_expired(),
                assertThrows(BuildProposals.ProposalException.class, () -> store.confirm(config, p.id())).getMessage());
        assertEquals(1, Queue.getInstance().getItems().length);
    }

    /**
     * A null value asks for the job's default: the preview shows "staging" and the queued build
     * gets that same value, so what the user saw is what runs.
     */
    @Test
    void aNullValueRunsWithTheDefaultThePreviewShowed() throws Exception {
        Map<String, Object> requested = new HashMap<>(Map.of("VERSION", "1.0"));
        requested.put("ENVIRONMENT", null);
        BuildProposals store = new BuildProposals();
        BuildProposals.Proposal p = store.proposeBuild(config, DEPLOY, requested);
        assertEquals("staging", p.parameters().get("ENVIRONMENT"));
        List<ParameterValue> values = store.confirm(config, p.id()).getAction(ParametersAction.class).getParameters();
        assertEquals("staging", values.get(0).getValue());
    }

    /**
     * Each requested map is paired with the start of its expected error: an unknown parameter, a
     * value for the secret parameter, no VERSION, and "qa" for ENVIRONMENT, which the job does not
     * accept. startsWith is needed because the last message goes on past its colon. No refused
     * request leaves a proposal behind.
     */
    @Test
    void proposalsRefuseValuesTheJobDoesNotAccept() {
        BuildProposals store = new BuildProposals();
        Map<Map<String, Object>, String> refused = Map.of(
                Map.of("VERSION", "1", "TARGET", "eu"), DEPLOY + " has no parameter called TARGET.",
                Map.of("VERSION", "1", "DEPLOY_TOKEN", "x"), Messages.Action_noSecrets("DEPLOY_TOKEN"),
                Map.of("ENVIRONMENT", "staging"), Messages.Action_needsValue("VERSION"),
                Map.of("VERSION", "1", "ENVIRONMENT", "qa"), "The value for ENVIRONMENT is not allowed: ");
        refused.forEach((requested, message) -> assertTrue(assertThrows(BuildProposals.ProposalException.class,
                () -> store.proposeBuild(config, DEPLOY, requested)).getMessage().startsWith(message), message));
        assertEquals(List.of(), store.takeMadeNow());
    }

    /**
     * Adds a build carrying plain values and a typed token; proposeRebuild with 0 here yields
     * fromBuild 2, the build just added. Only ENVIRONMENT and VERSION are carried into requested,
     * while DEPLOY_TOKEN shows again as the hidden default instead of the typed value.
     */
    @Test
    void rebuildRepeatsOnlyThePlainValuesOfTheLastBuild() throws Exception {
        ((FreeStyleProject) job(DEPLOY)).addBuild(Result.SUCCESS, System.currentTimeMillis(), 1000, "")
                .addAction(new ParametersAction(List.of(
                        new StringParameterValue("ENVIRONMENT", "production"),
                        new StringParameterValue("VERSION", "2.4.1"),
                        new StringParameterValue("DEPLOY_TOKEN", "typed-token"))));
        BuildProposals.Proposal p = new BuildProposals().proposeRebuild(config, DEPLOY, 0);
        assertEquals("rebuild", p.kind());
        assertEquals(2, p.fromBuild());
        assertEquals(Map.of("ENVIRONMENT", "production", "VERSION", "2.4.1"), p.requested());
        assertEquals(Map.of("ENVIRONMENT", "production", "VERSION", "2.4.1", "DEPLOY_TOKEN", "(default, hidden)"),
                p.parameters());
    }
}
