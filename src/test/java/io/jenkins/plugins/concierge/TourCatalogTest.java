package io.jenkins.plugins.concierge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import hudson.model.FreeStyleProject;
import hudson.model.Item;
import hudson.model.Result;
import hudson.model.User;

import java.util.List;

import jenkins.model.Jenkins;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Instance;

class TourCatalogTest {

    private FreeStyleProject job;

    @BeforeEach
    void boot() {
        Jenkins jenkins = Instance.boot(new JSONObject());
        User.getById("reader", true).grant(Jenkins.READ, Item.READ);
        Sample.as("reader");
        job = jenkins.createProject(FreeStyleProject.class, "solo");
    }

    @Test
    void offersOnlyToursWithSomethingToShow() {
        assertEquals(List.of("dashboard"), ids());
        assertNull(TourCatalog.steps("job", Examples.forCurrentUser(), List.of()));
        ConciergeConfiguration.get().setStartHere(List.of(new PinnedJob("solo", "")));
        assertEquals(List.of("dashboard", "startHere"), ids());
        job.addBuild(Result.SUCCESS, System.currentTimeMillis(), 1000, "done\n");
        assertEquals(List.of("dashboard", "job", "startHere"), ids());
        assertNull(TourCatalog.steps(null, Examples.forCurrentUser(), List.of()));
        assertNull(TourCatalog.steps("elsewhere", Examples.forCurrentUser(), List.of()));
    }

    private static List<String> ids() {
        return TourCatalog.available(Examples.forCurrentUser(), StartHereEntry.forCurrentUser()).stream()
                .map(TourCatalog.TourInfo::getId)
                .toList();
    }
}
