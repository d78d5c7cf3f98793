/*
 * Maps each message key in the package's Messages resource bundle to a pair of static accessors.
 * The plain accessor looks the key up through the shared holder and formats it at once, returning
 * a String in the locale that the holder resolves at call time. The underscore accessor wraps the
 * same key and arguments in a Localizable, so lookup and formatting wait until that object is
 * rendered. No accessor keeps state beyond the one holder, so calls need no order. Each key string
 * must match a property name in the bundle exactly, including case and dots.
 */
package io.jenkins.plugins.concierge;

import org.jvnet.localizer.Localizable;
import org.jvnet.localizer.ResourceBundleHolder;
import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;

/**
 * Localizable messages, looked up by key in the {@code Messages} resource bundle.
 */
@Restricted(NoExternalUse.class)
public class Messages {

    /**
     * Created once when the class is initialised and shared by every accessor below.
     * ResourceBundleHolder.get ties the bundle to this class, so the properties files must sit in
     * the same package path with base name Messages. Translations go in locale-suffixed siblings
     * such as Messages_de.properties.
     */
    private final static ResourceBundleHolder holder = ResourceBundleHolder.get(Messages.class);

    public static String TourStep_sidePanel_title() {
        // Produces finished text at the moment of the call. The locale is taken then, so a string
        // built here for one request should not be cached and reused for a viewer who may read
        // another language.
        return holder.format("TourStep.sidePanel.title");
    }
    public static Localizable _TourStep_sidePanel_title() {
        // Captures only the holder and the key; nothing is looked up yet. The text is produced
        // when the Localizable is turned into a string, so one instance can render in different
        // locales for different viewers.
        return new Localizable(holder, "TourStep.sidePanel.title");
    }

    /**
     * Tour.notFound
     */
    public static String Tour_notFound() {
        // Key literals like this have no compile-time link to the bundle. Renaming a property
        // means changing both this literal and the one in the paired underscore method, or one of
        // the two will look up a key that no longer exists.
        return holder.format("Tour.notFound");
    }
    public static Localizable _Tour_notFound() {
        // Returns a new Localizable on each call, so callers never share an instance. The static
        // holder is the only common object.
        return new Localizable(holder, "Tour.notFound");
    }

    /**
     * ConciergePermissions.Use
     */
    public static String ConciergePermissions_Use() {
        // Keys in the ConciergePermissions group take no argument. If a translator adds a {0}
        // placeholder, it has nothing to fill it and stays in the output as the literal text {0}.
        return holder.format("ConciergePermissions.Use");
    }
    public static Localizable _ConciergePermissions_Use() {
        // The deferred form suits text that is built once but shown to many users, since each
        // rendering resolves the locale again instead of fixing it at construction.
        return new Localizable(holder, "ConciergePermissions.Use");
    }

    /**
     * TourStep keys come in title and text pairs that share a middle segment; back pairs with
     * TourStep_back_text further down. A locale file that lacks one of them falls back to the less
     * specific bundle for that key alone, which can mix languages within one step.
     */
    public static String TourStep_back_title() {
        return holder.format("TourStep.back.title");
    }
    public static Localizable _TourStep_back_title() {
        return new Localizable(holder, "TourStep.back.title");
    }

    /**
     * Step keys follow Step, then a path name, then a step name, then title or text. Every step
     * shown for the newcomer, developer and devops paths has both parts, so adding a step means
     * adding two properties and four accessors.
     */
    public static String Step_newcomer_console_text() {
        return holder.format("Step.newcomer.console.text");
    }
    public static Localizable _Step_newcomer_console_text() {
        return new Localizable(holder, "Step.newcomer.console.text");
    }

    /**
     * Lookup walks the standard ResourceBundle parent chain. For fr_CA it tries Messages_fr_CA,
     * then Messages_fr, then the base Messages file, so a missing regional entry borrows the
     * general French one.
     */
    public static String TourStep_queue_text() {
        return holder.format("TourStep.queue.text");
    }
    public static Localizable _TourStep_queue_text() {
        return new Localizable(holder, "TourStep.queue.text");
    }

    /**
     * Models.noKey takes no argument, so whatever detail the message needs must already be in the
     * bundle text.
     */
    public static String Models_noKey() {
        return holder.format("Models.noKey");
    }
    public static Localizable _Models_noKey() {
        return new Localizable(holder, "Models.noKey");
    }

    /**
     * Tour.startHere.text
     */
    public static String Tour_startHere_text() {
        // The order of accessors in this class has no effect on lookup: startHere text comes
        // before its title here, and each method resolves only its own key.
        return holder.format("Tour.startHere.text");
    }
    public static Localizable _Tour_startHere_text() {
        return new Localizable(holder, "Tour.startHere.text");
    }

