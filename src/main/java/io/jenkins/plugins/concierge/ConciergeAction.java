package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.model.RootAction;
import hudson.model.User;
import hudson.security.Permission;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.HttpResponses;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerProxy;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.verb.GET;
import org.kohsuke.stapler.verb.POST;

/**
 * The overview page at {@code /concierge/}. Each request goes through {@link #getTarget()}, which
 * applies the Use permission — the sidebar entry disappearing is cosmetic, but the direct URL is
 * refused for anyone without it.
 */
@Extension
public class ConciergeAction implements RootAction, StaplerProxy {

    /**
     * Path segment under the Jenkins root, so this page lives at /concierge/ and its sub-objects
     * at /concierge/assistant and /concierge/usage.
     */
    static final String URL_NAME = "concierge";

    @Override
    public String getIconFileName() {
        // Hide the sidebar entry from users who cannot use the plugin at all; the Use check in
        // getTarget() is what actually protects the page, this just keeps the sidebar quiet.
        Jenkins jenkins = Jenkins.getInstanceOrNull();
        // getInstanceOrNull rather than get(), because this can be asked for while Jenkins is
        // starting or stopping. A null icon name hides the sidebar link; it does not disable the
        // URL.
        return jenkins != null && jenkins.hasPermission(ConciergePermissions.USE)
                ? "symbol-help-circle"
                : null;
    }

    @Override
    public String getDisplayName() {
        return Messages.ConciergeAction_DisplayName();
    }

    @Override
    public String getUrlName() {
        return URL_NAME;
    }

    @Override
    public Object getTarget() {
        // Every request under this action requires the Use permission.
        Jenkins.get().checkPermission(ConciergePermissions.USE);
        // Reached only when the check above passes; a failed check throws, and Stapler never
        // dispatches into this object.
        return this;
    }

    /**
     * The sub-action behind the assistant endpoint.
     *
     * @return the assistant endpoint
     */
    @NonNull
    public AssistantEndpoint getAssistant() {
        return new AssistantEndpoint();
    }

    /**
     * The usage page.
     *
     * @return the usage page
     */
    @NonNull
    public UsagePage getUsage() {
        return new UsagePage();
    }

    /**
     * Whether the current user is a Jenkins administrator.
     *
     * @return {@code true} for administrators
     */
    public boolean isAdministrator() {
        return Jenkins.get().hasPermission(Jenkins.ADMINISTER);
    }

    /**
     * Whether the assistant is available, which decides what the overview page renders in the
     * assistant's slot.
     *
     * @return true if the assistant is available
     */
    public boolean isAssistantAvailable() {
        return AssistantEndpoint.isAvailable();
    }

    /**
     * The instance overview, scoped to the current user's visibility.
     *
     * @return the overview
     */
    @NonNull
    public InstanceOverview getOverview() {
        return InstanceOverview.forCurrentUser();
    }

    /**
     * The learning paths, recomputed per request from the current user and their progress. Nothing
     * here caches — signing in or crossing a goal has to show up on the next page view.
     *
     * @return the paths
     */
    @NonNull
    public List<LearningPath> getPaths() {
        return LearningPath.forCurrentUser(ProgressProperty.of(User.current()));
    }

    /**
     * The "start here" section for the current user.
     *
     * @return the entries
     */
    @NonNull
    public List<StartHereEntry> getStartHere() {
        return StartHereEntry.forCurrentUser();
    }

    /**
     * The tour catalogue for the current user, in picker order.
     *
     * @return one entry per tour
     */
    @NonNull
    public List<TourCatalog.TourInfo> getTours() {
        // Takes the same start-here entries as getStartHere(), so the tour picker and the
        // start-here section list the same pins.
        return TourCatalog.available(Examples.forCurrentUser(), getStartHere());
    }

    /**
     * The welcome message, or the empty string when none is configured.
     *
     * @return the message text
     */
    @NonNull
    public String getWelcomeMessage() {
        return ConciergeConfiguration.get().getWelcomeMessage();
    }

    /**
     * The configured start-here pins, for repopulating the tours panel form on re-render. Not for
     * anonymous browsing — the form's submit already requires MANAGE_TOURS, so the read mirrors it.
     *
     * @return the pins, in saved order
     */
    @NonNull
    public List<PinnedJob> getPinnedJobs() {
        Jenkins.get().checkPermission(ConciergePermissions.MANAGE_TOURS);
        return ConciergeConfiguration.get().getStartHere();
    }

    /**
     * Whether the viewer is signed in.
     *
     * @return true when {@link User#current()} is non-null
     */
    public boolean isLoggedIn() {
        return User.current() != null;
    }

    /**
     * Whether the configuration panel may be shown, so users without the permission see no
     * half-empty configuration block.
     *
     * @return true when the current user holds {@link ConciergePermissions#MANAGE_TOURS}
     */
    public boolean isCanManageTours() {
        return Jenkins.get().hasPermission(ConciergePermissions.MANAGE_TOURS);
    }

    /**
     * The permission guarding the configuration panel.
     *
     * @return the {@code MANAGE_TOURS} permission
     */
    @NonNull
    public Permission getManageToursPermission() {
        return ConciergePermissions.MANAGE_TOURS;
    }

