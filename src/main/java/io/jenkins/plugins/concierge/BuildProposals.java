package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.model.Action;
import hudson.model.Cause;
import hudson.model.CauseAction;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.ParameterDefinition;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.ParametersDefinitionProperty;
import hudson.model.PasswordParameterDefinition;
import hudson.model.Queue;
import hudson.model.Run;
import hudson.model.SimpleParameterDefinition;
import hudson.model.User;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jenkins.model.Jenkins;
import jenkins.model.ParameterizedJobMixIn;

import org.springframework.security.access.AccessDeniedException;

/**
 * Builds the assistant has proposed for a user to confirm, per session. The model never gets to build on
 * its own: a proposal is returned to the page, and only a later request from the same user confirms it.
 * These can also be rebuilds.
 */
final class BuildProposals implements Serializable {

    /**
     * Serializable because the store is kept as an HTTP session attribute.
     */
    private static final long serialVersionUID = 1L;

    /** How long a proposal stays valid before it is thrown away. */
    static final long TTL_MILLIS = 10 * 60 * 1000L;

    /** Bounds what a session can hold: a model that proposes in a loop must not grow memory. */
    static final int MAX_PENDING = 10;

    /**
     * A proposal is found by its id alone before its user is compared, so ids come from a secure
     * generator.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** What the drawer shows for one proposal, and the JSON it is given. */
    record Proposal(
            String id,
            String userId,
            String job,
            String jobUrl,
            String kind,
            LinkedHashMap<String, String> requested,
            LinkedHashMap<String, String> parameters,
            Integer fromBuild,
            long createdAt)
            implements Serializable {

        /**
         * userId, requested and createdAt stay on the server; only what the drawer shows is sent.
         */
        Map<String, Object> toJson() {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("id", id);
            out.put("job", job);
            out.put("url", jobUrl);
            out.put("kind", kind);
            out.put("fromBuild", fromBuild);
            List<Object> params = new ArrayList<>();
            parameters.forEach((name, value) -> params.add(Map.of("name", name, "value", value)));
            out.put("parameters", params);
            return out;
        }
    }

    /** Why a proposal cannot be made. The message is shown to the user. */
    static final class ProposalException extends Exception {
        private static final long serialVersionUID = 1L;

        ProposalException(String message) {
            super(message);
        }
    }

    private final LinkedHashMap<String, Proposal> pending = new LinkedHashMap<>();

    /** Proposals made since the last {@link #takeMadeNow()} - shown on the answer that made them. */
    private transient List<Proposal> madeNow;

    /**
     * Synchronized because requests of one session can run at the same time. madeNow is transient,
     * so after a session is restored it is null and this returns an empty list.
     */
    synchronized List<Proposal> takeMadeNow() {
        List<Proposal> out = madeNow == null ? List.of() : List.copyOf(madeNow);
        madeNow = null;
        return out;
    }

    /**
     * Proposes running {@code jobName} with {@code requested}, which is keyed by the job's parameter names.
     *
     * @throws ProposalException when the job may not be built, a parameter does not exist, or a required
     *     one has no value
     */
    @NonNull
    synchronized Proposal proposeBuild(
            @NonNull AssistantConfiguration config,
            @NonNull String jobName,
            @NonNull Map<String, Object> requested)
            throws ProposalException {
        // The job and every parameter are checked now, so a bad value is refused when proposed,
        // not first when the user confirms.
        Job<?, ?> job = checkJob(config, jobName);
        LinkedHashMap<String, String> parameters = parameters(job, requested);
        return add(new Proposal(
                newId(),
                currentUserId(),
                job.getFullName(),
                JobRef.url(job),
                "build",
                strings(requested),
                parameters,
                null,
                now()));
    }

    /**
     * Proposes running {@code jobName} again with the parameters of {@code fromBuild} - the last build
     * when it is not positive.
     */
    @NonNull
    synchronized Proposal proposeRebuild(@NonNull AssistantConfiguration config, @NonNull String jobName, int fromBuild)
            throws ProposalException {
        Job<?, ?> job = checkJob(config, jobName);
        // Zero or a negative number selects the last build; a number with no such build fails.
        Run<?, ?> run = fromBuild > 0 ? job.getBuildByNumber(fromBuild) : job.getLastBuild();
        if (run == null) {
            throw new ProposalException("That build does not exist.");
        }
        // Only plain, non-sensitive values of simple, non-secret parameters are repeated.
        Map<String, Object> previous = new LinkedHashMap<>();
        ParametersAction action = run.getAction(ParametersAction.class);
        ParametersDefinitionProperty property = job.getProperty(ParametersDefinitionProperty.class);
        if (action != null && property != null) {
            for (ParameterValue value : action.getParameters()) {
                // Null when the job no longer defines this parameter. Null fails the instanceof
                // check below, so such a value is dropped.
                ParameterDefinition definition = property.getParameterDefinition(value.getName());
                if (value.isSensitive() || value.getValue() == null) {
                    continue;
                }
                if (!(definition instanceof SimpleParameterDefinition) || isSecret(definition)) {
                    // Not repeated; the parameter's default applies instead.
                    continue;
                }
                previous.put(value.getName(), String.valueOf(value.getValue()));
            }
        }
        // Merged over the job's current definitions, so a parameter added since that build takes
        // its default.
        LinkedHashMap<String, String> parameters = parameters(job, previous);
        return add(new Proposal(
                newId(),
                currentUserId(),
                job.getFullName(),
                JobRef.url(job),
                "rebuild",
                strings(previous),
                parameters,
                run.getNumber(),
                now()));
    }