    public static String Tour_job_title() {
        // Tour.job.title takes no argument while Tour_job_text takes one. Giving the title a
        // placeholder would print {0} literally, because no value is ever passed for it.
        return holder.format("Tour.job.title");
    }
    public static Localizable _Tour_job_title() {
        return new Localizable(holder, "Tour.job.title");
    }

    public static String TourStep_sidePanel_text() {
        return holder.format("TourStep.sidePanel.text");
    }
    public static Localizable _TourStep_sidePanel_text() {
        return new Localizable(holder, "TourStep.sidePanel.text");
    }

    /**
     * Action.unknownProposal
     */
    public static String Action_unknownProposal() {
        // Action.unknownProposal is a fixed message with no placeholder, so every call in a given
        // locale returns the same text.
        return holder.format("Action.unknownProposal");
    }
    public static Localizable _Action_unknownProposal() {
        return new Localizable(holder, "Action.unknownProposal");
    }

    /**
     * Assistant.baseUrlRequired
     */
    public static String Assistant_baseUrlRequired() {
        // Assistant.baseUrlRequired is one of several base URL messages (required, scheme,
        // invalid, plain HTTP), each a separate key with no arguments. Callers pick which one to
        // show.
        return holder.format("Assistant.baseUrlRequired");
    }

    /**
     * @see #Assistant_baseUrlRequired()
     */
    public static Localizable _Assistant_baseUrlRequired() {
        // Carries the same key as the accessor above, deferred until rendering.
        return new Localizable(holder, "Assistant.baseUrlRequired");
    }

    public static String Path_newcomer_title() {
        return holder.format("Path.newcomer.title");
    }
    public static Localizable _Path_newcomer_title() {
        return new Localizable(holder, "Path.newcomer.title");
    }

    public static String Step_developer_find_title() {
        return holder.format("Step.developer.find.title");
    }
    public static Localizable _Step_developer_find_title() {
        return new Localizable(holder, "Step.developer.find.title");
    }

    /**
     * Overview.status.notbuilt
     */
    public static String Overview_status_notbuilt() {
        // The Overview status keys form a set of six: not built, unstable, disabled, failure,
        // success and aborted. None takes an argument, so a status label cannot carry a count or a
        // name.
        return holder.format("Overview.status.notbuilt");
    }
    public static Localizable _Overview_status_notbuilt() {
        // The key is notbuilt in lower case while the accessor name also keeps it joined. A
        // property written as notBuilt in the bundle would not match this literal.
        return new Localizable(holder, "Overview.status.notbuilt");
    }

    public static String Path_devops_title() {
        // Path keys come as a title and an intro for each of newcomer, devops and developer, six
        // keys in total. None takes an argument.
        return holder.format("Path.devops.title");
    }
    public static Localizable _Path_devops_title() {
        return new Localizable(holder, "Path.devops.title");
    }

    public static String TourStep_executors_text() {
        // Executors text is a fixed lookup; the key has no placeholder, so the number of executors
        // cannot appear in this message.
        return holder.format("TourStep.executors.text");
    }
    public static Localizable _TourStep_executors_text() {
        return new Localizable(holder, "TourStep.executors.text");
    }

    public static String TourStep_console_text() {
        return holder.format("TourStep.console.text");
    }
    public static Localizable _TourStep_console_text() {
        return new Localizable(holder, "TourStep.console.text");
    }

    public static String Step_newcomer_build_title() {
        // Newcomer build title and text are separate keys, so a translation can change one without
        // touching the other.
        return holder.format("Step.newcomer.build.title");
    }
    public static Localizable _Step_newcomer_build_title() {
        return new Localizable(holder, "Step.newcomer.build.title");
    }

    public static String Step_newcomer_console_title() {
        return holder.format("Step.newcomer.console.title");
    }
    public static Localizable _Step_newcomer_console_title() {
        return new Localizable(holder, "Step.newcomer.console.title");
    }

    /**
     * Assistant.rateLimited
     */
    public static String Assistant_rateLimited(Object arg0) {
        // The single argument fills {0} in the pattern. If it is a Number, MessageFormat applies
        // the locale's number format: 1500 renders as 1,500 in an English locale and 1.500 in a
        // German one. A String is inserted unchanged.
        return holder.format("Assistant.rateLimited", arg0);
    }
    public static Localizable _Assistant_rateLimited(Object arg0) {
        // The argument is not formatted here. Formatting happens when the Localizable is rendered,
        // using the locale of that moment.
        return new Localizable(holder, "Assistant.rateLimited", arg0);
    }

    public static String Overview_status_unstable() {
        return holder.format("Overview.status.unstable");
    }
    public static Localizable _Overview_status_unstable() {
        return new Localizable(holder, "Overview.status.unstable");
    }

    /**
     * Overview.status.disabled
     */
    public static String Overview_status_disabled() {
        return holder.format("Overview.status.disabled");
    }
    public static Localizable _Overview_status_disabled() {
        return new Localizable(holder, "Overview.status.disabled");
    }

