/*
 * Exposes read-only Jenkins queries and two build-proposal tools to a language model, as
 * JSON-schema tool specs plus a dispatcher. specs() builds the tool list from the configuration
 * switches as they stand when it is called. run() maps a call name to a handler and turns every
 * ToolException, AccessDeniedException, IOException or RuntimeException into an error map; it then
 * redacts, serialises and caps the result. Handlers share the job, run, string and integer
 * helpers, which resolve names with a READ check and read loosely typed arguments. The proposals
 * store may be null, and then the proposal tools are neither offered nor run.
 */
package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.PluginWrapper;
import hudson.console.ConsoleNote;
import hudson.model.Action;
import hudson.model.Cause;
import hudson.model.CauseAction;
import hudson.model.Computer;
import hudson.model.HealthReport;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.Label;
import hudson.model.Node;
import hudson.model.ParameterDefinition;
import hudson.model.ParameterValue;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.Queue;
import hudson.model.Run;
import hudson.model.SimpleParameterDefinition;
import hudson.model.User;
import hudson.scm.ChangeLogSet;
import hudson.triggers.Trigger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jenkins.model.Jenkins;
import jenkins.model.ParameterizedJobMixIn;
import jenkins.triggers.SCMTriggerItem;

import org.springframework.security.access.AccessDeniedException;

/**
 * The tools the model may call, the rules that back them up, and the JSON it gets back.
 *
 * <p>Every read checks {@code hasPermission}, so the assistant only sees what the person
 * may see. Switches the administrator has turned off are checked again at the point of use,
 * not only when the schema offered to the model is built.
 */
final class AssistantTools {

    /** Lists are capped so one question cannot dump the whole instance. */
    static final int LIST_LIMIT = 50;

    /** Results are capped on the way out. */
    static final int RESULT_CHAR_LIMIT = 12_000;

    /** Matches shown from a log search. Counted separately, so the model knows there are more. */
    static final int SEARCH_MATCH_LIMIT = 40;

    /**
     * Read twice: when specs() shapes the tool list, and again inside handlers at call time, so a
     * switch changed between the two still takes effect.
     */
    private final AssistantConfiguration config;
    /**
     * Applied in run() to every result, error maps included, before serialisation.
     */
    private final Redactor redactor;

    /**
     * Null when the two-argument constructor is used; actionsOffered() is then false, and
     * propose() refuses any call.
     */
    @CheckForNull
    private final BuildProposals proposals;

    /**
     * Same as passing a null proposals store, so propose_build and propose_rebuild are never
     * listed.
     */
    AssistantTools(@NonNull AssistantConfiguration config, @NonNull Redactor redactor) {
        this(config, redactor, null);
    }

    AssistantTools(
            @NonNull AssistantConfiguration config,
            @NonNull Redactor redactor,
            @CheckForNull BuildProposals proposals) {
        this.config = config;
        this.redactor = redactor;
        this.proposals = proposals;
    }

    /**
     * Requires both a store and the administrator's switch; propose() repeats these two checks at
     * call time instead of relying on this result.
     */
    boolean actionsOffered() {
        return proposals != null && config.isAllowActions();
    }

