/*
 * Turns the action-jobs text into anchored regular expressions once, at construction, and then
 * answers whether a job name fits any of them. Only the constructor fills the pattern list;
 * afterwards it is only read. With no patterns, every name is refused.
 */
package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The jobs the assistant may propose builds for, from the "action jobs" field: patterns one a line
 * or separated by commas, where {@code *} matches any run of characters and everything else must
 * equal the job's full name. Blank text matches no job.
 */
final class JobPatterns {

    private final List<Pattern> patterns = new ArrayList<>();

    /** @param text the field exactly as typed, possibly null */
    JobPatterns(@CheckForNull String text) {
        if (text == null) {
            return;
        }
        // Commas and line breaks, in runs of any length, separate patterns, so "a, b\r\nc" yields
        // "a", " b" and "c" before trimming.
        for (String part : text.split("[,\\r\\n]+")) {
            String pattern = part.trim();
            if (pattern.isEmpty()) {
                continue;
            }
            // Each piece between stars is taken literally; the stars become ".*".
            StringBuilder regex = new StringBuilder();
            // The -1 limit keeps empty end pieces, so "deploy-*" gives ["deploy-", ""] and the
            // trailing star still becomes ".*".
            String[] pieces = pattern.split("\\*", -1);
            for (int i = 0; i < pieces.length; i++) {
                if (i > 0) {
                    regex.append(".*");
                }
                regex.append(Pattern.quote(pieces[i]));
            }
            patterns.add(Pattern.compile(regex.toString(), Pattern.DOTALL));
        }
    }

    /**
     * @param fullName a job's full name, such as {@code folder/job}
     * @return whether any pattern matches the whole name
     */
    boolean matches(@NonNull String fullName) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(fullName).matches()) {
                return true;
            }
        }
        return false;
    }
}
