/*
 * Tests ModelPrice: parsing override lines, picking a price in the order override, then live, then
 * the model's list price, and exact cost arithmetic with dollar formatting.
 */
package io.jenkins.plugins.concierge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ModelPriceTest {

    private static ModelPrice price(String input, String output, String source) {
        return new ModelPrice(new BigDecimal(input), new BigDecimal(output), source);
    }

    /**
     * Line numbers count from 1 and include blank lines. Commas or spaces separate fields and a
     * leading "$" is accepted. A repeated id replaces the earlier rates but keeps its first place
     * in key order. Bad lines are skipped and reported: one rate, a non-number, a negative rate.
     * Null text gives an empty map, and a null problems list still parses the good lines.
     */
    @Test
    void parsesOverridesAndNamesEachBadLine() {
        List<String> problems = new ArrayList<>();
        Map<String, ModelPrice> prices = ModelPrice.parseOverrides(
                "a 1 2\n\n  b,$0.075, 0.3  \r\nc 1\nd x 2\ne -1 2\na 5 6", problems);
        assertEquals(List.of("a", "b"), List.copyOf(prices.keySet()));
        assertEquals(price("5", "6", ModelPrice.OVERRIDE), prices.get("a"));
        assertEquals(price("0.075", "0.3", ModelPrice.OVERRIDE), prices.get("b"));
        assertEquals(3, problems.size());
        assertEquals("line 4 (c 1): expected a model id, an input rate and an output rate", problems.get(0));
        assertEquals("line 5 (d x 2): rates must be numbers of dollars per million tokens, zero or more",
                problems.get(1));
        assertEquals("line 6 (e -1 2)", problems.get(2).substring(0, 15));
        assertEquals(Map.of(), ModelPrice.parseOverrides(null, problems));
        assertEquals(Map.of("m", price("1", "2", ModelPrice.OVERRIDE)), ModelPrice.parseOverrides("x\nm 1 2", null));
    }

    /**
     * An override applies only under the exact model id. With no override or live price, an
     * unknown model or an empty id gives null.
     */
    @Test
    void findPrefersOverrideThenLiveThenTheDefaultModelsListPrice() {
        ModelPrice live = price("1", "2", "live");
        ModelPrice override = price("4", "5", ModelPrice.OVERRIDE);
        Map<String, ModelPrice> overrides = Map.of("gpt-4.1", override);
        assertSame(override, ModelPrice.find(Provider.OPENAI, "gpt-4.1", live, overrides));
        assertSame(live, ModelPrice.find(Provider.OPENAI, "gpt-4.1", live, Map.of("other", override)));
        ModelPrice list = ModelPrice.find(Provider.OPENAI, "gpt-4.1", null, null);
        assertEquals("$2.00 / $8.00 per million tokens (input / output)", list.describe());
        assertEquals(ModelPrice.LIST_PRICE, list.source());
        assertNull(ModelPrice.find(Provider.OPENAI, "gpt-4.1-mini", null, overrides));
        assertNull(ModelPrice.find(Provider.OPENAI_COMPATIBLE, "", null, null));
    }

    /**
     * Rates are per million tokens: 1 input and 1 output token cost (3 + 0.075) / 1,000,000 =
     * 0.000003075, and 1e9 input plus 1e6 output tokens cost 3000 + 0.075. dollars rounds half up
     * to cents with grouping, so 1234.565 gives $1,234.57, while describe keeps the third decimal
     * $0.075 needs.
     */
    @Test
    void costIsExactAndDollarsRoundHalfUp() {
        ModelPrice price = price("3", "0.075", "x");
        assertEquals(new BigDecimal("0.000003075"), price.cost(1, 1).stripTrailingZeros());
        assertEquals(new BigDecimal("3000.075"), price.cost(1_000_000_000, 1_000_000).stripTrailingZeros());
        assertEquals("$0.01", ModelPrice.dollars(new BigDecimal("0.005")));
        assertEquals("$1,234.57", ModelPrice.dollars(new BigDecimal("1234.565")));
        assertEquals("$3.00 / $0.075 per million tokens (input / output)", price.describe());
    }
}
