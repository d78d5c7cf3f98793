package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.model.Item;
import hudson.model.Job;
import hudson.model.Queue;
import hudson.model.User;
import hudson.util.FormValidation;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.HttpResponses;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerProxy;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.verb.GET;
import org.kohsuke.stapler.verb.POST;

/**
 * The backend of the assistant drawer. Owns the conversation histories, asks the model, and serves the
 * resulting JSON to the page.
 */
public class AssistantEndpoint implements StaplerProxy {

    private static final Logger LOGGER = Logger.getLogger(AssistantEndpoint.class.getName());

    /** The HTTP session attribute holding a user's conversation turns for this Jenkins session. */
    static final String HISTORY = AssistantEndpoint.class.getName() + ".history";

    /** The HTTP session attribute holding the user's pending build proposals. */
    static final String PROPOSALS = AssistantEndpoint.class.getName() + ".proposals";

    /**
     * How many conversation turns - one user turn and one assistant turn is two - are carried between
     * questions. They are resent to the model with every question, so they are bounded.
     */
    static final int HISTORY_TURNS = 12;

    /** The shared per-user request limiter. */
    static final RateLimiter RATE_LIMITER = new RateLimiter(System::currentTimeMillis);

    /** Where the model client comes from. A field so tests can substitute a fake. */
    static ClientFactory clientFactory = HttpLlmClient::new;

    @Override
    public Object getTarget() {
        // The permission is checked before the enabled flag, so a user without it is refused even
        // while the assistant is off, and only permitted users ever see the not-found answer.
        Jenkins.get().checkPermission(ConciergePermissions.ASSISTANT);
        if (!AssistantConfiguration.get().isEnabled()) {
            // Behave as though it does not exist.
            throw HttpResponses.notFound();
        }
        return this;
    }

    /** Whether the layout should render the assistant widget for the current user on the current request. */
    static boolean isAvailable() {
        // Null before Jenkins is up or after it has stopped; the widget is then simply not drawn
        // instead of throwing.
        Jenkins jenkins = Jenkins.getInstanceOrNull();
        return jenkins != null
                && AssistantConfiguration.get().isEnabled()
                && jenkins.hasPermission(ConciergePermissions.ASSISTANT);
    }

    /** Provides the assistant pages with the current configuration. */
    @NonNull
    public AssistantConfiguration getConfig() {
        return AssistantConfiguration.get();
    }

    /** The current conversation, oldest first, for the drawer to draw when it opens. */
    @NonNull
    public List<Map<String, Object>> getConversation(StaplerRequest2 req) {
        List<Map<String, Object>> out = new ArrayList<>();
        // false: reading the conversation never creates a session, and without one the
        // conversation is empty.
        for (Llm.Turn turn : history(req.getSession(false))) {
            if (turn instanceof Llm.UserTurn user) {
                out.add(Map.of("role", "user", "text", user.text(), "at", user.at()));
            } else if (turn instanceof Llm.AssistantTurn assistant) {
                // Re-scan the links rather than storing them.
                out.add(Map.of(
                        "role", "assistant",
                        "text", assistant.text(),
                        "at", assistant.at(),
                        "links", jobLinks(assistant.text())));
            }
        }
        return out;
    }

    /** The provider, the user and the conversation so far, as JSON. */
    @GET
    public HttpResponse doHistory(StaplerRequest2 req) {
        // Checked again on each action, not only when the endpoint is reached through getTarget.
        Jenkins.get().checkPermission(ConciergePermissions.ASSISTANT);
        return json(200, Map.of(
                "status", "ok",
                "provider", AssistantConfiguration.get().getProvider().getDisplayName(),
                "user", currentUserName(),
                "turns", getConversation(req)));
    }

