/*
 * Exercises ConciergeAction: the instance overview, per-user progress on learning paths, guided
 * tours, and the start-here pins an admin saves. Each test boots the sample instance and switches
 * the acting user with Sample.as; null means anonymous, who cannot reach the page at all.
 * Expectations come from the sample's permissions: dev reads fewer jobs than admin, cannot read
 * platform/secrets-rotation and has no plugin access, while ops is granted READ and SYSTEM_READ
 * mid-test. Tours and pins are answered as JSON under "data", unpacked by the helpers at the end.
 */
package io.jenkins.plugins.concierge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.AbstractItem;
import hudson.model.User;

import java.util.List;
import java.util.Map;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.kohsuke.stapler.HttpResponse;
import org.springframework.security.access.AccessDeniedException;

class ConciergeActionTest {

    private final ConciergeAction action = new ConciergeAction();
    private Jenkins jenkins;

    @BeforeEach
    void boot() throws Exception {
        jenkins = Sample.boot();
    }

    /**
     * Counts cover only readable jobs: dev sees 6 jobs and 2 successes against admin's 7 and 3,
     * and per-folder counts 1,2 against 2,2. Dev has plugins hidden with a count of 0; admin sees
     * 4 plugins and 1 update. READ plus SYSTEM_READ is enough for ops to see plugins.
     */
    @Test
    void overviewShowsOnlyWhatTheViewerMayRead() {
        Sample.as(null);
        assertThrows(AccessDeniedException.class, action::getTarget);
        Sample.as("dev");
        assertSame(action, action.getTarget());
        InstanceOverview dev = action.getOverview();
        Sample.as("admin");
        InstanceOverview admin = action.getOverview();
        assertEquals(List.of(6, 2, 7, 3), List.of(dev.getJobCount(), dev.getCount("success"),
                admin.getJobCount(), admin.getCount("success")));
        assertFalse(names(dev.getRecent()).contains("platform/secrets-rotation"));
        assertTrue(names(admin.getRecent()).contains("platform/secrets-rotation"));
        assertEquals(List.of(1, 2), dev.getFolders().stream().map(f -> f.getJobCount()).toList());
        assertEquals(List.of(2, 2), admin.getFolders().stream().map(f -> f.getJobCount()).toList());
        assertEquals(List.of(false, 0, true, 4, 1), List.of(dev.isPluginsVisible(), dev.getPluginCount(),
                admin.isPluginsVisible(), admin.getPluginCount(), admin.getPluginUpdates()));
        User.getById("ops", true).grant(Jenkins.READ, Jenkins.SYSTEM_READ);
        Sample.as("ops");
        assertTrue(action.getOverview().isPluginsVisible());
    }

    /**
     * A step marked done by dev is not done for admin, passing false clears it again, an unknown
     * step id answers 400, and anonymous is denied.
     */
    @Test
    void progressIsKeptPerSignedInUser() throws Exception {
        Sample.as("dev");
        Sample.Answer marked = Sample.render(action.doProgress("newcomer.job", true));
        assertEquals(200, marked.status());
        assertEquals(Map.of("step", "newcomer.job", "done", true), marked.json().get("data"));
        assertTrue(step("newcomer", "newcomer.job").isDone());
        Sample.as("admin");
        assertFalse(step("newcomer", "newcomer.job").isDone());
        Sample.as("dev");
        action.doProgress("newcomer.job", false);
        assertFalse(step("newcomer", "newcomer.job").isDone());
        assertEquals(400, Sample.render(action.doProgress("newcomer.unknown", true)).status());
        Sample.as(null);
        assertThrows(AccessDeniedException.class, () -> action.doProgress("newcomer.job", true));
    }

    /**
     * Every dashboard step points at the root page, shown by an empty url; the job tour walks
     * legacy-release and its build 1 and console, and an unknown tour id answers 404.
     */
    @Test
    void toursWalkTheInstancesOwnJobs() throws Exception {
        Sample.as("dev");
        assertEquals(List.of("dashboard", "job"), action.getTours().stream().map(t -> t.getId()).toList());
        assertEquals(List.of("", "", "", "", ""), urls(action.doTour("dashboard")));
        assertEquals(List.of("job/legacy-release/", "job/legacy-release/", "job/legacy-release/",
                "job/legacy-release/1/", "job/legacy-release/1/console", "job/legacy-release/"),
                urls(action.doTour("job")));
        assertEquals(404, Sample.render(action.doTour("nowhere")).status());
    }