    /**
     * The schemas offered to the model, shaped by the administrator's choices. Sharing a
     * category off removes those tools from the list rather than leaving them to fail.
     */
    @NonNull
    List<Llm.ToolSpec> specs() {
        // The list keeps insertion order. Eight tools are always present; log sharing adds two,
        // configuration sharing one, and actions two, so at most thirteen are offered.
        List<Llm.ToolSpec> specs = new ArrayList<>();
        // An empty property map and no required names give the schema
        // {"type":"object","properties":{}}.
        specs.add(spec("whoami", "Who is asking, and what they are allowed to do on this Jenkins. "
                        + "Call this before suggesting actions.",
                Map.of()));
        specs.add(spec("overview", "A summary of the instance as the user sees it: job counts by status, "
                        + "what is building, queue length, agents.",
                Map.of()));
        // Nothing is required. The limit text quotes LIST_LIMIT, so it matches the clamp listJobs
        // applies.
        specs.add(spec("list_jobs", "Jobs the user can see, newest build first. Optionally filter by "
                        + "part of the name and by status.",
                Map.of(
                        "query", prop("string", "Part of the job's full name, case-insensitive."),
                        "status", enumProp("Only jobs with this status.",
                                List.of("failure", "unstable", "success", "aborted", "notbuilt", "disabled")),
                        "limit", prop("integer", "At most this many jobs, up to " + LIST_LIMIT + "."))));
        // The trailing "job" is the varargs list of required property names that spec() puts into
        // "required".
        specs.add(spec("get_job", "Details of one job: description, status, health, parameters and recent builds.",
                Map.of("job", prop("string", "The job's full name, for example team/api-build.")),
                "job"));
        // Changes are only mentioned when SCM sharing is on, matching getBuild, which adds
        // "changes" only in that case.
        specs.add(spec("get_build", "Details of one build: result, duration, what started it, test results"
                        + (config.isShareScm() ? " and the changes it included." : "."),
                Map.of(
                        "job", prop("string", "The job's full name."),
                        "number", prop("integer", "The build number. Omit for the last build.")),
                "job"));
        if (config.isShareLogs()) {
            // The maximum quoted here is the value when the specs are built; getBuildLog clamps
            // against the value current at call time.
            specs.add(spec("get_build_log", "The last lines of a build's console log, with secrets removed.",
                    Map.of(
                            "job", prop("string", "The job's full name."),
                            "number", prop("integer", "The build number. Omit for the last build."),
                            "lines", prop("integer", "How many lines from the end, up to " + config.getMaxLogLines() + ".")),
                    "job"));
            // Both job and text are required here; searchBuildLog still enforces the 1 to 200
            // character range on the trimmed text.
            specs.add(spec("search_build_log",
                    "Lines of a build's console log containing some text (not a regular expression), with line numbers.",
                    Map.of(
                            "job", prop("string", "The job's full name."),
                            "number", prop("integer", "The build number. Omit for the last build."),
                            "text", prop("string", "Text to look for, case-insensitive.")),
                    "job", "text"));
        }
        if (config.isShareConfiguration()) {
            specs.add(spec("get_job_configuration", "How a job is set up: type, parameters with defaults, triggers"
                            + (config.isShareScm() ? ", source repository" : "") + ". "
                            + "Needs permission to see the job's configuration.",
                    Map.of("job", prop("string", "The job's full name.")),
                    "job"));
        }
        if (actionsOffered()) {
            // The parameters property allows any names with string values; propose() passes it
            // through only when it arrives as a Map.
            specs.add(spec("propose_build",
                    "Propose starting a build. Nothing runs: the person sees a confirmation card and decides. "
                            + "Only for jobs the administrator allows and the person may build. "
                            + "Omitted parameters use the job's defaults; password parameters cannot be set.",
                    Map.of(
                            "job", prop("string", "The job's full name."),
                            "parameters", Map.of(
                                    "type", "object",
                                    "description", "Parameter values by name, as strings.",
                                    "additionalProperties", Map.of("type", "string"))),
                    "job"));
            specs.add(spec("propose_rebuild", "Propose running a build again with the same parameters "
                            + "(sensitive values revert to defaults). Nothing runs until the person confirms.",
                    Map.of(
                            "job", prop("string", "The job's full name."),
                            "number", prop("integer", "The build to repeat. Omit for the last build.")),
                    "job"));
        }
        specs.add(spec("get_queue", "Builds waiting to start, and why they are waiting.", Map.of()));
        specs.add(spec("list_agents", "Agents, whether they are online, their executors and labels.", Map.of()));
        // Listed whatever the caller's permissions; plugins() checks SYSTEM_READ and answers with
        // an error message when it is missing.
        specs.add(spec("list_plugins", "Installed plugins with versions and whether an update is available. "
                        + "Needs Overall/SystemRead.",
                Map.of()));
        return specs;
    }

