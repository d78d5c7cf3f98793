package io.jenkins.plugins.concierge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RedactorTest {

    @Test
    void redactsEveryStringOfANestedResultAndKeepsTheRest() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("job", "api-deploy");
        result.put("number", 7);
        result.put("building", false);
        result.put("duration", null);
        result.put("password", List.of(
                "deploy password=hunter2 done",
                Map.of("header", "Authorization: Bearer abcdefghijkl"),
                List.of("key sk-standin-local-key", "\"api_key\": \"two words\"")));

        Object redacted = new Redactor(List.of("sk-standin-local-key", " ")).redactValues(result);

        assertEquals("{\"job\":\"api-deploy\",\"number\":7,\"building\":false,\"duration\":null,\"password\":["
                + "\"deploy password=[redacted] done\",{\"header\":\"Authorization: [redacted]\"},"
                + "[\"key [redacted]\",\"\\\"api_key\\\": [redacted]\"]]}", Json.write(redacted));
    }

    @Test
    void redactsSecretsByTheirShape() {
        Redactor redactor = new Redactor(List.of());
        assertEquals("id [redacted] then [redacted]", redactor.redact(
                "id AKIAIOSFODNN7EXAMPLE then -----BEGIN RSA PRIVATE KEY-----\nMIIEpAIBAAKCAQEA"));
        assertEquals("gh [redacted], jwt [redacted].", redactor.redact("gh ghp_" + "a".repeat(36)
                + ", jwt eyJhbGciOiJIUzI1.eyJzdWIiOiIxMjM0.SflKxwRJSMeKKF2QT4f."));
    }
}