    /**
     * Dev may not save; admin's save redirects with 302 and the welcome text is trimmed. Pins keep
     * their saved order, an empty note becomes the default pinned note, and a folder job's title
     * reads "Platform » secrets-rotation". Dev's tour and list drop the pin dev cannot read,
     * though it stays saved.
     */
    @Test
    void savedPinsFeedStartHereAndItsTourForThoseWhoMayReadThem() throws Exception {
        String json = "{\"welcomeMessage\":\" Welcome aboard \",\"pinned\":[{\"fullName\":\"website\",\"note\":"
                + "\"Start here\"},{\"fullName\":\"platform/secrets-rotation\",\"note\":\"\"}]}";
        Sample.as("dev");
        assertThrows(AccessDeniedException.class, () -> action.doSaveTours(Sample.post(null, "json", json)));
        Sample.as("admin");
        assertEquals(302, Sample.render(action.doSaveTours(Sample.post(null, "json", json))).status());
        assertEquals("Welcome aboard", action.getWelcomeMessage());
        Map<String, String> website = Map.of("title", "website", "text", "Start here", "url", "job/website/");
        assertEquals(List.of(website, Map.of("title", "Platform \u00bb secrets-rotation",
                "text", Messages.TourStep_pinned_defaultNote(), "url", "job/platform/job/secrets-rotation/")),
                steps(action.doTour("startHere")));
        assertEquals(List.of("website", "platform/secrets-rotation"),
                action.getStartHere().stream().map(e -> e.getFullName()).toList());
        Sample.as("dev");
        assertEquals(List.of(website), steps(action.doTour("startHere")));
        assertEquals(List.of("website"), action.getStartHere().stream().map(e -> e.getFullName()).toList());
    }

    /**
     * Accepts one object or an array. fullName is trimmed but the note is kept as typed, spaces
     * included, and a missing note gives "". Array entries with a blank fullName or that are not
     * objects are dropped, and a bare string yields nothing.
     */
    @Test
    void pinnedFromTakesALoneRowOrAnArrayOfRows() {
        assertEquals(List.of("website| Start here "),
                pins(JSONObject.fromObject("{\"fullName\":\" website \",\"note\":\" Start here \"}")));
        assertEquals(List.of("website|", "docs-publish|Read me"), pins(JSONArray.fromObject(
                "[{\"fullName\":\"website\"},{\"fullName\":\" \",\"note\":\"x\"},\"legacy-release\","
                        + "{\"fullName\":\"docs-publish\",\"note\":\"Read me\"}]")));
        assertEquals(List.of(), pins("website"));
    }

    /**
     * Dev gets only agents and queue under devops; admin also gets plugins, log and security. Once
     * team-api has no readers, ops with SYSTEM_READ gets plugins but not log or security, and dev
     * loses developer.parameters, whose href pointed into team-api/api-build.
     */
    @Test
    void pathsOfferOnlyStepsTheViewerCanTake() {
        Sample.as("dev");
        assertEquals(List.of("devops.agents", "devops.queue"), ids("devops"));
        assertEquals("job/team-api/job/api-build/", step("developer", "developer.parameters").getHref());
        Sample.as("admin");
        assertEquals(List.of("devops.agents", "devops.queue", "devops.plugins", "devops.log", "devops.security"),
                ids("devops"));
        jenkins.getItemByFullName("team-api", AbstractItem.class).setReaders(List.of());
        User.getById("ops", true).grant(Jenkins.READ, Jenkins.SYSTEM_READ);
        Sample.as("ops");
        assertEquals(List.of("devops.agents", "devops.queue", "devops.plugins"), ids("devops"));
        Sample.as("dev");
        assertFalse(ids("developer").contains("developer.parameters"));
    }

    private static List<String> names(List<JobRef> refs) {
        return refs.stream().map(JobRef::getFullName).toList();
    }

    private static List<String> pins(Object pinned) {
        return ConciergeAction.pinnedFrom(pinned).stream().map(p -> p.getFullName() + "|" + p.getNote()).toList();
    }

    private List<String> ids(String path) {
        return path(path).getSteps().stream().map(LearningPath.Step::getId).toList();
    }

    private LearningPath.Step step(String path, String id) {
        return path(path).getSteps().stream().filter(s -> s.getId().equals(id)).findFirst().orElseThrow();
    }

    private LearningPath path(String id) {
        return action.getPaths().stream().filter(p -> p.getId().equals(id)).findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> steps(HttpResponse tour) throws Exception {
        Sample.Answer answer = Sample.render(tour);
        assertEquals(200, answer.status());
        return (List<Map<String, Object>>) ((Map<String, Object>) answer.json().get("data")).get("steps");
    }

    private static List<Object> urls(HttpResponse tour) throws Exception {
        return steps(tour).stream().map(s -> s.get("url")).toList();
    }
}
