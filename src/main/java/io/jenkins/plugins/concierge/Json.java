/*
 * Converts between JSON text and plain Java values, and adds lookups that tolerate missing or
 * mistyped members. Writing walks the value recursively into one StringBuilder and picks each form
 * by runtime type. Reading creates a Reader that holds the text and a cursor. Each Reader method
 * consumes exactly one construct starting at the cursor and leaves the cursor just past it, so
 * callers skip blanks and check the next character between calls. The lookup methods never throw
 * on a shape mismatch and take values such as parseObject produces.
 */
package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader and writer over plain Java values: maps, lists, strings, numbers, booleans
 * and {@code null}.
 *
 * <p>It is used for every provider request, every tool result and every endpoint answer. Strings
 * stay strings whatever they contain, and {@code null} is Java's own, so what a tool returns is
 * written exactly as built.
 */
final class Json {

    private Json() {}

    // ---- Writing -------------------------------------------------------------

    /**
     * The JSON text of a value. Map keys are written in the map's iteration order; a value of any
     * other type is written as the string of {@link String#valueOf(Object)}.
     *
     * @param value a map, list, string, number, boolean or null
     * @return compact JSON text
     */
    @NonNull
    static String write(@CheckForNull Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    /**
     * The type checks run in a fixed order: Map before Collection, and Double and Float before the
     * general Number branch, because those two need the non-finite case. Anything unmatched, such
     * as an enum, reaches the last branch and is quoted as its text.
     */
    private static void write(Object value, StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                // Keys of any type are turned into text, so a key of 1 becomes "1" and a null key
                // becomes "null"; two keys with the same text are both written.
                quote(String.valueOf(e.getKey()), out);
                out.append(':');
                write(e.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof Collection<?> list) {
            out.append('[');
            boolean first = true;
            for (Object item : list) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                write(item, out);
            }
            out.append(']');
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Double || value instanceof Float) {
            // JSON has no NaN or infinity.
            double d = ((Number) value).doubleValue();
            // NaN or an infinity is written as null; a finite 1.5 is written as "1.5".
            out.append(Double.isFinite(d) ? value.toString() : "null");
        } else if (value instanceof BigDecimal decimal) {
            // BigDecimal.toString may use exponent form, such as "1E+3", which JSON accepts.
            out.append(decimal.toString());
        } else if (value instanceof Number) {
            // The remaining Number kinds, such as Long and Integer, are written by their toString.
            out.append(value);
        } else {
            quote(String.valueOf(value), out);
        }
    }

    /**
     * Escapes only what JSON requires; every character at or above 0x20, non-ASCII included, is
     * copied unchanged.
     */
    private static void quote(String text, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        out.append('"');
    }

    // ---- Reading -------------------------------------------------------------

    /**
     * Reads one whole JSON object. Objects become ordered maps, arrays lists, integral numbers that
     * fit a long {@link Long}s and other numbers {@link BigDecimal}s.
     *
     * @param text the JSON text, surrounding whitespace allowed
     * @return the object
     * @throws IllegalArgumentException when the text is not exactly one JSON object
     */
    @NonNull
    static Map<String, Object> parseObject(@CheckForNull String text) {
        if (text == null) {
            throw new IllegalArgumentException("No JSON text");
        }
        Reader reader = new Reader(text);
        reader.skipBlanks();
        // Only an object may start the text, so a top-level array, string or number, or text made
        // only of blanks, is refused here.
        if (reader.peek() != '{') {
            throw reader.fail("Expected a JSON object");
        }
        Map<String, Object> object = reader.object();
        reader.skipBlanks();
        // After the object only blanks may remain; "{} {}" fails at position 3.
        if (reader.pos < text.length()) {
            throw reader.fail("Unexpected text after the JSON object");
        }
        return object;
    }

    /** A recursive-descent reader over one text. */
    private static final class Reader {
        private final String text;
        /**
         * Index of the next unread character; every method advances it past what it consumes, and
         * fail() reports it.
         */
        private int pos;

        Reader(String text) {
            this.text = text;
        }

        /**
         * Returns the exception instead of throwing it, so callers write throw fail(...) and the
         * compiler sees the branch end.
         */
        IllegalArgumentException fail(String message) {
            return new IllegalArgumentException(message + " at position " + pos);
        }

        /** The next character, or -1 at the end. */
        int peek() {
            // Returning int lets -1 stand for the end without clashing with any char value.
            return pos < text.length() ? text.charAt(pos) : -1;
        }

        void skipBlanks() {
            while (pos < text.length()) {
                char c = text.charAt(pos);
                // Only the four JSON whitespace characters count as blanks; a form feed or a
                // non-breaking space stops the skip and is then refused by the caller.
                if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                    return;
                }
                pos++;
            }
        }

        void expect(char c) {
            if (peek() != c) {
                throw fail("Expected '" + c + "'");
            }
            pos++;
        }

        Object value() {
            skipBlanks();
            int c = peek();
            // Dispatches on the first character only, and the chosen method checks the rest, so
            // "nope" goes to word() and fails there.
            return switch (c) {
                case '{' -> object();
                case '[' -> array();
                case '"' -> string();
                case 't' -> word("true", Boolean.TRUE);
                case 'f' -> word("false", Boolean.FALSE);
                case 'n' -> word("null", null);
                default -> {
                    // A leading plus sign or dot, as in "+1" or ".5", does not start a number and
                    // is refused.
                    if (c == '-' || (c >= '0' && c <= '9')) {
                        yield number();
                    }
                    throw fail("Unexpected character");
                }
            };
        }