    /**
     * Assistant.emptyQuestion
     */
    public static String Assistant_emptyQuestion() {
        // Assistant.emptyQuestion needs no argument. The message can say the question is empty
        // without echoing any input.
        return holder.format("Assistant.emptyQuestion");
    }
    public static Localizable _Assistant_emptyQuestion() {
        return new Localizable(holder, "Assistant.emptyQuestion");
    }

    public static String Step_developer_parameters_title() {
        return holder.format("Step.developer.parameters.title");
    }
    public static Localizable _Step_developer_parameters_title() {
        return new Localizable(holder, "Step.developer.parameters.title");
    }

    public static String Path_devops_intro() {
        return holder.format("Path.devops.intro");
    }
    public static Localizable _Path_devops_intro() {
        return new Localizable(holder, "Path.devops.intro");
    }

    public static String TourStep_executors_title() {
        return holder.format("TourStep.executors.title");
    }
    public static Localizable _TourStep_executors_title() {
        return new Localizable(holder, "TourStep.executors.title");
    }

    /**
     * Tour.dashboard.text
     */
    public static String Tour_dashboard_text() {
        return holder.format("Tour.dashboard.text");
    }
    public static Localizable _Tour_dashboard_text() {
        return new Localizable(holder, "Tour.dashboard.text");
    }

    public static String TourStep_history_text() {
        return holder.format("TourStep.history.text");
    }
    public static Localizable _TourStep_history_text() {
        return new Localizable(holder, "TourStep.history.text");
    }

    public static String Step_devops_log_title() {
        return holder.format("Step.devops.log.title");
    }
    public static Localizable _Step_devops_log_title() {
        return new Localizable(holder, "Step.devops.log.title");
    }

    /**
     * Models.notListed
     */
    public static String Models_notListed() {
        // Models.notListed takes no argument, so the rejected model name is not part of this text.
        return holder.format("Models.notListed");
    }

    /**
     * @see #Models_notListed()
     */
    public static Localizable _Models_notListed() {
        return new Localizable(holder, "Models.notListed");
    }

    public static String Path_developer_title() {
        return holder.format("Path.developer.title");
    }
    public static Localizable _Path_developer_title() {
        return new Localizable(holder, "Path.developer.title");
    }

    public static String Step_newcomer_folders_text() {
        return holder.format("Step.newcomer.folders.text");
    }
    public static Localizable _Step_newcomer_folders_text() {
        return new Localizable(holder, "Step.newcomer.folders.text");
    }

    /**
     * Assistant.questionTooLong
     */
    public static String Assistant_questionTooLong(Object arg0) {
        // With a limit of 4000 passed as an Integer, {0} renders as 4,000 in an English locale.
        // Passing String.valueOf(4000) instead keeps 4000 with no grouping separator, since
        // strings are inserted unchanged.
        return holder.format("Assistant.questionTooLong", arg0);
    }
    public static Localizable _Assistant_questionTooLong(Object arg0) {
        // Deferred form of the same message. The number format is chosen by the locale at render
        // time, not at construction.
        return new Localizable(holder, "Assistant.questionTooLong", arg0);
    }

    public static String Step_newcomer_agents_title() {
        return holder.format("Step.newcomer.agents.title");
    }
    public static Localizable _Step_newcomer_agents_title() {
        return new Localizable(holder, "Step.newcomer.agents.title");
    }

    public static String Step_developer_parameters_text() {
        return holder.format("Step.developer.parameters.text");
    }
    public static Localizable _Step_developer_parameters_text() {
        return new Localizable(holder, "Step.developer.parameters.text");
    }

    public static String TourStep_search_title() {
        return holder.format("TourStep.search.title");
    }
    public static Localizable _TourStep_search_title() {
        return new Localizable(holder, "TourStep.search.title");
    }

    /**
     * Fixed text with no arguments, resolved afresh in the caller's locale on each call.
     */
    public static String Assistant_notConfigured() {
        return holder.format("Assistant.notConfigured");
    }
    public static Localizable _Assistant_notConfigured() {
        return new Localizable(holder, "Assistant.notConfigured");
    }

    /**
     * UserKeyProperty.DisplayName
     */
    public static String UserKeyProperty_DisplayName() {
        return holder.format("UserKeyProperty.DisplayName");
    }
    public static Localizable _UserKeyProperty_DisplayName() {
        // A deferred display name is resolved each time it is shown, so the name follows each
        // viewer's language.
        return new Localizable(holder, "UserKeyProperty.DisplayName");
    }

    /**
     * Step.developer.failure.text
     */
    public static String Step_developer_failure_text() {
        return holder.format("Step.developer.failure.text");
    }
    public static Localizable _Step_developer_failure_text() {
        return new Localizable(holder, "Step.developer.failure.text");
    }