    /**
     * How many pin rows the configuration form renders (the store still defensively caps saves at
     * the same number — both enforce the same limit, so the UI never offers an unkeepable row).
     *
     * @return the limit
     */
    public int getMaxPinned() {
        return ConciergeConfiguration.MAX_PINNED;
    }

    /**
     * Serves one tour as the payload the tour module renders, substituting the caller's own jobs.
     *
     * @param id tour id from the catalogue
     * @return 200 with the steps, or 404 for an unknown id
     */
    @GET
    public HttpResponse doTour(@QueryParameter String id) {
        // Built from the same inputs as getTours(), so a tour opened from the picker gets the jobs
        // the picker was listed with. A null result means the id is not in the catalogue.
        Map<String, Object> tour = TourCatalog.steps(id, Examples.forCurrentUser(), getStartHere());
        if (tour == null) {
            return HttpResponses.error(404, Messages.Tour_notFound());
        }
        // Success is wrapped as {"status":"ok","data":...}; the 404 above is a plain error, not
        // this envelope.
        return AssistantEndpoint.json(200, Map.of("status", "ok", "data", tour));
    }

    /**
     * Records a completed tour step on the signed-in user's property. POST-only because it changes
     * stored state.
     *
     * <p>Anonymous calls are refused rather than silently dropped — progress has to live somewhere,
     * and a session-scoped fallback would not survive the next request anyway.
     *
     * @param step the step id, checked against the known ids
     * @param done true to mark complete, false to retract
     * @return the accepted step and flag
     * @throws IOException if the user's progress cannot be saved
     */
    @POST
    public HttpResponse doProgress(@QueryParameter String step, @QueryParameter boolean done) throws IOException {
        Jenkins.get().checkPermission(ConciergePermissions.USE);
        User user = User.current();
        // The sign-in check comes before step validation, so anonymous callers get 403 even for an
        // unknown step id.
        if (user == null) {
            return HttpResponses.error(403, Messages.Progress_signIn());
        }
        // Unknown ids are rejected before anything is written, so only catalogue steps are ever
        // stored on the user.
        if (!LearningPath.isKnownStep(step)) {
            return HttpResponses.error(400, Messages.Progress_unknownStep());
        }
        ProgressProperty.mark(user, step, done);
        JSONObject result = new JSONObject();
        result.element("step", step);
        result.element("done", done);
        // Fully qualified because org.kohsuke.stapler.HttpResponses is already imported under the
        // same simple name.
        return hudson.util.HttpResponses.okJSON(result);
    }

    /**
     * Saves the welcome message and the start-here pins from the configuration panel.
     *
     * @param req the request carrying {@code welcomeMessage} and the {@code pinned} rows
     * @return a redirect back to the overview
     * @throws IOException if the form is malformed
     * @throws ServletException if the form is malformed
     */
    @POST
    public HttpResponse doSaveTours(StaplerRequest2 req) throws IOException, ServletException {
        Jenkins.get().checkPermission(ConciergePermissions.MANAGE_TOURS);

        // Reads the structured form Jenkins forms submit; a malformed submission throws here,
        // before any setting is touched.
        JSONObject form = req.getSubmittedForm();
        ConciergeConfiguration config = ConciergeConfiguration.get();
        // An absent field clears the message; trimming and truncation are left to the
        // configuration.
        config.setWelcomeMessage(form.optString("welcomeMessage", ""));
        // An absent or unrecognised "pinned" value gives an empty list and clears every pin. Each
        // setter saves on its own, so if this save fails the new welcome message is already
        // stored.
        config.setStartHere(pinnedFrom(form.opt("pinned")));
        // Relative redirect from .../saveTours back to the overview page.
        return HttpResponses.redirectTo(".");
    }

    /**
     * The {@code pinned[]} rows behind the tours form. Repeated rows arrive as a JSON array, but a
     * single-row submission arrives as a lone object, so both are handled rather than assuming the
     * array shape.
     *
     * @param pinned the raw form value, null when absent
     * @return the pins with a non-blank name, in submitted order
     */
    @NonNull
    static List<PinnedJob> pinnedFrom(@CheckForNull Object pinned) {
        List<PinnedJob> out = new ArrayList<>();
        // Any other shape, including null or a plain string, falls through and yields an empty
        // list.
        if (pinned instanceof JSONObject row) {
            add(out, row);
        } else if (pinned instanceof JSONArray rows) {
            for (Object row : rows) {
                // Non-object array elements are skipped, not treated as an error.
                if (row instanceof JSONObject object) {
                    add(out, object);
                }
            }
        }
        return out;
    }

    private static void add(List<PinnedJob> out, JSONObject row) {
        // A half-filled row (someone added a row and did not type) is dropped here rather than
        // failing the whole save.
        String fullName = row.optString("fullName", "").trim();
        if (!fullName.isEmpty()) {
            // Only the name is trimmed; the note is kept as typed and is length-capped by the
            // configuration.
            out.add(new PinnedJob(fullName, row.optString("note", "")));
        }
    }
}
