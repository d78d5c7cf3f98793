/*
 * Checks that JobPatterns splits on commas and line breaks, trims each entry and matches whole
 * full names. Only "*" is a wildcard and may match nothing, so "team-api/" matches but "team-api"
 * does not; dots and parentheses are literal, so "docs-old-v1" fails. Null, empty or
 * separator-only input matches no name, not even "".
 */
package io.jenkins.plugins.concierge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JobPatternsTest {

    @Test
    void matchesWholeNamesByLinesCommasAndWildcards() {
        JobPatterns patterns = new JobPatterns(" team-api/* ,website\r\n\n  , docs-(old).v1 \nplat*m/*-rotation");
        assertTrue(patterns.matches("team-api/api-deploy"));
        assertTrue(patterns.matches("team-api/"));
        assertTrue(patterns.matches("website"));
        assertTrue(patterns.matches("docs-(old).v1"));
        assertTrue(patterns.matches("platform/secrets-rotation"));
        assertFalse(patterns.matches("team-api"));
        assertFalse(patterns.matches("my-website"));
        assertFalse(patterns.matches("website/x"));
        assertFalse(patterns.matches("docs-old-v1"));
        assertFalse(patterns.matches("docs-(old)xv1"));
        assertFalse(patterns.matches(""));
        for (String nothing : new String[] {null, "", " \n , "}) {
            assertFalse(new JobPatterns(nothing).matches("website"));
            assertFalse(new JobPatterns(nothing).matches(""));
        }
    }
}