    public static String TourStep_build_text() {
        return holder.format("TourStep.build.text");
    }
    public static Localizable _TourStep_build_text() {
        return new Localizable(holder, "TourStep.build.text");
    }

    public static String TourStep_jobTitle_text() {
        return holder.format("TourStep.jobTitle.text");
    }
    public static Localizable _TourStep_jobTitle_text() {
        return new Localizable(holder, "TourStep.jobTitle.text");
    }

    /**
     * Action.noSecrets
     */
    public static String Action_noSecrets(Object arg0) {
        // MessageFormat renders a null argument as the word null. A caller that wants nothing
        // shown should pass an empty string rather than null.
        return holder.format("Action.noSecrets", arg0);
    }

    /**
     * @see #Action_noSecrets(Object)
     */
    public static Localizable _Action_noSecrets(Object arg0) {
        return new Localizable(holder, "Action.noSecrets", arg0);
    }

    /**
     * Assistant.deepSeekNotAllowed
     */
    public static String Assistant_deepSeekNotAllowed() {
        // Assistant.deepSeekNotAllowed is a plain lookup with no argument, like the other
        // Assistant refusal messages without parameters.
        return holder.format("Assistant.deepSeekNotAllowed");
    }
    public static Localizable _Assistant_deepSeekNotAllowed() {
        return new Localizable(holder, "Assistant.deepSeekNotAllowed");
    }

    public static String Progress_signIn() {
        // Progress.signIn takes no argument, so the text cannot name the page or user involved.
        return holder.format("Progress.signIn");
    }
    public static Localizable _Progress_signIn() {
        return new Localizable(holder, "Progress.signIn");
    }

    /**
     * Overview.status.failure
     */
    public static String Overview_status_failure() {
        return holder.format("Overview.status.failure");
    }
    public static Localizable _Overview_status_failure() {
        return new Localizable(holder, "Overview.status.failure");
    }

    public static String TourStep_jobList_title() {
        return holder.format("TourStep.jobList.title");
    }
    public static Localizable _TourStep_jobList_title() {
        return new Localizable(holder, "TourStep.jobList.title");
    }

    public static String TourStep_jobTasks_title() {
        return holder.format("TourStep.jobTasks.title");
    }
    public static Localizable _TourStep_jobTasks_title() {
        return new Localizable(holder, "TourStep.jobTasks.title");
    }

    /**
     * Assistant.connectionOk
     */
    public static String Assistant_connectionOk(Object arg0) {
        // The one argument fills {0}. Any object may be passed; one that is neither a Number nor a
        // Date is rendered through its toString.
        return holder.format("Assistant.connectionOk", arg0);
    }
    public static Localizable _Assistant_connectionOk(Object arg0) {
        return new Localizable(holder, "Assistant.connectionOk", arg0);
    }

    /**
     * Action.expired
     */
    public static String Action_expired() {
        return holder.format("Action.expired");
    }

    /**
     * @see #Action_expired()
     */
    public static Localizable _Action_expired() {
        return new Localizable(holder, "Action.expired");
    }

    public static String Step_devops_queue_title() {
        return holder.format("Step.devops.queue.title");
    }
    public static Localizable _Step_devops_queue_title() {
        return new Localizable(holder, "Step.devops.queue.title");
    }

    /**
     * ConciergePermissions.ManageTours
     */
    public static String ConciergePermissions_ManageTours() {
        return holder.format("ConciergePermissions.ManageTours");
    }
    public static Localizable _ConciergePermissions_ManageTours() {
        return new Localizable(holder, "ConciergePermissions.ManageTours");
    }

    /**
     * Step.newcomer.job.title
     */
    public static String Step_newcomer_job_title() {
        return holder.format("Step.newcomer.job.title");
    }
    public static Localizable _Step_newcomer_job_title() {
        return new Localizable(holder, "Step.newcomer.job.title");
    }

    public static String Step_devops_agents_title() {
        return holder.format("Step.devops.agents.title");
    }
    public static Localizable _Step_devops_agents_title() {
        return new Localizable(holder, "Step.devops.agents.title");
    }

    /**
     * ConciergePermissions.Group
     */
    public static String ConciergePermissions_Group() {
        return holder.format("ConciergePermissions.Group");
    }
    public static Localizable _ConciergePermissions_Group() {
        return new Localizable(holder, "ConciergePermissions.Group");
    }

    /**
     * TourStep.pinned.defaultNote
     */
    public static String TourStep_pinned_defaultNote() {
        // TourStep.pinned.defaultNote stands alone, with no matching title or text key, unlike the
        // other TourStep entries.
        return holder.format("TourStep.pinned.defaultNote");
    }
    /** @see #TourStep_pinned_defaultNote() */
    public static Localizable _TourStep_pinned_defaultNote() {
        return new Localizable(holder, "TourStep.pinned.defaultNote");
    }

