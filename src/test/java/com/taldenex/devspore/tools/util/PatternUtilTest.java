/*
 * Checks PatternUtil.globToPattern by matching whole paths against the pattern it compiles.
 */
package com.taldenex.devspore.tools.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class PatternUtilTest {
    private static boolean matches(String glob, String path) {
        Pattern pattern = PatternUtil.globToPattern(glob);
        // matches() needs the pattern to cover the whole path, not just part of it.
        return pattern.matcher(path).matches();
    }

    @Test
    void starsAndQuestionMarksFollowTheirRulesAboutSlashes() {
        assertTrue(matches("*.java", "A.java"));
        // A single * does not cross a slash.
        assertFalse(matches("*.java", "src/A.java"));
        assertTrue(matches("src/**", "src/main/java/A.java"));
        assertTrue(matches("**/*.java", "src/main/A.java"));
        assertTrue(matches("**/*.java", "A.java"));
        assertTrue(matches("a?c", "abc"));
        assertFalse(matches("a?c", "a/c"));
    }

    @Test
    void regexCharactersMatchThemselves() {
        assertTrue(matches("a+b(1)[x]{y}|$^.txt", "a+b(1)[x]{y}|$^.txt"));
        assertFalse(matches("a.txt", "abtxt"));
        // Here + is a literal character, so a+ matches only the text a+, not repeated a's.
        assertFalse(matches("a+", "aa"));
    }
}
