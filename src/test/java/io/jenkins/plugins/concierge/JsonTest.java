package io.jenkins.plugins.concierge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void readsBackWhatItWrites() {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("text", "quote \" slash \\ line\n tab\t bell\u0007 \u00e9");
        value.put("numbers", List.of(0L, -42L, new BigDecimal("1.5"), new BigDecimal("12345678901234567890")));
        value.put("nested", Map.of("list", Arrays.asList(true, false, null, List.of(), Map.of())));
        value.put("none", null);

        String text = Json.write(value);

        assertEquals(value, Json.parseObject(text));
        assertEquals(Map.of("a", "\u00e9/", "b", new BigDecimal("2E+3")),
                Json.parseObject(" {\"a\" : \"\\u00e9\\/\", \"b\": 2e3}\n"));
        assertEquals("{\"nan\":null}", Json.write(Map.of("nan", Double.NaN)));
    }

    @Test
    void parseObjectRefusesAnythingButOneObject() {
        for (String text : Arrays.asList(null, "", "[1]", "\"a\"", "42", "{\"a\":1} x", "{\"a\":1}{}",
                "{\"a\":}", "{a:1}", "{\"a\":01}", "{\"a\":\"open}", "{\"a\":tru}", "{\"a\":[1,]}", "{\"a\":\"\\u+041\"}")) {
            assertThrows(IllegalArgumentException.class, () -> Json.parseObject(text), text);
        }
    }
}