    private Proposal add(Proposal proposal) {
        // Expired proposals go first, then the oldest by insertion order until there is room, so
        // at most MAX_PENDING, 10, remain after the put.
        pending.values().removeIf(p -> now() - p.createdAt() > TTL_MILLIS);
        while (pending.size() >= MAX_PENDING) {
            pending.remove(pending.keySet().iterator().next());
        }
        pending.put(proposal.id(), proposal);
        if (madeNow == null) {
            madeNow = new ArrayList<>();
        }
        madeNow.add(proposal);
        return proposal;
    }

    /**
     * Schedules a proposal. The proposal must be one this user made, in this session, still fresh.
     *
     * <p>The job is resolved again and its permissions checked again: both may have changed after the model
     * asked, and the queue must never be filled on the strength of what was true then
     */
    @NonNull
    synchronized Queue.Item confirm(@NonNull AssistantConfiguration config, @CheckForNull String id)
            throws ProposalException {
        // Removed before any other check, so an id can be confirmed at most once, even when a
        // later check refuses it.
        Proposal proposal = id == null ? null : pending.remove(id);
        if (proposal == null) {
            throw new ProposalException(Messages.Action_unknownProposal());
        }
        // TTL_MILLIS is 600,000 ms: a proposal created at t can be confirmed until t + 600,000,
        // ten minutes later.
        if (now() - proposal.createdAt() > TTL_MILLIS) {
            throw new ProposalException(Messages.Action_expired());
        }
        // Another user's proposal gets the same answer as an id that does not exist.
        if (!proposal.userId().equals(currentUserId())) {
            throw new ProposalException(Messages.Action_unknownProposal());
        }
        // Resolved and checked again from the stored name, and the stored requested values are
        // validated again against the job's current parameters.
        Job<?, ?> job = checkJob(config, proposal.job());
        Map<String, Object> requested = new LinkedHashMap<>(proposal.requested());
        List<ParameterValue> values = parameterValues(job, requested);
        List<Action> actions = new ArrayList<>();
        // Records the confirming user as the cause of the build.
        actions.add(new CauseAction(new Cause.UserIdCause()));
        if (!values.isEmpty()) {
            actions.add(new ParametersAction(values));
        }
        // A quiet period of 0 queues the build to run without waiting.
        Queue.Item item = ParameterizedJobMixIn.scheduleBuild2(job, 0, actions.toArray(new Action[0]));
        if (item == null) {
            // Jenkins declined to queue it.
            throw new ProposalException(Messages.Action_notScheduled());
        }
        return item;
    }

    /** Drops a proposal without carrying it out. */
    synchronized boolean cancel(@CheckForNull String id) {
        if (id == null) {
            return false;
        }
        Proposal proposal = pending.get(id);
        // Only the user who made a proposal can cancel it; anyone else gets false, the same as for
        // an unknown id.
        if (proposal == null || !proposal.userId().equals(currentUserId())) {
            return false;
        }
        pending.remove(id);
        return true;
    }