    @POST
    public HttpResponse doAsk(
            StaplerRequest2 req,
            @QueryParameter String question,
            @QueryParameter String page)
            throws IOException {
        Jenkins.get().checkPermission(ConciergePermissions.ASSISTANT);
        AssistantConfiguration config = AssistantConfiguration.get();

        // A missing question counts as empty, and surrounding whitespace does not count towards
        // the 4000-character limit.
        String text = question == null ? "" : question.trim();
        if (text.isEmpty()) {
            return error(400, Messages.Assistant_emptyQuestion());
        }
        if (text.length() > Assistant.MAX_QUESTION_LENGTH) {
            return error(400, Messages.Assistant_questionTooLong(Assistant.MAX_QUESTION_LENGTH));
        }

        // Fail with a clean message rather than sending a request that is guaranteed to be rejected.
        FormValidation problem = config.validate();
        if (problem.kind == FormValidation.Kind.ERROR) {
            return error(503, Messages.Assistant_notConfigured());
        }

        User user = User.current();
        String userId = user == null ? "anonymous" : user.getId();
        // Reached only after the cheap checks above, so an empty, over-long or unconfigured
        // question is refused without touching the limiter. Everyone not signed in shares the one
        // "anonymous" bucket.
        if (!RATE_LIMITER.tryAcquire(userId, config.getRequestsPerHour())) {
            Assistant.AUDIT.info(() -> "rate-limited user=" + userId);
            return error(429, Messages.Assistant_rateLimited(config.getRequestsPerHour()));
        }

        String userKey = UserKeyProperty.forCurrentUser();

        // The instance-wide budget covers the instance's own key. A question answered with a bring-your-own
        // key is the user's to pay for, so it is never refused here - just recorded, as theirs.
        BigDecimal budget = config.getBudget();
        // Refused once this month's instance cost reaches the budget, not only when it passes it:
        // with a budget of 50, a month at 50.00 is already refused. No budget means no limit.
        if (userKey == null
                && budget != null
                && UsageLedger.get().instanceCostThisMonth().compareTo(budget) >= 0) {
            Assistant.AUDIT.info(() -> "budget-reached user=" + userId);
            return error(429, Messages.Usage_budgetReached(ModelPrice.money(budget)));
        }

        // A user's own key takes precedence over the instance key. A provider that needs no key
        // may go ahead with none.
        String key = userKey != null ? userKey : config.lookupApiKey();
        if (config.getProvider().isKeyRequired() && key == null) {
            return error(503, Messages.Assistant_notConfigured());
        }

        // Secrets the redactor scrubs from anything sent to the model.
        List<String> literals = new ArrayList<>();
        // The key in use is itself scrubbed, so text that quotes it is cleaned before it is sent.
        if (key != null) {
            literals.add(key);
        }
        // true: the first question is what creates the session that keeps history and proposals.
        HttpSession session = req.getSession(true);
        // Taken before the model is asked, so it marks when the question arrived, not when it was
        // answered.
        long askedAt = System.currentTimeMillis();
        List<Llm.Turn> history = history(session);
        // With actions not allowed no proposal store exists, and proposals stays null for the rest
        // of this request.
        BuildProposals proposals = config.isAllowActions() ? proposals(session) : null;
        Redactor redactor = new Redactor(literals);
        // One client per question, closed in the finally block below.
        Llm.Client client = clientFactory.create(config.getProvider(), config.getEffectiveBaseUrl(), config.getModel(), key);
        Assistant assistant = new Assistant(
                config,
                client,
                new AssistantTools(config, redactor, proposals),
                config.getProvider().name() + "/" + config.getModel() + (userKey != null ? " (user key)" : ""));
        try {
            // The model sees the redacted question, and the redacted question is also what is
            // stored in the history.
            Assistant.Answer answer = assistant.ask(redactor.redact(text), cleanPage(page), history);

            // The turns that survive to the next question are sent back to the provider with it,
            // so they are scrubbed and bounded like anything else that leaves Jenkins.
            List<Llm.Turn> updated = new ArrayList<>(history);
            updated.add(new Llm.UserTurn(redactor.redact(text), askedAt));
            updated.add(
                    new Llm.AssistantTurn(answer.text(), List.of(), System.currentTimeMillis()));
            // 12 turns plus this question and answer make 14, so the oldest pair goes and six
            // exchanges remain.
            while (updated.size() > HISTORY_TURNS) {
                updated.remove(0); // longest-held turns first
            }
            // A fresh list is stored, and setting the attribute again lets a container that
            // persists or replicates sessions see the change.
            session.setAttribute(HISTORY, new ArrayList<>(updated));

            Map<String, Object> result = new LinkedHashMap<>();
            result.put("status", "ok");
            result.put("answer", answer.text());
            result.put("askedAt", askedAt);
            // The server's answer time rather than the browser's: one clock for the question and the answer.
            result.put("at", System.currentTimeMillis());
            result.put("tools", answer.toolsUsed());
            result.put("links", jobLinks(answer.text()));
            // Recorded on success with answered set to true; the failure paths below record with
            // false.
            recordUsage(config, userId, answer.inputTokens(), answer.outputTokens(), userKey != null, true);
            // Anything proposed during this question is handed back for the user to confirm or not.
            List<Object> proposed = new ArrayList<>();
            if (proposals != null) {
                // takeMadeNow empties its list, so each proposal is returned only with the answer
                // that made it.
                proposals.takeMadeNow().forEach(p -> proposed.add(p.toJson()));
                // Keep the proposals that have not yet been acted on.
                session.setAttribute(PROPOSALS, proposals);
            }
            result.put("proposals", proposed);
            return json(200, result);
        } catch (Llm.ProviderException e) {
            // A failed question may still have used tokens. Record what is known.
            recordUsage(config, userId, assistant.inputTokens(), assistant.outputTokens(), userKey != null, false);
            // Only the status and the message are logged, never the question.
            LOGGER.log(Level.WARNING, "AI provider error {0}: {1}", new Object[] {e.getStatus(), e.getMessage()});
            Assistant.AUDIT.info(() -> "provider-error user=" + userId + " status=" + e.getStatus());
            return error(502, Messages.Assistant_providerError(e.getStatus()));
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller. No usage is recorded on this path.
            Thread.currentThread().interrupt();
            return error(503, Messages.Assistant_providerError(0));
        } catch (IOException e) {
            // Count whatever was already used before the failure.
            recordUsage(config, userId, assistant.inputTokens(), assistant.outputTokens(), userKey != null, false);
            LOGGER.log(Level.WARNING, "Could not reach the AI provider: {0}", e.getClass().getSimpleName());
            return error(502, Messages.Assistant_providerError(0));
        } finally {
            // Runs on every path, including each error response above.
            client.close();
        }
    }