    /**
     * Progress.unknownStep
     */
    public static String Progress_unknownStep() {
        // Progress.unknownStep carries no placeholder, so the unknown step's identifier is not
        // echoed back in the message.
        return holder.format("Progress.unknownStep");
    }
    public static Localizable _Progress_unknownStep() {
        return new Localizable(holder, "Progress.unknownStep");
    }

    /**
     * Step.newcomer.pipeline.title
     */
    public static String Step_newcomer_pipeline_title() {
        return holder.format("Step.newcomer.pipeline.title");
    }
    public static Localizable _Step_newcomer_pipeline_title() {
        return new Localizable(holder, "Step.newcomer.pipeline.title");
    }

    public static String Step_newcomer_job_text() {
        return holder.format("Step.newcomer.job.text");
    }
    public static Localizable _Step_newcomer_job_text() {
        return new Localizable(holder, "Step.newcomer.job.text");
    }

    /**
     * Path.newcomer.intro
     */
    public static String Path_newcomer_intro() {
        return holder.format("Path.newcomer.intro");
    }
    public static Localizable _Path_newcomer_intro() {
        return new Localizable(holder, "Path.newcomer.intro");
    }

    /**
     * Assistant.modelRequired
     */
    public static String Assistant_modelRequired() {
        return holder.format("Assistant.modelRequired");
    }
    public static Localizable _Assistant_modelRequired() {
        return new Localizable(holder, "Assistant.modelRequired");
    }

    /**
     * Overview.status.success
     */
    public static String Overview_status_success() {
        return holder.format("Overview.status.success");
    }
    public static Localizable _Overview_status_success() {
        return new Localizable(holder, "Overview.status.success");
    }

    /**
     * Models.failed
     */
    public static String Models_failed(Object arg0, Object arg1) {
        // The two arguments map by position: arg0 fills {0} and arg1 fills {1}. A translation may
        // put {1} before {0} without any change here. For arguments A and B, a pattern written as
        // {1}: {0} yields B: A.
        return holder.format("Models.failed", arg0, arg1);
    }
    public static Localizable _Models_failed(Object arg0, Object arg1) {
        // Both arguments are formatted at render time, in the order their placeholders appear in
        // the resolved pattern.
        return new Localizable(holder, "Models.failed", arg0, arg1);
    }

    /**
     * Action.complexParameter
     */
    public static String Action_complexParameter(Object arg0) {
        // A single placeholder message. An extra argument would be ignored by MessageFormat, and a
        // missing one would leave {0} in the text.
        return holder.format("Action.complexParameter", arg0);
    }
    public static Localizable _Action_complexParameter(Object arg0) {
        return new Localizable(holder, "Action.complexParameter", arg0);
    }

    public static String TourStep_jobTitle_title() {
        return holder.format("TourStep.jobTitle.title");
    }
    public static Localizable _TourStep_jobTitle_title() {
        return new Localizable(holder, "TourStep.jobTitle.title");
    }

    /**
     * Step.devops.security.title
     */
    public static String Step_devops_security_title() {
        return holder.format("Step.devops.security.title");
    }
    public static Localizable _Step_devops_security_title() {
        return new Localizable(holder, "Step.devops.security.title");
    }

    /**
     * Step.newcomer.folders.title
     */
    public static String Step_newcomer_folders_title() {
        return holder.format("Step.newcomer.folders.title");
    }
    public static Localizable _Step_newcomer_folders_title() {
        return new Localizable(holder, "Step.newcomer.folders.title");
    }

    public static String TourStep_queue_title() {
        return holder.format("TourStep.queue.title");
    }
    public static Localizable _TourStep_queue_title() {
        return new Localizable(holder, "TourStep.queue.title");
    }

    public static String Step_devops_plugins_text() {
        return holder.format("Step.devops.plugins.text");
    }
    public static Localizable _Step_devops_plugins_text() {
        return new Localizable(holder, "Step.devops.plugins.text");
    }

    public static String Step_developer_rerun_text() {
        return holder.format("Step.developer.rerun.text");
    }
    public static Localizable _Step_developer_rerun_text() {
        return new Localizable(holder, "Step.developer.rerun.text");
    }

    /**
     * Step.developer.changes.text
     */
    public static String Step_developer_changes_text() {
        return holder.format("Step.developer.changes.text");
    }
    public static Localizable _Step_developer_changes_text() {
        return new Localizable(holder, "Step.developer.changes.text");
    }

    public static String TourStep_jobList_text() {
        return holder.format("TourStep.jobList.text");
    }
    public static Localizable _TourStep_jobList_text() {
        return new Localizable(holder, "TourStep.jobList.text");
    }

