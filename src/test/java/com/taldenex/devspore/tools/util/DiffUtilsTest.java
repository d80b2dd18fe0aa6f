/*
 * Checks that DiffUtils.showDiff prints revised lines, numbered by their revised position, only in
 * windows around the changes.
 */
package com.taldenex.devspore.tools.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class DiffUtilsTest {
    @Test
    void showsChangedLinesWithFourLinesOfContextAndMergesNearbyChanges() {
        List<String> original = IntStream.rangeClosed(1, 30).mapToObj(i -> "a" + i).collect(Collectors.toList());
        List<String> revised = new ArrayList<>(original);
        revised.set(4, "Y");
        revised.add(2, "X");
        // A String argument calls remove(Object), so this drops the value a25 rather than an
        // index.
        revised.remove("a25");

        assertEquals("     1 -> a1\n     2 -> a2\n     3 -> X\n     4 -> a3\n     5 -> a4\n     6 -> Y\n"
                        + "     7 -> a6\n     8 -> a7\n     9 -> a8\n    10 -> a9\n"
                        + "    22 -> a21\n    23 -> a22\n    24 -> a23\n    25 -> a24\n    26 -> a26\n"
                        + "    27 -> a27\n    28 -> a28\n    29 -> a29\n    30 -> a30\n",
                DiffUtils.showDiff(original, revised));
    }
}