    /** Records what a question used. Nothing is recorded when there is nothing to say it used. */
    private static void recordUsage(
            AssistantConfiguration config, String userId, long inputTokens, long outputTokens, boolean ownKey, boolean answered) {
        ModelPrice price = config.getPrice();
        BigDecimal cost = price == null ? null : price.cost(inputTokens, outputTokens);
        // A successful answer is always recorded, even at zero tokens; a failed one only when it
        // used some. The cost is null when no price is configured.
        if (answered || inputTokens > 0 || outputTokens > 0) {
            UsageLedger.get().record(userId, inputTokens, outputTokens, cost, ownKey);
        }
    }

    /**
     * Carries out a proposal the user has confirmed.
     *
     * <p>Everything is re-checked: the proposal has to be one made to this user, in this session, that has
     * not expired - and the job and the permission have to be re-checked, because either may have changed
     * since the model asked.
     */
    @POST
    public HttpResponse doConfirm(StaplerRequest2 req, @QueryParameter String id) {
        Jenkins.get().checkPermission(ConciergePermissions.ASSISTANT);
        HttpSession session = req.getSession(false);
        // Without a session there can be no proposal, and that is answered like an id that does
        // not exist.
        BuildProposals proposals = session == null ? null : (BuildProposals) session.getAttribute(PROPOSALS);
        String userId = BuildProposals.currentUserId();
        if (proposals == null) {
            return error(404, Messages.Action_unknownProposal());
        }
        try {
            Queue.Item item = proposals.confirm(AssistantConfiguration.get(), id);
            // Set again after confirm has removed the proposal, so a persisted session sees it
            // gone.
            session.setAttribute(PROPOSALS, proposals);
            // A queued task that is not a Job is named by its display name and gets an empty url.
            String job = item.task instanceof Job<?, ?> named ? named.getFullName() : item.task.getFullDisplayName();
            Assistant.AUDIT.info(() -> "build-confirmed user=" + userId + " job=" + job);
            String url = item.task instanceof Job<?, ?> named ? JobRef.url(named) : "";
            return json(200, Map.of("status", "ok", "job", job, "url", url));
        } catch (BuildProposals.ProposalException e) {
            Assistant.AUDIT.info(() -> "build-refused user=" + userId + " reason=" + e.getMessage());
            return error(409, e.getMessage());
        }
    }

    /** Discards a proposal without carrying it out. */
    @POST
    public HttpResponse doCancel(StaplerRequest2 req, @QueryParameter String id) {
        Jenkins.get().checkPermission(ConciergePermissions.ASSISTANT);
        HttpSession session = req.getSession(false);
        BuildProposals proposals = session == null ? null : (BuildProposals) session.getAttribute(PROPOSALS);
        // The answer is ok whether or not anything was cancelled, so the page cannot tell an
        // unknown id from a cancelled one.
        if (proposals != null && proposals.cancel(id)) {
            session.setAttribute(PROPOSALS, proposals);
            Assistant.AUDIT.info(() -> "build-cancelled user=" + BuildProposals.currentUserId());
        }
        return json(200, Map.of("status", "ok"));
    }

