package io.jenkins.plugins.concierge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import hudson.model.User;
import hudson.util.Secret;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;

class UsagePageTest {

    private AssistantConfiguration config;

    @BeforeEach
    void boot() throws Exception {
        config = Sample.bootWithAssistant();
        config.setModelPrices("standin-small 3 15");
        config.setRequestsPerHour(100_000);
    }

    @AfterEach
    void restore() {
        AssistantEndpoint.clientFactory = HttpLlmClient::new;
    }

    private static Sample.Answer ask(String user, Llm.Reply... replies) throws Exception {
        Sample.as(user);
        new Sample.ScriptedClient(replies).install();
        return Sample.render(new AssistantEndpoint().doAsk(Sample.post(null), "How are my builds?", null));
    }

    private static void assertDollars(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " != " + actual);
    }

    @Test
    void showsEachUsersCostMostExpensiveFirstToAdministratorsOnly() throws Exception {
        ask("dev", Sample.text("Fine."));
        ask("admin", Sample.call("list_jobs", Map.of()), Sample.text("Fine."));
        config.setMonthlyBudget("0.01");
        UsagePage page = (UsagePage) new ConciergeAction().getUsage().getTarget();
        List<UsagePage.Row> rows = page.getRows();
        assertEquals(List.of("admin", "dev"), rows.stream().map(UsagePage.Row::getName).toList());
        assertDollars("0.00135", rows.get(0).getEntry().getCost());
        assertDollars("0.0009", rows.get(1).getEntry().getCost());
        assertEquals(2, page.getTotal().getQuestions());
        assertEquals(500, page.getTotal().getInputTokens());
        assertDollars("0.00225", page.getTotal().getCost());
        assertEquals(22, page.getBudgetPercent());
        assertEquals("$3.00 / $15.00 per million tokens (input / output) (your override)", page.getPrice());
        Sample.as("dev");
        assertThrows(AccessDeniedException.class, () -> new ConciergeAction().getUsage().getTarget());
    }

    @Test
    void budgetRefusesTheInstanceKeyOnceReachedButNotAnOwnKey() throws Exception {
        config.setModelPrices("standin-small 10000 0");
        config.setMonthlyBudget("$2");
        assertEquals(200, ask("dev", Sample.text("Fine.")).status());
        Sample.Answer refused = ask("dev", Sample.text("Not asked."));
        assertEquals(429, refused.status());
        assertEquals(Messages.Usage_budgetReached("$2.00"), refused.json().get("message"));
        config.setAllowUserKeys(true);
        User.getById("dev", false).addProperty(new UserKeyProperty(Secret.fromString("own-key")));
        assertEquals(200, ask("dev", Sample.text("On your key.")).status());
        UsageLedger.Entry dev = UsageLedger.get().month(UsageLedger.currentMonth()).get("dev");
        assertEquals(2, dev.getQuestions());
        assertDollars("2", dev.getOwnKeyCost());
        assertDollars("2", UsageLedger.get().instanceCostThisMonth());
    }
}