        Map<String, Object> object() {
            expect('{');
            Map<String, Object> map = new LinkedHashMap<>();
            skipBlanks();
            // The empty object is handled apart, so "{,}" and a trailing comma as in {"a":1,} both
            // fail at the string-key check.
            if (peek() == '}') {
                pos++;
                return map;
            }
            while (true) {
                skipBlanks();
                if (peek() != '"') {
                    throw fail("Expected a string key");
                }
                String key = string();
                skipBlanks();
                expect(':');
                // A repeated key replaces the earlier value but keeps the first key's place in the
                // LinkedHashMap.
                map.put(key, value());
                skipBlanks();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect('}');
                    return map;
                }
            }
        }

        List<Object> array() {
            expect('[');
            List<Object> list = new ArrayList<>();
            skipBlanks();
            if (peek() == ']') {
                pos++;
                return list;
            }
            while (true) {
                // value() skips leading blanks itself; a trailing comma as in [1,] fails inside
                // value() on the ']'.
                list.add(value());
                skipBlanks();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect(']');
                    return list;
                }
            }
        }

        String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (pos >= text.length()) {
                    throw fail("Unterminated string");
                }
                char c = text.charAt(pos++);
                if (c == '"') {
                    return out.toString();
                }
                // Raw control characters, such as a literal line break, must be escaped inside
                // JSON strings.
                if (c < 0x20) {
                    throw fail("Control character in string");
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (pos >= text.length()) {
                    throw fail("Unterminated string");
                }
                char e = text.charAt(pos++);
                switch (e) {
                    case '"', '\\', '/' -> out.append(e);
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'u' -> {
                        // Exactly four hex digits; parseInt alone would also take a sign.
                        if (pos + 4 > text.length() || !text.substring(pos, pos + 4).matches("[0-9A-Fa-f]{4}")) {
                            throw fail("Bad unicode escape");
                        }
                        // Each escape yields one UTF-16 unit; a surrogate pair arrives as two
                        // escapes and is joined just by appending both.
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                    }
                    default -> throw fail("Bad escape");
                }
            }
        }

        Object word(String word, Object value) {
            // startsWith at pos compares only the word's length, so any text after the word is
            // left for the caller to judge.
            if (!text.startsWith(word, pos)) {
                throw fail("Unexpected word");
            }
            pos += word.length();
            return value;
        }

        /**
         * Follows the JSON number grammar: an optional minus, an integer part, an optional
         * fraction and an optional exponent. Any character after the last digit is left unread for
         * the caller.
         */
        Number number() {
            int start = pos;
            if (peek() == '-') {
                pos++;
            }
            // An integer part is a single 0 or digits not starting with 0.
            if (peek() == '0') {
                // After a leading zero no more integer digits are read, so "01" stops after the 0
                // and the enclosing object or array then rejects the 1.
                pos++;
            } else if (!digits()) {
                throw fail("Bad number");
            }
            // A fraction or an exponent makes the result a BigDecimal even when the value is
            // whole, so 1.0 and 1e2 never become Longs.
            boolean integral = true;
            if (peek() == '.') {
                pos++;
                integral = false;
                if (!digits()) {
                    throw fail("Bad number");
                }
            }
            if (peek() == 'e' || peek() == 'E') {
                pos++;
                integral = false;
                if (peek() == '+' || peek() == '-') {
                    pos++;
                }
                if (!digits()) {
                    throw fail("Bad number");
                }
            }
            String literal = text.substring(start, pos);
            if (integral) {
                try {
                    // Only integer literals reach here; one beyond the long range, such as
                    // 9223372036854775808, throws and is then kept exactly as a BigDecimal.
                    return Long.parseLong(literal);
                } catch (NumberFormatException tooLarge) {
                    // Falls through to BigDecimal below.
                }
            }
            return new BigDecimal(literal);
        }

        /** Consumes a run of digits; false when there was none. */
        private boolean digits() {
            int start = pos;
            while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
                pos++;
            }
            return pos > start;
        }
    }

    // ---- Lenient access ------------------------------------------------------

    /**
     * A text member of a parsed value. Numbers and booleans are given as their text.
     *
     * @param value a parsed value of any kind
     * @param key the member name
     * @param fallback what to give when {@code value} is not an object or the member is absent,
     *     null, an object or an array
     * @return the member's text, or {@code fallback}
     */
    static String string(@CheckForNull Object value, @NonNull String key, @CheckForNull String fallback) {
        // A value that is not a map, null included, is treated like an object without the member.
        Object member = value instanceof Map<?, ?> map ? map.get(key) : null;
        if (member instanceof String s) {
            return s;
        }
        // Numbers come out by their own toString, so a parsed 5 gives "5" and a parsed 1.50 gives
        // "1.50".
        return member instanceof Number || member instanceof Boolean ? member.toString() : fallback;
    }

    /**
     * An object member of a parsed value.
     *
     * @return the member, or an empty map when {@code value} is not an object or the member is
     *     absent or not an object
     */
    @NonNull
    @SuppressWarnings("unchecked")
    static Map<String, Object> object(@CheckForNull Object value, @NonNull String key) {
        Object member = value instanceof Map<?, ?> map ? map.get(key) : null;
        // The member map itself is returned, not a copy; the Map.of() fallback is immutable, so
        // callers must not write to the result.
        return member instanceof Map ? (Map<String, Object>) member : Map.of();
    }

    /**
     * An array member of a parsed value.
     *
     * @return the member, or an empty list when {@code value} is not an object or the member is
     *     absent or not an array
     */
    @NonNull
    static List<?> array(@CheckForNull Object value, @NonNull String key) {
        Object member = value instanceof Map<?, ?> map ? map.get(key) : null;
        // Only List members qualify, and parseObject always builds ArrayLists for arrays; a map
        // member falls back to the empty List.of().
        return member instanceof List<?> list ? list : List.of();
    }
}