    /**
     * Action.notScheduled
     */
    public static String Action_notScheduled() {
        return holder.format("Action.notScheduled");
    }
    public static Localizable _Action_notScheduled() {
        return new Localizable(holder, "Action.notScheduled");
    }

    /**
     * Tour.startHere.title
     */
    public static String Tour_startHere_title() {
        return holder.format("Tour.startHere.title");
    }
    public static Localizable _Tour_startHere_title() {
        return new Localizable(holder, "Tour.startHere.title");
    }

    /**
     * Action.notAllowedJob
     */
    public static String Action_notAllowedJob(Object arg0) {
        // Same single-argument rule as the other Action messages that take a value: the argument
        // goes into {0} and is formatted for the locale at call time.
        return holder.format("Action.notAllowedJob", arg0);
    }
    public static Localizable _Action_notAllowedJob(Object arg0) {
        return new Localizable(holder, "Action.notAllowedJob", arg0);
    }

    public static String ConciergeAction_DisplayName() {
        return holder.format("ConciergeAction.DisplayName");
    }
    public static Localizable _ConciergeAction_DisplayName() {
        return new Localizable(holder, "ConciergeAction.DisplayName");
    }

    public static String TourStep_back_text() {
        return holder.format("TourStep.back.text");
    }
    public static Localizable _TourStep_back_text() {
        return new Localizable(holder, "TourStep.back.text");
    }

    /**
     * Assistant.keyRequired is a fixed message and differs from Assistant.keyNotFound further
     * down; the two keys must stay distinct in every locale file.
     */
    public static String Assistant_keyRequired() {
        return holder.format("Assistant.keyRequired");
    }
    public static Localizable _Assistant_keyRequired() {
        return new Localizable(holder, "Assistant.keyRequired");
    }

    /**
     * Overview.status.aborted
     */
    public static String Overview_status_aborted() {
        return holder.format("Overview.status.aborted");
    }
    public static Localizable _Overview_status_aborted() {
        return new Localizable(holder, "Overview.status.aborted");
    }

    /**
     * Step.devops.plugins.title
     */
    public static String Step_devops_plugins_title() {
        return holder.format("Step.devops.plugins.title");
    }
    public static Localizable _Step_devops_plugins_title() {
        return new Localizable(holder, "Step.devops.plugins.title");
    }

    /**
     * ConciergePermissions.Assistant
     */
    public static String ConciergePermissions_Assistant() {
        return holder.format("ConciergePermissions.Assistant");
    }
    public static Localizable _ConciergePermissions_Assistant() {
        return new Localizable(holder, "ConciergePermissions.Assistant");
    }

    /**
     * Assistant.baseUrlScheme
     */
    public static String Assistant_baseUrlScheme() {
        // Fixed text for a base URL whose scheme is rejected. The URL itself is not passed in, so
        // the message cannot quote it.
        return holder.format("Assistant.baseUrlScheme");
    }
    public static Localizable _Assistant_baseUrlScheme() {
        return new Localizable(holder, "Assistant.baseUrlScheme");
    }

    /**
     * Step.developer.failure.title
     */
    public static String Step_developer_failure_title() {
        return holder.format("Step.developer.failure.title");
    }
    public static Localizable _Step_developer_failure_title() {
        return new Localizable(holder, "Step.developer.failure.title");
    }

    public static String Step_devops_agents_text() {
        return holder.format("Step.devops.agents.text");
    }
    public static Localizable _Step_devops_agents_text() {
        return new Localizable(holder, "Step.devops.agents.text");
    }

    /**
     * TourStep.build.title
     */
    public static String TourStep_build_title() {
        return holder.format("TourStep.build.title");
    }
    public static Localizable _TourStep_build_title() {
        return new Localizable(holder, "TourStep.build.title");
    }

    public static String TourStep_search_text() {
        return holder.format("TourStep.search.text");
    }
    public static Localizable _TourStep_search_text() {
        return new Localizable(holder, "TourStep.search.text");
    }

    /**
     * Assistant.noAnswer
     */
    public static String Assistant_noAnswer() {
        // Assistant.noAnswer takes no argument and gives the same text for every empty reply in a
        // locale.
        return holder.format("Assistant.noAnswer");
    }
    public static Localizable _Assistant_noAnswer() {
        return new Localizable(holder, "Assistant.noAnswer");
    }

    public static String Models_priceUnknown() {
        // Models.priceUnknown is a plain lookup; no price value is passed to it.
        return holder.format("Models.priceUnknown");
    }
    public static Localizable _Models_priceUnknown() {
        return new Localizable(holder, "Models.priceUnknown");
    }

    /**
     * Usage.badBudget
     */
    public static String Usage_badBudget() {
        // Usage.badBudget has no placeholder, so the rejected budget value does not appear in the
        // message.
        return holder.format("Usage.badBudget");
    }
    public static Localizable _Usage_badBudget() {
        return new Localizable(holder, "Usage.badBudget");
    }

