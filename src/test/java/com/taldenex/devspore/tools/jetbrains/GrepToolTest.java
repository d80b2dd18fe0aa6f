/*
 * Builds a small project in a temp folder and compares GrepTool's exact output in each mode.
 * Matching files are listed by path from the project root with forward slashes. Content lines take
 * the form path:line:text, and counts take the form path:count. The tests also check that no pool
 * thread outlives a search, and check the messages for bad input.
 */
package com.taldenex.devspore.tools.jetbrains;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GrepToolTest {
    @TempDir
    Path dir;

    private Project project;

    @BeforeEach
    void setUp() throws IOException {
        // The line holds literal quotes, a backslash-n and C:\tmp, so content mode must print them
        // unchanged.
        Files.writeString(dir.resolve("A.java"), "class A {\n    System.out.println(\"hi\\n\"); // C:\\tmp\n}\n");
        Files.writeString(dir.resolve("B.txt"), "Hello world\nhello again\r\n");
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("sub/C.java"), "// hello from C\n");
        project = new Project(dir.toString());
    }

    private String grep(String pattern, String mode, String glob, String path, boolean ignoreCase) {
        GrepTool.GrepRequest request = new GrepTool.GrepRequest();
        request.setPattern(pattern);
        request.setOutputMode(mode);
        request.setGlob(glob);
        request.setPath(path);
        request.setInSensitiveSearch(ignoreCase);
        return new GrepTool().grep(request, project);
    }

    @Test
    void contentModeGivesEachLineWholeWithQuotesAndBackslashes() {
        // Line numbers start at 1, so the println line is 2.
        assertEquals("A.java:2:    System.out.println(\"hi\\n\"); // C:\\tmp",
                grep("println", "content", null, null, false));
        assertEquals("B.txt:2:hello again\nsub/C.java:1:// hello from C",
                grep("hello", "content", null, null, false));
    }

    @Test
    void countAndFilesModesGlobAndCase() {
        // Ignoring case, "Hello world" also matches, so B.txt counts 2.
        assertEquals("B.txt:2\nsub/C.java:1", grep("hello", "count", null, null, true));
        assertEquals("B.txt\nsub/C.java", grep("hello", "files_with_matches", null, null, false));
        // The glob filters file names, and A.java has no "hello", so only sub/C.java is left.
        assertEquals("sub/C.java", grep("hello", "files_with_matches", "*.java", null, false));
        // Searching under "./sub" still gives the path from the project root.
        assertEquals("sub/C.java", grep("hello", "files_with_matches", null, "./sub", false));
    }

    /**
     * Counts threads whose names start with "pool-", the names given by the JDK's default thread
     * factory for Executors pools.
     */
    private static long poolThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    @Test
    void aSearchLeavesNoThreadBehind() throws InterruptedException {
        long before = poolThreads();
        grep("hello", "count", null, null, false);
        // Waits up to 50 times 100 ms for pool threads to end before comparing the count.
        for (int i = 0; i < 50 && poolThreads() > before; i++) {
            Thread.sleep(100);
        }
        assertEquals(before, poolThreads());
    }

    @Test
    void badInputGivesItsMessage() {
        // "(" is an invalid regex, an empty glob is refused, and "sub/../.." leaves the project
        // root. Each gives its own message instead of a thrown exception.
        assertEquals("Error: pattern syntax exception", grep("(", "content", null, null, false));
        assertEquals("Invalid glob pattern", grep("hello", "content", "", null, false));
        assertEquals("Error: execute grep search failed, Path traversal not allowed",
                grep("hello", "content", null, "sub/../..", false));
        // A folder that doesn't exist gives the same reply as a search with no hits.
        assertEquals("No matches found", grep("hello", "content", null, "missing", false));
        assertEquals("No matches found", grep("nothing here", "content", null, null, false));
    }
}
