package io.jenkins.plugins.concierge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hudson.model.User;
import hudson.util.Secret;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UserKeyPropertyTest {

    private final List<String> keys = new ArrayList<>();

    @BeforeEach
    void boot() throws IOException {
        Sample.boot();
        AssistantConfiguration config = AssistantConfiguration.get();
        config.setEnabled(true);
        config.setCredentialsId("llm-key");
        config.setAllowUserKeys(true);
        config.setRequestsPerHour(1000);
        AssistantEndpoint.clientFactory = (provider, baseUrl, model, key) -> {
            keys.add(key);
            return new Sample.ScriptedClient(Sample.text("The tests failed."));
        };
        Sample.as("dev");
    }

    @AfterEach
    void restore() {
        AssistantEndpoint.clientFactory = HttpLlmClient::new;
    }

    @Test
    void ownKeyAnswersAndIsRecordedAsTheUsersOwn() throws Exception {
        User.getById("dev", false).addProperty(new UserKeyProperty(Secret.fromString("sk-dev-own")));
        assertEquals(200, ask().status());
        assertEquals(List.of("sk-dev-own"), keys);
        UsageLedger.Entry dev = UsageLedger.get().month(UsageLedger.currentMonth()).get("dev");
        assertEquals("0.0009 0.0009", plain(dev.getCost()) + " " + plain(dev.getOwnKeyCost()));
        assertEquals("0", plain(UsageLedger.get().instanceCostThisMonth()));
    }

    @Test
    void instanceKeyIsUsedForABlankKeyOrWhileUserKeysAreOff() throws Exception {
        User dev = User.getById("dev", false);
        dev.addProperty(new UserKeyProperty(Secret.fromString("  ")));
        assertEquals(200, ask().status());
        AssistantConfiguration.get().setAllowUserKeys(false);
        dev.addProperty(new UserKeyProperty(Secret.fromString("sk-dev-own")));
        assertEquals(200, ask().status());
        assertEquals(List.of("sk-standin-local-key", "sk-standin-local-key"), keys);
        assertEquals("0.0018", plain(UsageLedger.get().instanceCostThisMonth()));
    }

    private static Sample.Answer ask() throws Exception {
        return Sample.render(new AssistantEndpoint().doAsk(Sample.post(null, "question", "Why?"), "Why?", null));
    }

    private static String plain(BigDecimal amount) {
        return amount.stripTrailingZeros().toPlainString();
    }
}