    public static String Step_newcomer_agents_text() {
        return holder.format("Step.newcomer.agents.text");
    }
    public static Localizable _Step_newcomer_agents_text() {
        return new Localizable(holder, "Step.newcomer.agents.text");
    }

    /**
     * Action.needsValue
     */
    public static String Action_needsValue(Object arg0) {
        // Exactly one value is expected. Calling holder.format with fewer arguments than
        // placeholders leaves the extra ones, such as {1}, as literal text, while surplus
        // arguments are silently dropped.
        return holder.format("Action.needsValue", arg0);
    }

    /**
     * @see #Action_needsValue(Object)
     */
    public static Localizable _Action_needsValue(Object arg0) {
        return new Localizable(holder, "Action.needsValue", arg0);
    }

    /**
     * TourStep.console.title
     */
    public static String TourStep_console_title() {
        return holder.format("TourStep.console.title");
    }
    public static Localizable _TourStep_console_title() {
        return new Localizable(holder, "TourStep.console.title");
    }

    /**
     * Assistant.baseUrlInvalid
     */
    public static String Assistant_baseUrlInvalid() {
        // The three base URL messages, for scheme, invalid and plain HTTP, are separate keys so
        // that each failure can carry its own wording.
        return holder.format("Assistant.baseUrlInvalid");
    }
    public static Localizable _Assistant_baseUrlInvalid() {
        return new Localizable(holder, "Assistant.baseUrlInvalid");
    }

    public static String TourStep_jobTasks_text() {
        return holder.format("TourStep.jobTasks.text");
    }
    public static Localizable _TourStep_jobTasks_text() {
        return new Localizable(holder, "TourStep.jobTasks.text");
    }

    /**
     * Step.developer.find.text
     */
    public static String Step_developer_find_text() {
        return holder.format("Step.developer.find.text");
    }
    public static Localizable _Step_developer_find_text() {
        return new Localizable(holder, "Step.developer.find.text");
    }

    /**
     * Step.newcomer.build.text
     */
    public static String Step_newcomer_build_text() {
        return holder.format("Step.newcomer.build.text");
    }
    public static Localizable _Step_newcomer_build_text() {
        return new Localizable(holder, "Step.newcomer.build.text");
    }

    public static String TourStep_history_title() {
        return holder.format("TourStep.history.title");
    }
    public static Localizable _TourStep_history_title() {
        return new Localizable(holder, "TourStep.history.title");
    }

    /**
     * Usage.budgetReached
     */
    public static String Usage_budgetReached(Object arg0) {
        // A Double such as 12.5 prints as 12.5 in English and 12,5 in German. The default number
        // format keeps at most three fraction digits, so 0.12345 shows as 0.123 unless the pattern
        // names its own format, such as {0,number,#.##}.
        return holder.format("Usage.budgetReached", arg0);
    }
    public static Localizable _Usage_budgetReached(Object arg0) {
        return new Localizable(holder, "Usage.budgetReached", arg0);
    }

    /**
     * Assistant.keyNotFound
     */
    public static String Assistant_keyNotFound() {
        return holder.format("Assistant.keyNotFound");
    }
    public static Localizable _Assistant_keyNotFound() {
        return new Localizable(holder, "Assistant.keyNotFound");
    }

    public static String Assistant_unknownProvider() {
        return holder.format("Assistant.unknownProvider");
    }
    public static Localizable _Assistant_unknownProvider() {
        return new Localizable(holder, "Assistant.unknownProvider");
    }

    public static String Path_developer_intro() {
        return holder.format("Path.developer.intro");
    }
    public static Localizable _Path_developer_intro() {
        return new Localizable(holder, "Path.developer.intro");
    }

    /**
     * Models.noBaseUrl
     */
    public static String Models_noBaseUrl() {
        return holder.format("Models.noBaseUrl");
    }
    public static Localizable _Models_noBaseUrl() {
        return new Localizable(holder, "Models.noBaseUrl");
    }

    /**
     * Tour.job.text
     */
    public static String Tour_job_text(Object arg0) {
        // The only Tour message with an argument: the value fills {0}. The paired Tour_job_title
        // takes none.
        return holder.format("Tour.job.text", arg0);
    }
    public static Localizable _Tour_job_text(Object arg0) {
        return new Localizable(holder, "Tour.job.text", arg0);
    }

    /**
     * Step.newcomer.pipeline.text
     */
    public static String Step_newcomer_pipeline_text() {
        return holder.format("Step.newcomer.pipeline.text");
    }
    public static Localizable _Step_newcomer_pipeline_text() {
        return new Localizable(holder, "Step.newcomer.pipeline.text");
    }

