/*
 * CONTENT_MAP maps each trimmed line to its 0-based indexes in LINES. blockAnchorFallbackMatch
 * returns start and end character offsets into FILE, which the test cuts out with substring. Both
 * tests return null when the block is too short or the anchor lies before startIndex.
 */
package com.taldenex.devspore.tools.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DiffCompareUtilsTest {
    private static final List<String> LINES = List.of("class A {", "  void f() {", "    int x = 1;", "    return;", "  }", "}");
    private static final String FILE = String.join("\n", LINES) + "\n";
    private static final Map<String, List<Integer>> CONTENT_MAP = new HashMap<>();

    static {
        for (int i = 0; i < LINES.size(); i++) {
            // Lines that are equal once trimmed share one list: "  }" and "}" both go under "}" as
            // [4, 5].
            CONTENT_MAP.computeIfAbsent(LINES.get(i).trim(), k -> new ArrayList<>()).add(i);
        }
    }

    @Test
    void anchorsOnFirstAndLastLinesOfTheSearchBlock() {
        int[] range = DiffCompareUtils.blockAnchorFallbackMatch(CONTENT_MAP, LINES,
                "  void f() {\n    int y = 2;\n    return;\n  }\n", 0);
        assertEquals("  void f() {\n    int x = 1;\n    return;\n  }\n", FILE.substring(range[0], range[1]));
    }

    @Test
    void shortBlocksAndAnchorsBeforeStartIndexGiveNull() {
        assertNull(DiffCompareUtils.blockAnchorFallbackMatch(CONTENT_MAP, LINES, "  void f() {\n  }", 0));
        assertNull(DiffCompareUtils.blockAnchorFallbackMatch(CONTENT_MAP, LINES,
                "  void f() {\n    int y = 2;\n    return;\n  }", FILE.indexOf("    return;")));
    }
}
