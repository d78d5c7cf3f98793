/*
 * Holds a pair of per-million rates with a label of where they came from, and gathers the rules
 * for choosing, reading and printing prices. find picks among an administrator override, a
 * reported live price and a built-in table. parseOverrides builds the override map from typed text
 * and collects line messages on the side. cost, dollars and rate turn rates and token counts into
 * amounts and text. For example, 1,000 input and 500 output tokens at 3.00 and 15.00 cost 3,000 +
 * 7,500 = 10,500 millionths, which is 0.0105 dollars, and dollars prints that as $0.01.
 */
package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What a model costs, in dollars per million input and output tokens, and where that figure came
 * from.
 *
 * @param input dollars per million input tokens
 * @param output dollars per million output tokens
 * @param source where the rates came from, shown next to them
 */
record ModelPrice(@NonNull BigDecimal input, @NonNull BigDecimal output, @NonNull String source) {

    /** Source of a price the administrator typed in. */
    static final String OVERRIDE = "your override";

    /** Source of a price from the built-in table. */
    static final String LIST_PRICE = "list price";

    /**
     * Published list prices of each provider's default model, per million tokens. The
     * OpenAI-compatible endpoint has no default model and so no entry.
     */
    private static final Map<Provider, ModelPrice> LIST_PRICES = Map.of(
            Provider.ANTHROPIC, new ModelPrice(new BigDecimal("3.00"), new BigDecimal("15.00"), LIST_PRICE),
            Provider.OPENAI, new ModelPrice(new BigDecimal("2.00"), new BigDecimal("8.00"), LIST_PRICE),
            Provider.XAI, new ModelPrice(new BigDecimal("3.00"), new BigDecimal("15.00"), LIST_PRICE),
            Provider.DEEPSEEK, new ModelPrice(new BigDecimal("0.28"), new BigDecimal("0.42"), LIST_PRICE));

    /** @return the two rates as text, for labels and the usage page */
    @NonNull
    String describe() {
        // Both rates go through rate(), so 3.00 and 15.00 read "$3.00 / $15.00 per million tokens
        // (input / output)".
        return rate(input) + " / " + rate(output) + " per million tokens (input / output)";
    }

    /**
     * What a question cost.
     *
     * @return the exact cost in dollars
     */
    @NonNull
    BigDecimal cost(long inputTokens, long outputTokens) {
        // Exact: dividing by a million only moves the decimal point, so small questions keep
        // their fractions of a cent.
        return BigDecimal.valueOf(inputTokens).multiply(input)
                .add(BigDecimal.valueOf(outputTokens).multiply(output))
                .movePointLeft(6);
    }

    /**
     * The price that applies to {@code model}: the administrator's override first, then the live
     * price, then the list price of the provider's default model.
     *
     * @param live the price the provider reports, if any
     * @param overrides the administrator's prices by model id
     * @return the price, or {@code null} when none is known
     */
    @CheckForNull
    static ModelPrice find(
            @NonNull Provider provider,
            @NonNull String model,
            @CheckForNull ModelPrice live,
            @CheckForNull Map<String, ModelPrice> overrides) {
        // Overrides match the model id exactly, case included; a null map behaves like an empty
        // one.
        ModelPrice override = overrides == null ? null : overrides.get(model);
        if (override != null) {
            return override;
        }
        if (live != null) {
            return live;
        }
        // The table holds rates only for each provider's default model, so any other model without
        // an override or a live price has no known price.
        return model.equals(provider.getDefaultModel()) ? LIST_PRICES.get(provider) : null;
    }

    /**
     * Reads the "model prices" field: one model a line, as the model id, the input rate and the
     * output rate, separated by blanks or commas. Blank lines are ignored; a bad line is skipped.
     *
     * @param text the field as typed, possibly null
     * @param problems where to describe each bad line, or {@code null} to ignore them
     * @return the prices by model id, in the order typed
     */
    @NonNull
    static Map<String, ModelPrice> parseOverrides(@CheckForNull String text, @CheckForNull List<String> problems) {
        Map<String, ModelPrice> prices = new LinkedHashMap<>();
        if (text == null) {
            return prices;
        }
        // \R splits on every line-break style, so text typed with CRLF gives the same lines. The
        // index still counts blank lines, so reported line numbers match what the administrator
        // sees.
        String[] lines = text.split("\\R");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) {
                continue;
            }
            // Blanks and commas both separate fields, so "m1 $2, $8" gives m1, $2 and $8.
            String[] fields = line.split("[\\s,]+");
            String problem = null;
            if (fields.length != 3) {
                problem = "expected a model id, an input rate and an output rate";
            } else {
                BigDecimal in = rateOf(fields[1]);
                BigDecimal out = rateOf(fields[2]);
                if (in == null || out == null) {
                    problem = "rates must be numbers of dollars per million tokens, zero or more";
                } else {
                    // A model listed twice takes the rates of its last good line.
                    prices.put(fields[0], new ModelPrice(in, out, OVERRIDE));
                }
            }
            if (problem != null && problems != null) {
                // Reported line numbers start at 1 and quote the trimmed line.
                problems.add("line " + (i + 1) + " (" + line + "): " + problem);
            }
        }
        return prices;
    }

    /** A typed rate, a leading "$" allowed; null when it is not a number of zero or more. */
    @CheckForNull
    private static BigDecimal rateOf(String field) {
        try {
            // Only one leading dollar sign is removed, so "$$1" and a lone "$" fail to parse and
            // give null.
            BigDecimal value = new BigDecimal(field.startsWith("$") ? field.substring(1) : field);
            return value.signum() < 0 ? null : value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The one dollar format of the page and the messages: two decimals, rounded half up, with
     * thousands separators, e.g. {@code $1,234.57}.
     */
    @NonNull
    static String dollars(@NonNull BigDecimal amount) {
        // Locale.ROOT fixes comma grouping and a dot decimal point whatever the server locale;
        // 1234.565 prints as $1,234.57 because of the half-up rounding.
        return String.format(Locale.ROOT, "$%,.2f", amount.setScale(2, RoundingMode.HALF_UP));
    }

    /** Same as {@link #dollars(BigDecimal)}. */
    @NonNull
    static String money(@NonNull BigDecimal amount) {
        return dollars(amount);
    }

    /** A rate in dollars: at least two decimals, more when the rate has them (e.g. $0.075). */
    private static String rate(BigDecimal rate) {
        BigDecimal plain = rate.stripTrailingZeros();
        // Trailing zeros are dropped first, so the scale counts only real digits: 15.00 gives
        // $15.00, and 0.0750 gives $0.075.
        return String.format(Locale.ROOT, "$%,." + Math.max(2, plain.scale()) + "f", plain);
    }
}