    /**
     * UsagePage.DisplayName
     */
    public static String UsagePage_DisplayName() {
        // Display name for the usage page, resolved in the locale of each call.
        return holder.format("UsagePage.DisplayName");
    }
    public static Localizable _UsagePage_DisplayName() {
        return new Localizable(holder, "UsagePage.DisplayName");
    }

    /**
     * Step.developer.changes.title
     */
    public static String Step_developer_changes_title() {
        return holder.format("Step.developer.changes.title");
    }
    public static Localizable _Step_developer_changes_title() {
        return new Localizable(holder, "Step.developer.changes.title");
    }

    /**
     * Step.devops.log.text
     */
    public static String Step_devops_log_text() {
        return holder.format("Step.devops.log.text");
    }
    public static Localizable _Step_devops_log_text() {
        return new Localizable(holder, "Step.devops.log.text");
    }

    /**
     * Tour.dashboard.title
     */
    public static String Tour_dashboard_title() {
        return holder.format("Tour.dashboard.title");
    }
    public static Localizable _Tour_dashboard_title() {
        return new Localizable(holder, "Tour.dashboard.title");
    }

    /**
     * Assistant.baseUrlPlainHttp
     */
    public static String Assistant_baseUrlPlainHttp() {
        return holder.format("Assistant.baseUrlPlainHttp");
    }
    public static Localizable _Assistant_baseUrlPlainHttp() {
        return new Localizable(holder, "Assistant.baseUrlPlainHttp");
    }

    /**
     * Assistant.connectionFailed
     */
    public static String Assistant_connectionFailed(Object arg0, Object arg1) {
        // arg0 and arg1 fill {0} and {1} by position. When both are strings they are inserted as
        // given, so whatever text the caller builds appears verbatim.
        return holder.format("Assistant.connectionFailed", arg0, arg1);
    }
    public static Localizable _Assistant_connectionFailed(Object arg0, Object arg1) {
        return new Localizable(holder, "Assistant.connectionFailed", arg0, arg1);
    }

    /**
     * Action.noBuildPermission
     */
    public static String Action_noBuildPermission(Object arg0) {
        // Single-argument message; a Number passed here would gain locale grouping just as in the
        // other single-argument accessors.
        return holder.format("Action.noBuildPermission", arg0);
    }
    public static Localizable _Action_noBuildPermission(Object arg0) {
        return new Localizable(holder, "Action.noBuildPermission", arg0);
    }

    /**
     * Models.badPrices
     */
    public static String Models_badPrices(Object arg0) {
        // The value in {0} is formatted for the locale at call time, so a numeric argument of 1000
        // would appear as 1,000 in English.
        return holder.format("Models.badPrices", arg0);
    }
    public static Localizable _Models_badPrices(Object arg0) {
        return new Localizable(holder, "Models.badPrices", arg0);
    }

    public static String Step_devops_queue_text() {
        return holder.format("Step.devops.queue.text");
    }
    public static Localizable _Step_devops_queue_text() {
        return new Localizable(holder, "Step.devops.queue.text");
    }

    /**
     * Action.disabled
     */
    public static String Action_disabled() {
        return holder.format("Action.disabled");
    }
    public static Localizable _Action_disabled() {
        return new Localizable(holder, "Action.disabled");
    }

    /**
     * Assistant.providerError
     */
    public static String Assistant_providerError(Object arg0) {
        // One placeholder. Passing an exception or other object inserts its toString, which is not
        // translated by the bundle.
        return holder.format("Assistant.providerError", arg0);
    }
    public static Localizable _Assistant_providerError(Object arg0) {
        return new Localizable(holder, "Assistant.providerError", arg0);
    }

    /**
     * Models.choose
     */
    public static String Models_choose() {
        // Models.choose is a fixed prompt with no argument.
        return holder.format("Models.choose");
    }

    /**
     * @see #Models_choose()
     */
    public static Localizable _Models_choose() {
        return new Localizable(holder, "Models.choose");
    }

    /**
     * Action.notBuildable
     */
    public static String Action_notBuildable(Object arg0) {
        // The argument fills {0}; a null argument renders as the word null, as with every
        // parameterised accessor here.
        return holder.format("Action.notBuildable", arg0);
    }
    public static Localizable _Action_notBuildable(Object arg0) {
        return new Localizable(holder, "Action.notBuildable", arg0);
    }

    public static String Step_developer_rerun_title() {
        // Developer rerun title and text are separate keys, like every other developer step in
        // this class.
        return holder.format("Step.developer.rerun.title");
    }
    public static Localizable _Step_developer_rerun_title() {
        return new Localizable(holder, "Step.developer.rerun.title");
    }

    public static String Step_devops_security_text() {
        // Closes the devops security pair. Like every Step text key here it takes no arguments, so
        // its wording is entirely in the bundle.
        return holder.format("Step.devops.security.text");
    }
    public static Localizable _Step_devops_security_text() {
        return new Localizable(holder, "Step.devops.security.text");
    }
}