    /** The proposals pending for this session, read from the session. */
    @NonNull
    static BuildProposals proposals(@NonNull HttpSession session) {
        Object stored = session.getAttribute(PROPOSALS);
        // A new store is returned but not saved here; doAsk stores it once the question has been
        // answered.
        return stored instanceof BuildProposals proposals ? proposals : new BuildProposals();
    }

    /** The current user's name, or empty when nobody is signed in. */
    @NonNull
    static String currentUserName() {
        User user = User.current();
        return user == null ? "" : user.getDisplayName();
    }

    /** Forgets the current conversation. */
    @POST
    public HttpResponse doReset(StaplerRequest2 req) {
        Jenkins.get().checkPermission(ConciergePermissions.ASSISTANT);
        HttpSession session = req.getSession(false);
        if (session != null) {
            session.removeAttribute(HISTORY);
        }
        return json(200, Map.of("status", "ok"));
    }

    @NonNull
    @SuppressWarnings("unchecked")
    static List<Llm.Turn> history(@CheckForNull HttpSession session) {
        // No session means no history, and nothing is created just to read it.
        if (session == null) {
            return List.of();
        }
        Object stored = session.getAttribute(HISTORY);
        // A copy, so turns read here do not change under later writes. Anything that is not a List
        // counts as no history.
        return stored instanceof List ? List.copyOf((List<Llm.Turn>) stored) : List.of();
    }

    /**
     * The jobs that exist in Jenkins and appear in an answer, with where to find them. Found rather than
     * parsed: the model may phrase a name in backticks or not, and the safest thing is to go and look.
     */
    @NonNull
    static List<Map<String, Object>> jobLinks(@CheckForNull String text) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Null or blank text gives no links.
        if (text == null || text.isBlank()) {
            return out;
        }
        // Every job is scanned for each answer, so the cost grows with the number of jobs.
        for (Job<?, ?> job : Jenkins.get().getAllItems(Job.class)) {
            // Only jobs the current user can see are offered as links.
            if (!job.hasPermission(Item.READ)) {
                continue;
            }
            String name = job.getFullName();
            if (text.contains(name)) {
                out.add(Map.of("name", name, "url", job.getUrl()));
            }
            // A job may also be mentioned by its display name.
            String display = job.getFullDisplayName();
            // Checked only when it differs from the full name, so a single mention does not give
            // the same link twice.
            if (!display.equals(name) && text.contains(display)) {
                out.add(Map.of("name", display, "url", job.getUrl()));
            }
        }
        // Longest names first, so a job inside a folder comes before the folder whose name it contains.
        out.sort(Comparator.comparingInt((Map<String, Object> link) ->
                        ((String) link.get("name")).length())
                .reversed());
        return out;
    }

    /** Keeps only something that looks like a path within this Jenkins instance. */
    @CheckForNull
    static String cleanPage(@CheckForNull String page) {
        if (page == null) {
            return null;
        }
        String trimmed = page.trim();
        // Refused rather than shortened when over 300 characters or when it holds anything outside
        // the listed characters.
        if (trimmed.isEmpty() || trimmed.length() > 300 || !trimmed.matches("[A-Za-z0-9_./%~:@!$&'()*+,;=-]*")) {
            return null;
        }
        // Leading slashes are dropped: "//job/a/" becomes "job/a/".
        return trimmed.replaceFirst("^/+", "");
    }

    private static HttpResponse error(int status, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", "error");
        body.put("message", message);
        return json(status, body);
    }

    /** Renders {@code body} as an uncached JSON response with the given status. */
    static HttpResponse json(int status, Map<String, ?> body) {
        // Written once, when the response is built, so later changes to body do not reach the
        // page.
        String text = Json.write(body);
        return new HttpResponse() {
            @Override
            public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node)
                    throws IOException {
                rsp.setStatus(status);
                rsp.setContentType("application/json;charset=UTF-8");
                // Answers are not to be cached anywhere between the server and the browser.
                rsp.setHeader("Cache-Control", "no-store");
                rsp.getWriter().print(text);
            }
        };
    }

    /** Creates the model client for a request. A seam so tests can supply one that does not dial out. */
    interface ClientFactory {
        Llm.Client create(Provider provider, String baseUrl, String model, String apiKey);
    }
}
