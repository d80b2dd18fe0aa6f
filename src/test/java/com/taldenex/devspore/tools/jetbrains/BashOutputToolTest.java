/*
 * Tests BashOutputTool on real bash processes, so bash must be on the path. Each shell writes
 * stdout and stderr to log files in the temp folder under a unique name. Its shell id is that
 * name, an underscore, and its pid. The tests cover RUNNING, COMPLETE and ERROR status,
 * incremental and full reads, the line filter, truncation, and malformed ids.
 */
package com.taldenex.devspore.tools.jetbrains;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.intellij.openapi.project.Project;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class BashOutputToolTest {
    private static final String TMP = System.getProperty("java.io.tmpdir");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Project project = new Project(TMP);

    /**
     * Starts bash as a launcher does: stdout and stderr to <tmp>/<name>.log and <name>.err.log.
     */
    private static Process start(String name, String script) throws Exception {
        // Deletes any <name>_state.json from an earlier run under the same name before the shell
        // starts.
        Files.deleteIfExists(Path.of(TMP, name + "_state.json"));
        return new ProcessBuilder("bash", "-c", script)
                .redirectOutput(new File(TMP, name + ".log"))
                .redirectError(new File(TMP, name + ".err.log"))
                .start();
    }

    /**
     * Runs the tool with the given truncate size and parses the JSON string it returns back into a
     * CommandResult.
     */
    private BashOutputTool.CommandResult read(String shellId, String filter, boolean fullRead, long truncateSize)
            throws Exception {
        BashOutputTool.BashOutputRequest request = new BashOutputTool.BashOutputRequest(shellId, filter, fullRead);
        request.setTruncateSize(truncateSize);
        return MAPPER.readValue(new BashOutputTool().bashOutput(request, project), BashOutputTool.CommandResult.class);
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, and then returns without failing; the
     * assertion that follows reports a shell that never got that far.
     */
    private static void awaitLines(String name, int lines) throws Exception {
        for (int i = 0; i < 100 && Files.readAllLines(Path.of(TMP, name + ".log")).size() < lines; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    void readsARunningThenCompletedShellInFullAndIncrementally() throws Exception {
        // nanoTime keeps the log names apart in the shared temp folder.
        String name = "bot" + System.nanoTime();
        // Each read blocks the script, so the test decides when "two" and "three" appear.
        Process shell = start(name, "echo one; read x; echo two; read x; echo three");
        String id = name + "_" + shell.pid();
        awaitLines(name, 1);

        // A read that isn't full returns only output not yet returned, so the second read gives
        // "two" and not "one\ntwo".
        BashOutputTool.CommandResult first = read(id, null, false, 65536);
        assertEquals("RUNNING", first.getStatus());
        assertEquals("one", first.getStdout());

        OutputStream stdin = shell.getOutputStream();
        // A newline ends the first read, so the script prints "two".
        stdin.write('\n');
        stdin.flush();
        awaitLines(name, 2);
        assertEquals("two", read(id, null, false, 65536).getStdout());

        // Closing stdin makes the second read hit end of input, so the script prints "three" and
        // exits.
        stdin.close();
        assertTrue(shell.waitFor(10, TimeUnit.SECONDS));
        // A full read returns all three lines, even after the incremental reads.
        BashOutputTool.CommandResult done = read(id, null, true, 65536);
        assertEquals("COMPLETE", done.getStatus());
        assertEquals("one\ntwo\nthree", done.getStdout());
        assertEquals(3, done.getStdoutLines());
        // The filter is a regex on each line: "^t" keeps "two" and "three" and drops "one".
        assertEquals("two\nthree", read(id, "^t", true, 65536).getStdout());
    }

    @Test
    void aShellThatWroteToStderrEndsInError() throws Exception {
        String name = "bot" + System.nanoTime();
        // The shell both writes to stderr and exits with 1, and the result is ERROR with stderr
        // holding "bad".
        Process shell = start(name, "echo out; echo bad >&2; exit 1");
        shell.waitFor();
        BashOutputTool.CommandResult result = read(name + "_" + shell.pid(), null, true, 65536);
        assertEquals("ERROR", result.getStatus());
        assertEquals("bad", result.getStderr());
    }

    @Test
    void aSmallTruncateSizeCountsTheLinesLeftUnread() throws Exception {
        String name = "bot" + System.nanoTime();
        Process shell = start(name, "for i in $(seq 1 10); do echo line$i; done");
        shell.waitFor();
        // Five bytes a line: the 7th passes 2 bytes plus the prompt's 28, leaving lines 7 to 10.
        assertEquals("line1\nline2\nline3\nline4\nline5\nline6\n... [4 lines truncated] ...",
                read(name + "_" + shell.pid(), null, true, 2).getStdout());
    }

    @Test
    void aBadShellIdGivesTheErrorField() throws Exception {
        // "nounderscore" has no underscore to split on. In the second id, the name part before
        // "_1" is refused.
        assertEquals("Invalid shell_id format: shell id: nounderscore", read("nounderscore", null, true, 65536).getError());
        assertEquals("Invalid shell_id format: file name: ../../etc/passwd",
                read("../../etc/passwd_1", null, true, 65536).getError());
    }
}