    /**
     * Runs one call and returns what the model should see. Failures become text too, so the
     * model can tell the person why an answer is missing.
     */
    @NonNull
    Llm.ToolResult run(@NonNull Llm.ToolCall call) {
        Object result;
        boolean error = false;
        try {
            Map<String, Object> args = call.arguments();
            // When the argument map carries this key, the call is refused before dispatch,
            // whatever the tool name.
            if (args.containsKey("_invalid_arguments")) {
                throw new ToolException("The arguments were not valid JSON.");
            }
            // Log and configuration tools go through requireShared, so a switch turned off after
            // the specs were sent still blocks them. Proposal tools are dispatched even when not
            // offered, because propose() does its own check.
            result = switch (call.name()) {
                case "whoami" -> whoami();
                case "overview" -> overview();
                case "list_jobs" -> listJobs(args);
                case "get_job" -> getJob(args);
                case "get_build" -> getBuild(args);
                case "get_build_log" -> requireShared(config.isShareLogs(), "logs", () -> getBuildLog(args));
                case "search_build_log" -> requireShared(config.isShareLogs(), "logs", () -> searchBuildLog(args));
                case "get_job_configuration" -> requireShared(
                        config.isShareConfiguration(), "job configuration", () -> getJobConfiguration(args));
                case "get_queue" -> queue();
                case "list_agents" -> agents();
                case "list_plugins" -> plugins();
                case "propose_build" -> propose(args, false);
                case "propose_rebuild" -> propose(args, true);
                default -> throw new ToolException("There is no tool called " + call.name() + ".");
            };
        } catch (ToolException e) {
            // ToolException messages reach the model word for word, so they should hold only what
            // the caller may know.
            result = Map.of("error", e.getMessage());
            error = true;
        } catch (AccessDeniedException e) {
            // A fixed message replaces whatever the exception says.
            result = Map.of("error", "The user is not allowed to see that.");
            error = true;
        } catch (IOException | RuntimeException e) {
            // The model gets the class, not whatever the message holds.
            result = Map.of("error", "The tool failed: " + e.getClass().getSimpleName());
            // Any of the three catches sets the flag, so the returned result marks the call as
            // failed while still carrying readable text.
            error = true;
        }

        // Values are redacted before they reach the model.
        String text = Json.write(redactor.redactValues(result));
        // The cut is made on the serialised text. For example, 15,000 characters become the first
        // 12,000 followed by a newline and "[truncated]".
        if (text.length() > RESULT_CHAR_LIMIT) {
            text = text.substring(0, RESULT_CHAR_LIMIT) + "\n[truncated]";
        }
        // The call id is echoed so the result can be paired with the call that produced it.
        return new Llm.ToolResult(call.id(), call.name(), text, error);
    }

    private Map<String, Object> whoami() {
        Jenkins jenkins = Jenkins.get();
        User user = User.current();
        Map<String, Object> out = new LinkedHashMap<>();
        // User.current() is null for an unauthenticated request, and both fields then read
        // "anonymous".
        out.put("user", user == null ? "anonymous" : user.getId());
        out.put("displayName", user == null ? "anonymous" : user.getDisplayName());
        // Both flags come from permission checks on the Jenkins root for the current
        // authentication.
        out.put("administrator", jenkins.hasPermission(Jenkins.ADMINISTER));
        out.put("canSeePlugins", jenkins.hasPermission(Jenkins.SYSTEM_READ));
        // Reporting the three switches lets the model tell which tools exist and why a field such
        // as "changes" may be absent.
        out.put("logsShared", config.isShareLogs());
        out.put("configurationShared", config.isShareConfiguration());
        out.put("scmShared", config.isShareScm());
        return out;
    }

    private Map<String, Object> overview() {
        // The figures come from InstanceOverview; this method only reshapes them, writing agent
        // and executor figures as strings such as "3 of 5".
        InstanceOverview overview = InstanceOverview.forCurrentUser();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("jobs", overview.getJobCount());
        out.put("byStatus", overview.getStatusCounts());
        out.put("building", names(overview.getBuilding()));
        out.put("failing", names(overview.getFailing()));
        out.put("queued", overview.getQueueLength());
        out.put("agentsOnline", overview.getAgentsOnline() + " of " + overview.getAgentCount());
        out.put("executorsBusy", overview.getBusyExecutors() + " of " + overview.getExecutors());
        out.put("folders", overview.getFolders().stream()
                .map(f -> Map.of("name", f.getName(), "jobs", f.getJobCount()))
                .toList());
        return out;
    }

