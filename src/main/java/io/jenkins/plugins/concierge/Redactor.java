/*
 * Applies three passes to a string in a fixed order: exact literal replacement, name-then-value
 * patterns that keep the name, and shape patterns that replace the whole match. Each pass works on
 * the output of the one before. redactValues runs the same string pass through nested maps and
 * collections and builds new containers. The literal list is fixed at construction, and the
 * pattern lists are shared constants.
 */
package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scrubs secrets from text before it is sent to the model: the given literals (the API key in use)
 * and well-known secret shapes. Each is replaced by {@link #MARKER}.
 */
final class Redactor {

    /** What every secret is replaced with. */
    static final String MARKER = "[redacted]";

    /**
     * Secrets that follow a name: group 1 (the name and separator) is kept, the value after it is
     * replaced.
     */
    private static final List<Pattern> ASSIGNMENTS = List.of(
            // Authorization headers, with or without a scheme word: "Authorization: Bearer abc".
            Pattern.compile("(?i)(\\bauthorization\"?\\s*[:=]\\s*\"?)(?:(?:bearer|basic|token|digest)\\s+)?[^\\s\"',;]+"),
            // A bare bearer token outside a header.
            Pattern.compile("(?i)(\\bbearer\\s+)[A-Za-z0-9._~+/=-]{8,}"),
            // password=..., "token": "...", GITHUB_TOKEN: ..., client_secret=...; a quoted value is
            // taken whole, an unquoted one up to a blank or separator.
            Pattern.compile("(?i)([\\w.-]*(?:password|passwd|pwd|passphrase|token|secret|api[_-]?key"
                    + "|access[_-]?key|secret[_-]?key|private[_-]?key)\"?\\s*[:=]\\s*)"
                    + "(?:\"[^\"]*\"|'[^']*'|[^\\s\"',;&]+)"));

    /** Secrets recognisable by their own shape, replaced whole. */
    private static final List<Pattern> SHAPES = List.of(
            // PEM private key blocks, also when the end was cut off.
            Pattern.compile("-----BEGIN [A-Z0-9 ]*PRIVATE KEY-----(?s:.*?)(?:-----END [A-Z0-9 ]*PRIVATE KEY-----|\\z)"),
            // Anthropic, OpenAI and DeepSeek keys (sk-...), xAI keys.
            Pattern.compile("\\bsk-[A-Za-z0-9_-]{20,}"),
            Pattern.compile("\\bxai-[A-Za-z0-9_-]{20,}"),
            // AWS access key ids, Google API keys.
            Pattern.compile("\\b(?:AKIA|ASIA)[0-9A-Z]{16}\\b"),
            Pattern.compile("\\bAIza[0-9A-Za-z_-]{35}"),
            // GitHub, GitLab, Slack, npm and Stripe tokens.
            Pattern.compile("\\bgh[pousr]_[A-Za-z0-9]{36,}"),
            Pattern.compile("\\bgithub_pat_[A-Za-z0-9_]{22,}"),
            Pattern.compile("\\bglpat-[A-Za-z0-9_-]{20,}"),
            Pattern.compile("\\bxox[abposr]-[A-Za-z0-9-]{10,}"),
            Pattern.compile("\\bnpm_[A-Za-z0-9]{36}"),
            Pattern.compile("\\b[rs]k_live_[A-Za-z0-9]{20,}"),
            // JSON web tokens.
            Pattern.compile("\\beyJ[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,}"),
            // Jenkins API tokens.
            Pattern.compile("\\b11[0-9a-f]{32}\\b"));

    private final List<String> literals = new ArrayList<>();

    /** @param literals exact secrets to remove, such as the API key in use; blanks are ignored */
    Redactor(@NonNull List<String> literals) {
        for (String literal : literals) {
            // A blank literal would match everywhere.
            if (literal != null && !literal.isBlank()) {
                this.literals.add(literal);
            }
        }
    }

    /**
     * @param text any text
     * @return the text with every known secret replaced by {@link #MARKER}
     */
    @NonNull
    String redact(@NonNull String text) {
        String out = text;
        // Literals first, so a key is removed whole before any pattern cuts into it.
        for (String literal : literals) {
            // String.replace swaps every occurrence literally, so characters such as $ or . in a
            // key have no special meaning.
            out = out.replace(literal, MARKER);
        }
        for (Pattern pattern : ASSIGNMENTS) {
            // The function form rebuilds each match as the kept prefix plus the marker, and
            // quoteReplacement stops a $ or backslash in the prefix from being read as a group
            // reference. For example, "Authorization: Bearer abcdefgh" becomes "Authorization:
            // [redacted]". The first pattern consumes the scheme word as well, so the bare-bearer
            // pattern then finds nothing.
            out = pattern.matcher(out).replaceAll(m -> Matcher.quoteReplacement(m.group(1) + MARKER));
        }
        for (Pattern pattern : SHAPES) {
            // Shape matches are replaced entirely, since they carry no name to keep.
            out = pattern.matcher(out).replaceAll(Matcher.quoteReplacement(MARKER));
        }
        return out;
    }

    /**
     * The same shape with every string inside maps and lists redacted. Map keys, numbers, booleans
     * and nulls are kept as they are.
     *
     * @param value a string, map, list or other value
     * @return a redacted copy; values other than strings, maps and lists are returned unchanged
     */
    @CheckForNull
    Object redactValues(@CheckForNull Object value) {
        if (value instanceof String text) {
            return redact(text);
        }
        if (value instanceof Map<?, ?> map) {
            // Keys are copied unchanged, and the LinkedHashMap keeps the source map's iteration
            // order.
            Map<Object, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(k, redactValues(v)));
            return out;
        }
        if (value instanceof Collection<?> list) {
            // Any Collection, a set included, comes back as a list in its iteration order.
            List<Object> out = new ArrayList<>();
            list.forEach(v -> out.add(redactValues(v)));
            return out;
        }
        // Numbers, booleans, null and other objects are returned as the same reference.
        return value;
    }
}
