/*
 * Kills a real sleep process through KillShellTool, using an id made of the pid, an underscore and
 * the pid again. It also checks the messages for an empty id and a malformed id.
 */
package com.taldenex.devspore.tools.jetbrains;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.project.Project;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class KillShellToolTest {
    private final Project project = new Project(System.getProperty("java.io.tmpdir"));

    private String kill(String shellId) {
        return new KillShellTool().killShell(new KillShellTool.KillShellRequest(shellId), project);
    }

    @Test
    void killsARunningShellByThePidInItsId() throws Exception {
        Process sleep = new ProcessBuilder("sleep", "60").start();
        assertEquals("success", kill(sleep.pid() + "_" + sleep.pid()));
        assertTrue(sleep.waitFor(5, TimeUnit.SECONDS));
        // kill -0 fails once the process is gone, so a non-zero exit proves it was killed.
        assertNotEquals(0, new ProcessBuilder("kill", "-0", String.valueOf(sleep.pid())).start().waitFor());
    }

    @Test
    void anEmptyOrMalformedIdFails() {
        assertEquals("failure: shell id is empty", kill(""));
        // "1234" has no underscore, so it is refused as invalid and not treated as empty.
        assertEquals("failure: shell id is invalid", kill("1234"));
    }
}