    private Map<String, Object> listJobs(Map<String, Object> args) {
        // A missing or non-string query becomes "", which matches everything. Lowercasing with
        // Locale.ROOT on both sides makes the match case-insensitive whatever the server locale.
        String query = string(args, "query").toLowerCase(Locale.ROOT);
        String status = string(args, "status");
        // Examples: a missing limit gives 20, 0 gives 1, 500 gives 50, and "abc" falls back to 20.
        int limit = clamp(integer(args, "limit", 20), 1, LIST_LIMIT);

        List<JobRef> refs = new ArrayList<>();
        // Visits jobs at every folder depth. The READ check comes first, so hidden jobs are
        // neither listed nor counted in "total".
        for (Job<?, ?> job : Jenkins.get().getAllItems(Job.class)) {
            if (!job.hasPermission(Item.READ)) {
                continue;
            }
            if (!query.isEmpty() && !job.getFullName().toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            JobRef ref = new JobRef(job);
            // Exact comparison against JobRef.getStatus(); an empty status keeps every job.
            if (!status.isEmpty() && !status.equals(ref.getStatus())) {
                continue;
            }
            refs.add(ref);
        }
        // Most recently built first.
        refs.sort((a, b) -> Long.compare(b.getLastBuildTime(), a.getLastBuildTime()));
        List<Object> jobs = new ArrayList<>();
        // "total" counts every match before the cap. For example, 73 matching jobs with limit 20
        // give total 73 and 20 entries.
        for (JobRef ref : refs.subList(0, Math.min(limit, refs.size()))) {
            Map<String, Object> job = new LinkedHashMap<>();
            job.put("job", ref.getFullName());
            job.put("status", ref.getStatus());
            job.put("building", ref.isBuilding());
            job.put("url", ref.getUrl());
            jobs.add(job);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("total", refs.size());
        out.put("jobs", jobs);
        return out;
    }

    private Map<String, Object> getJob(Map<String, Object> args) throws ToolException {
        // Throws ToolException when the name is missing, unknown or unreadable, so the rest of the
        // method can assume a readable job.
        Job<?, ?> job = job(args);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("job", job.getFullName());
        out.put("displayName", job.getFullDisplayName());
        out.put("url", JobRef.url(job));
        out.put("type", job.getClass().getSimpleName());
        // plain() strips HTML and caps the length; a null description becomes "".
        out.put("description", plain(job.getDescription()));
        out.put("status", JobRef.status(job.getIconColor()));
        out.put("building", job.isBuilding());
        out.put("buildable", job.isBuildable());
        // Whether the current user holds BUILD on this job, not whether the job can run.
        out.put("canBuild", job.hasPermission(Item.BUILD));

        // getBuildHealth may return null, and the "health" key is then left out.
        HealthReport health = job.getBuildHealth();
        if (health != null) {
            out.put("health", health.getScore() + "%: " + health.getDescription());
        }
        // number() returns null when no such build exists, so the key is present with a null
        // value.
        out.put("lastSuccessfulBuild", number(job.getLastSuccessfulBuild()));
        out.put("lastFailedBuild", number(job.getLastFailedBuild()));

        List<Object> parameters = new ArrayList<>();
        ParametersDefinitionProperty property = job.getProperty(ParametersDefinitionProperty.class);
        if (property != null) {
            for (ParameterDefinition definition : property.getParameterDefinitions()) {
                Map<String, Object> parameter = new LinkedHashMap<>();
                parameter.put("name", definition.getName());
                // Only the name, class and description are given here; defaults appear only
                // through getJobConfiguration, which needs EXTENDED_READ.
                parameter.put("type", definition.getClass().getSimpleName());
                parameter.put("description", plain(definition.getDescription()));
                parameters.add(parameter);
            }
        }
        out.put("parameters", parameters);

        List<Object> builds = new ArrayList<>();
        int count = 0;
        for (Run<?, ?> run : job.getBuilds()) {
            // The counter is compared before it is incremented, so the first ten runs in
            // getBuilds() order are added and the eleventh stops the loop.
            if (count++ >= 10) {
                break;
            }
            builds.add(buildSummary(run));
        }
        out.put("recentBuilds", builds);
        return out;
    }

    private Map<String, Object> getBuild(Map<String, Object> args) throws ToolException {
        // run() resolves the job with a READ check and picks the numbered build, or the last one
        // when the number is omitted.
        Run<?, ?> run = run(args);
        Map<String, Object> out = buildSummary(run);
        out.put("job", run.getParent().getFullName());
        // The build URL is the job URL from JobRef.url followed by the build number and a slash.
        out.put("url", JobRef.url(run.getParent()) + run.getNumber() + "/");

        List<String> causes = new ArrayList<>();
        CauseAction causeAction = run.getAction(CauseAction.class);
        if (causeAction != null) {
            for (Cause cause : causeAction.getCauses()) {
                causes.add(cause.getShortDescription());
            }
        }
        out.put("causes", causes);

        // testSummary returns null when no test result action is found, and "tests" is then left
        // out.
        Map<String, Object> tests = testSummary(run);
        if (tests != null) {
            out.put("tests", tests);
        }

        if (config.isShareScm()) {
            List<Object> changes = new ArrayList<>();
            // changeSets() returns an empty list for run types without getChangeSets, which gives
            // an empty "changes" array.
            for (ChangeLogSet<? extends ChangeLogSet.Entry> set : changeSets(run)) {
                for (ChangeLogSet.Entry entry : set) {
                    // The break only leaves the inner loop, but every later set breaks at its
                    // first entry, so the cap of 20 holds across all sets.
                    if (changes.size() >= 20) {
                        break;
                    }
                    Map<String, Object> change = new LinkedHashMap<>();
                    change.put("commit", entry.getCommitId());
                    change.put("author", entry.getAuthor().getDisplayName());
                    // The message as written; the redactor in run() handles secrets in it.
                    change.put("message", entry.getMsg());
                    changes.add(change);
                }
            }
            out.put("changes", changes);
        }
        return out;
    }

    private Map<String, Object> getBuildLog(Map<String, Object> args) throws ToolException, IOException {
        Run<?, ?> run = run(args);
        // A missing count gives 100, which is then clamped. With a maximum of 50, a request for
        // 100 returns 50 lines.
        int lines = clamp(integer(args, "lines", 100), 1, config.getMaxLogLines());
        // Run.getLog(int) returns the last lines of the console log, up to the given count.
        List<String> log = run.getLog(lines);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("job", run.getParent().getFullName());
        out.put("number", run.getNumber());
        out.put("building", run.isBuilding());
        out.put("lines", String.join("\n", log));
        return out;
    }

    private Map<String, Object> searchBuildLog(Map<String, Object> args) throws ToolException, IOException {
        Run<?, ?> run = run(args);
        String text = string(args, "text");
        // The length check applies to the trimmed text; an all-space query counts as empty.
        if (text.isEmpty() || text.length() > 200) {
            throw new ToolException("Give between 1 and 200 characters to search for.");
        }
        String needle = text.toLowerCase(Locale.ROOT);
        List<Object> matches = new ArrayList<>();
        int lineNumber = 0;
        int total = 0;
        // The whole log is streamed one line at a time rather than loaded at once;
        // try-with-resources closes the stream even when reading fails.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                run.getLogInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Line numbers start at 1 and count every line, so they give positions in the full
                // log.
                lineNumber++;
                // Embedded console annotations are stripped, so matching and output see the text
                // as a reader would.
                String plainLine = ConsoleNote.removeNotes(line);
                if (plainLine.toLowerCase(Locale.ROOT).contains(needle)) {
                    total++;
                    // Every match raises total, but only the first 40 are kept, each cut to 400
                    // characters.
                    if (matches.size() < SEARCH_MATCH_LIMIT) {
                        matches.add(Map.of(
                                "line", lineNumber,
                                "text", plainLine.length() > 400 ? plainLine.substring(0, 400) : plainLine));
                    }
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("job", run.getParent().getFullName());
        out.put("number", run.getNumber());
        // The count and the list can differ: 95 matches give "matches": 95 and 40 entries in
        // "shown".
        out.put("matches", total);
        out.put("shown", matches);
        return out;
    }

    private Map<String, Object> getJobConfiguration(Map<String, Object> args) throws ToolException {
        Job<?, ?> job = job(args);
        // job() has already checked READ; configuration details need EXTENDED_READ as well.
        if (!job.hasPermission(Item.EXTENDED_READ)) {
            throw new ToolException("The user is not allowed to see this job's configuration.");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("job", job.getFullName());
        out.put("type", job.getClass().getSimpleName());
        out.put("disabled", !job.isBuildable());

        List<Object> parameters = new ArrayList<>();
        ParametersDefinitionProperty property = job.getProperty(ParametersDefinitionProperty.class);
        if (property != null) {
            for (ParameterDefinition definition : property.getParameterDefinitions()) {
                Map<String, Object> parameter = new LinkedHashMap<>();
                parameter.put("name", definition.getName());
                parameter.put("type", definition.getClass().getSimpleName());
                ParameterValue defaultValue = definition.getDefaultParameterValue();
                // A default is shown only for a simple definition that BuildProposals.isSecret
                // does not flag and whose default value is present and not sensitive; otherwise
                // the "default" key is left out.
                if (definition instanceof SimpleParameterDefinition
                        && !BuildProposals.isSecret(definition)
                        && defaultValue != null
                        && !defaultValue.isSensitive()) {
                    Object value = defaultValue.getValue();
                    // A null value stays null; anything else becomes its string form, so a Boolean
                    // true becomes "true".
                    parameter.put("default", value == null ? null : String.valueOf(value));
                }
                parameters.add(parameter);
            }
        }
        out.put("parameters", parameters);

        // Only parameterized jobs get a "triggers" key; other job types have none.
        if (job instanceof ParameterizedJobMixIn.ParameterizedJob<?, ?> parameterized) {
            List<Object> triggers = new ArrayList<>();
            for (Trigger<?> trigger : parameterized.getTriggers().values()) {
                triggers.add(Map.of(
                        "type", trigger.getDescriptor().getDisplayName(),
                        "spec", String.valueOf(trigger.getSpec())));
            }
            out.put("triggers", triggers);
        }

        // Repositories are listed only when SCM sharing is on and the job implements
        // SCMTriggerItem.
        if (config.isShareScm() && job instanceof SCMTriggerItem scmItem) {
            List<Object> scms = new ArrayList<>();
            scmItem.getSCMs().forEach(scm -> scms.add(Map.of("type", scm.getType(), "key", scm.getKey())));
            out.put("scm", scms);
        }

        // Tells the model what it cannot see.
        out.put("note", "Inline Pipeline scripts and secrets are never shared. "
                + "Parameters, triggers" + (config.isShareScm() ? " and repositories" : "") + " are.");
        return out;
    }

    private Map<String, Object> queue() {
        List<Object> items = new ArrayList<>();
        for (Queue.Item item : Queue.getInstance().getItems()) {
            // Queue entries whose task is not an Item are skipped, as are items the caller cannot
            // read.
            if (!(item.task instanceof Item task) || !task.hasPermission(Item.READ)) {
                continue;
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("job", task.getFullName());
            entry.put("why", item.getWhy());
            // getInQueueSince gives epoch milliseconds.
            entry.put("waitingSinceMillis", item.getInQueueSince());
            items.add(entry);
        }
        return Map.of("items", items);
    }

    private Map<String, Object> agents() {
        List<Object> agents = new ArrayList<>();
        // Each computer gets an entry; "labels" is added only when getNode() returns a node, so a
        // computer without one has no labels key.
        for (Computer computer : Jenkins.get().getComputers()) {
            Map<String, Object> agent = new LinkedHashMap<>();
            agent.put("name", computer.getDisplayName());
            agent.put("online", computer.isOnline());
            agent.put("executors", computer.countExecutors());
            agent.put("busy", computer.countBusy());
            Node node = computer.getNode();
            if (node != null) {
                List<String> labels = new ArrayList<>();
                for (Label label : node.getAssignedLabels()) {
                    labels.add(label.getName());
                }
                agent.put("labels", labels);
            }
            agents.add(agent);
        }
        return Map.of("agents", agents);
    }

    private Map<String, Object> plugins() throws ToolException {
        Jenkins jenkins = Jenkins.get();
        // The SYSTEM_READ check happens here, and a denial becomes a ToolException with its own
        // message.
        if (!jenkins.hasPermission(Jenkins.SYSTEM_READ)) {
            throw new ToolException("The user is not allowed to see installed plugins.");
        }
        List<Object> plugins = new ArrayList<>();
        for (PluginWrapper plugin : jenkins.getPluginManager().getPlugins()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", plugin.getShortName());
            entry.put("version", plugin.getVersion());
            entry.put("active", plugin.isActive());
            entry.put("updateAvailable", plugin.hasUpdate());
            plugins.add(entry);
        }
        return Map.of("plugins", plugins);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> propose(Map<String, Object> args, boolean rebuild) throws ToolException {
        // Read into a local so the null check and the later use refer to the same value.
        BuildProposals store = proposals;
        // Repeats the actionsOffered() conditions at call time, because the model may hold a
        // schema built under an older configuration.
        if (store == null || !config.isAllowActions()) {
            throw new ToolException("An administrator has not allowed the assistant to propose builds.");
        }
        String job = string(args, "job");
        if (job.isEmpty()) {
            throw new ToolException("Say which job, by its full name.");
        }
        BuildProposals.Proposal proposal;
        try {
            if (rebuild) {
                proposal = store.proposeRebuild(
                        config, job, integer(args, "number", -1));
            } else {
                Object parameters = args.get("parameters");
                proposal = store.proposeBuild(
                        config, job, parameters instanceof Map ? (Map<String, Object>) parameters : Map.of());
            }
        } catch (BuildProposals.ProposalException e) {
            // The proposal error message is passed on, so run() shows it to the model as the error
            // text.
            throw new ToolException(e.getMessage());
        }

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("proposed", true);
        out.put("job", proposal.job());

        // Default values are shown only when the caller may see the job's configuration,
        // the same rule getJobConfiguration enforces.
        Job<?, ?> target = Jenkins.get().getItemByFullName(proposal.job(), Job.class);
        // The job is looked up again under the name the proposal settled on, with the same
        // conditions getJobConfiguration checks.
        boolean shareDefaults = config.isShareConfiguration()
                && target != null
                && target.hasPermission(Item.EXTENDED_READ);
        if (shareDefaults) {
            out.put("parameters", proposal.parameters());
        } else {
            // The requested values, and the names of the rest, which keep their defaults.
            out.put("parameters", proposal.requested());
            // Example: a proposal with parameters A, B and C where only A was requested gives
            // parameters {A} and otherParametersAtTheirDefaults [B, C].
            List<String> others = proposal.parameters().keySet().stream()
                    .filter(name -> !proposal.requested().containsKey(name))
                    .toList();
            if (!others.isEmpty()) {
                out.put("otherParametersAtTheirDefaults", others);
            }
        }
        // The note keeps the model from reporting a build as started, since only the person's
        // confirmation runs it.
        out.put("note", "Nothing has run. The person now sees a confirmation card and decides. "
                + "Tell them to check the card; do not say the build started.");
        return out;
    }

    // --- Shared plumbing --------------------------------------------------

    @NonNull
    private static Job<?, ?> job(Map<String, Object> args) throws ToolException {
        // A missing, blank or non-string job argument is rejected before any lookup.
        String name = string(args, "job");
        if (name.isEmpty()) {
            throw new ToolException("Say which job, by its full name.");
        }
        Job<?, ?> job;
        try {
            // An item the caller may not read can answer AccessDeniedException instead of null.
            job = Jenkins.get().getItemByFullName(name, Job.class);
        } catch (AccessDeniedException e) {
            job = null;
        }
        // The READ check still runs when the lookup succeeds.
        if (job == null || !job.hasPermission(Item.READ)) {
            // The same answer for "does not exist" and "you may not see it".
            throw new ToolException("There is no job called " + name + " that the user can see.");
        }
        return job;
    }

    @NonNull
    private static Run<?, ?> run(Map<String, Object> args) throws ToolException {
        Job<?, ?> job = job(args);
        int number = integer(args, "number", -1);
        // A positive number selects that build; zero, a negative number or a missing number
        // selects the last build.
        Run<?, ?> run = number > 0 ? job.getBuildByNumber(number) : job.getLastBuild();
        if (run == null) {
            throw new ToolException(number > 0
                    ? "Build " + number + " of " + job.getFullName() + " does not exist."
                    : "That job has no builds.");
        }
        return run;
    }

    private static Map<String, Object> buildSummary(Run<?, ?> run) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("number", run.getNumber());
        // While running, the result reads "BUILDING"; a finished run with a null result gives the
        // text "null".
        out.put("result", run.isBuilding() ? "BUILDING" : String.valueOf(run.getResult()));
        out.put("startedMillis", run.getStartTimeInMillis());
        // Duration is null while the build runs.
        out.put("duration", run.isBuilding() ? null : run.getDurationString());
        return out;
    }

    /**
     * Test results without a dependency on any particular test plugin. Recognised by
     * class name and read by reflection.
     */
    @CheckForNull
    static Map<String, Object> testSummary(@NonNull Run<?, ?> run) {
        for (Action action : run.getAllActions()) {
            // The whole superclass chain is walked, so subclasses of the named class are
            // recognised without a compile-time dependency on it.
            for (Class<?> c = action.getClass(); c != null; c = c.getSuperclass()) {
                if (c.getName().equals("hudson.tasks.test.AbstractTestResultAction")) {
                    try {
                        Map<String, Object> out = new LinkedHashMap<>();
                        // getMethod finds inherited public methods. Any reflective failure returns
                        // null, the same answer as a run with no tests.
                        out.put("total", c.getMethod("getTotalCount").invoke(action));
                        out.put("failed", c.getMethod("getFailCount").invoke(action));
                        out.put("skipped", c.getMethod("getSkipCount").invoke(action));
                        // Returns after the first matching action; later actions are not examined.
                        return out;
                    } catch (ReflectiveOperationException e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    private static List<ChangeLogSet<? extends ChangeLogSet.Entry>> changeSets(Run<?, ?> run) {
        try {
            // getChangeSets is looked up on the run's actual class, so any run type that declares
            // it works.
            Object sets = run.getClass().getMethod("getChangeSets").invoke(run);
            // A result that is not a List also falls through to the empty list.
            if (sets instanceof List<?> list) {
                return (List<ChangeLogSet<? extends ChangeLogSet.Entry>>) list;
            }
        } catch (ReflectiveOperationException ignored) {
            // No such method: a type with no SCM change log.
        }
        return List.of();
    }

    private static List<String> names(List<JobRef> refs) {
        return refs.stream().map(JobRef::getFullName).toList();
    }

    @CheckForNull
    private static Integer number(@CheckForNull Run<?, ?> run) {
        // Lets callers store null instead of branching on a missing build.
        return run == null ? null : run.getNumber();
    }

    /** Tags stripped, single-spaced and at most 2000 characters: the model does not need HTML. */
    @NonNull
    static String plain(@CheckForNull String html) {
        if (html == null) {
            return "";
        }
        // Tags whose contents are at most 2000 characters become spaces, then whitespace runs
        // collapse. For example, "<p>Builds  the\n<b>API</b></p>" becomes "Builds the API".
        String text = html.replaceAll("(?s)<[^>]{0,2000}>", " ").replaceAll("\\s+", " ").trim();
        // The 2000-character cap applies after stripping and collapsing.
        return text.length() > 2000 ? text.substring(0, 2000) : text;
    }

    @NonNull
    private static String string(Map<String, Object> args, String key) {
        Object value = args.get(key);
        // A value that is not a string gives "", so a job given as the number 42 counts as
        // missing.
        return value instanceof String s ? s.trim() : "";
    }

    private static int integer(Map<String, Object> args, String key, int defaultValue) {
        Object value = args.get(key);
        // Numbers are truncated by intValue(), so 3.9 gives 3.
        if (value instanceof Number n) {
            return n.intValue();
        }
        if (value instanceof String s) {
            try {
                // Surrounding spaces are allowed, so " 12 " gives 12; text that does not parse
                // falls back to the default.
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private static int clamp(int value, int min, int max) {
        // When max is below min, the result is min: clamp(100, 1, 0) gives 1.
        return Math.max(min, Math.min(max, value));
    }

    // --- Schema helpers ---------------------------------------------------

    private static Llm.ToolSpec spec(String name, String description, Map<String, Object> properties,
                                     String... required) {
        // A LinkedHashMap keeps the keys in the order type, properties, required.
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", properties);
        // The "required" key is left out when no names are given.
        if (required.length > 0) {
            schema.put("required", List.of(required));
        }
        return new Llm.ToolSpec(name, description, schema);
    }

    private static Map<String, Object> prop(String type, String description) {
        // The map is built with Map.of, so the result cannot be changed.
        return Map.of("type", type, "description", description);
    }

    private static Map<String, Object> enumProp(String description, List<String> values) {
        return Map.of("type", "string", "description", description, "enum", values);
    }

    /** Stops a handler that depends on a switch the administrator has turned off from running. */
    private static Object requireShared(boolean allowed, String what, ToolBody body)
            throws ToolException, IOException {
        if (!allowed) {
            // Such tools are not offered, but the schema the model holds may be older than the configuration.
            throw new ToolException("An administrator has not allowed sharing " + what + " with the assistant.");
        }
        // The handler runs only after the check passes.
        return body.get();
    }

    /**
     * Like a supplier, but the body may throw the checked ToolException and IOException that the
     * handlers declare.
     */
    private interface ToolBody {
        Object get() throws ToolException, IOException;
    }

    /** A real tool failure; its message is safe to show to the model. */
    static final class ToolException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * run() passes this message to the model word for word.
         */
        ToolException(String message) {
            super(message);
        }
    }
}