    /**
     * The job, if the user can build it and the assistant is allowed to build it.
     *
     * @throws ProposalException otherwise
     */
    @NonNull
    static Job<?, ?> checkJob(@NonNull AssistantConfiguration config, @NonNull String name) throws ProposalException {
        // Checked on every call, so switching either setting off also stops proposals that are
        // already pending from being confirmed.
        if (!config.isEnabled() || !config.isAllowActions()) {
            throw new ProposalException(Messages.Action_disabled());
        }
        Job<?, ?> job;
        try {
            // getItemByFullName may throw for an item the user cannot reach, rather than returning
            // null.
            job = Jenkins.get().getItemByFullName(name, Job.class);
        } catch (AccessDeniedException e) {
            // Not visible to this user: answered the same as a job that does not exist.
            job = null;
        }
        if (job == null || !job.hasPermission(Item.READ)) {
            // The same answer for a job that does not exist and one the user cannot see: the model must
            // not be able to tell the two apart.
            throw new ProposalException("There is no job called " + name + " that the user can see.");
        }
        // The allowed set is checked before the Build permission.
        if (!config.getActionJobPatterns().matches(job.getFullName())) {
            throw new ProposalException(Messages.Action_notAllowedJob(job.getFullName()));
        }
        // Checked after the allowed set, so a job outside it is reported as not allowed even to a
        // user who could not build it anyway.
        if (!job.hasPermission(Item.BUILD)) {
            throw new ProposalException(Messages.Action_noBuildPermission(job.getFullName()));
        }
        // Only a ParameterizedJob can be queued by ParameterizedJobMixIn.scheduleBuild2 in
        // confirm.
        if (!job.isBuildable() || !(job instanceof ParameterizedJobMixIn.ParameterizedJob)) {
            throw new ProposalException(Messages.Action_notBuildable(job.getFullName()));
        }
        return job;
    }

    /**
     * Whether a parameter must never be shown in a proposal or put into a request.
     *
     * <p>Detected by type: password parameters, and any parameter type whose class name mentions credentials.
     */
    static boolean isSecret(@NonNull ParameterDefinition definition) {
        // Matched on the class name, case-sensitively: any type whose name contains "Credentials"
        // counts.
        return definition instanceof PasswordParameterDefinition
                || definition.getClass().getName().contains("Credentials");
    }

    /**
     * The values a proposal would run with, for the user to see before confirming. Sensitive values are
     * marked rather than shown.
     */
    @NonNull
    static LinkedHashMap<String, String> parameters(@NonNull Job<?, ?> job, @NonNull Map<String, Object> requested)
            throws ProposalException {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        for (ParameterValue value : parameterValues(job, requested)) {
            // A sensitive value is shown only as a label, never as its value.
            out.put(value.getName(), value.isSensitive() ? "(default, hidden)" : String.valueOf(value.getValue()));
        }
        return out;
    }

    /**
     * The parameter values a build would be given: the definitions of the job, with the model's values
     * merged over the defaults.
     *
     * <p>Every parameter is enumerated, so a parameter that was not asked for requires its default, and the
     * whole set is rejected when any of it is not valid for what the job accepts
     */
    @NonNull
    static List<ParameterValue> parameterValues(@NonNull Job<?, ?> job, @NonNull Map<String, Object> requested)
            throws ProposalException {
        ParametersDefinitionProperty property = job.getProperty(ParametersDefinitionProperty.class);
        List<ParameterDefinition> definitions = property == null ? List.of() : property.getParameterDefinitions();
        // Unknown names are rejected before any value is built, so a single misspelled name
        // refuses the whole request.
        for (String name : requested.keySet()) {
            if (definitions.stream().noneMatch(d -> d.getName().equals(name))) {
                throw new ProposalException(job.getFullName() + " has no parameter called " + name + ".");
            }
        }
        List<ParameterValue> values = new ArrayList<>();
        for (ParameterDefinition definition : definitions) {
            Object wanted = requested.get(definition.getName());
            ParameterValue value;
            // An absent or null value falls back to the default, and a parameter with no default
            // has to be given.
            if (wanted == null) {
                value = definition.getDefaultParameterValue();
                if (value == null) {
                    throw new ProposalException(Messages.Action_needsValue(definition.getName()));
                }
            } else {
                if (isSecret(definition)) {
                    throw new ProposalException(Messages.Action_noSecrets(definition.getName()));
                }
                if (!(definition instanceof SimpleParameterDefinition simple)) {
                    // Only parameters that take a plain string value can be set.
                    throw new ProposalException(Messages.Action_complexParameter(definition.getName()));
                }
                try {
                    // createValue may throw for a value the parameter does not accept, such as a
                    // choice outside its list; that becomes a ProposalException.
                    value = simple.createValue(String.valueOf(wanted));
                } catch (RuntimeException e) {
                    throw new ProposalException(
                            "The value for " + definition.getName() + " is not allowed: " + e.getMessage());
                }
            }
            // Values follow the order of the job's definitions, not the order they were requested
            // in.
            values.add(value);
        }
        return values;
    }

    private static LinkedHashMap<String, String> strings(Map<String, Object> values) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        // A null value stays null, so the parameter falls back to its default again on confirm.
        values.forEach((name, value) -> out.put(name, value == null ? null : String.valueOf(value)));
        return out;
    }

    private static String newId() {
        // 16 random bytes give a 32-character hex id.
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** The current user's id, or {@code anonymous} when nobody is signed in. */
    @NonNull
    static String currentUserId() {
        User user = User.current();
        // Everyone not signed in shares this one id.
        return user == null ? "anonymous" : user.getId();
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
