/*
 * Terminates a background shell named by a shell id of the form "<pid>_<bashId>" and reports the
 * outcome as "success" or "failure: ...". On Windows with a Git path stored in the project's user
 * data, it runs Git's bash.exe to kill bashId; otherwise it uses taskkill or kill -9 on pid.
 */
package com.taldenex.devspore.tools.jetbrains;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.taldenex.devspore.tools.util.PlatformUtils;
import com.intellij.openapi.project.Project;

import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

public class KillShellTool {

    public static final String DESCRIPTION = """
            - Kills a running background bash shell by its ID
            - Takes a shell_id parameter identifying the shell to kill
            - Returns a success or failure status
            - Use this tool when you need to terminate a long-running shell
            """;

    public String killShell(KillShellRequest request, Project project) {

        if (request.getShellId() == null || request.getShellId().isEmpty()) {
            return "failure: shell id is empty";
        }
        // Splitting "1234_5678" gives pid "1234" and bashId "5678"; any parts after the second are
        // ignored, and "1234" alone is rejected.
        String[] shellIdParts = request.getShellId().split("_");
        if (shellIdParts.length < 2){
            return "failure: shell id is invalid";
        }
        String pid = shellIdParts[0];
        String bashId = shellIdParts[1];

        try {
            Process killProcess;
            if (PlatformUtils.isWindows()) {
                // Only this branch uses bashId; taskkill and Unix kill target pid, so which half
                // of the id matters depends on the platform and the stored Git path.
                if (project.getUserData(BashOutputTool.GIT_PATH_KEY) != null) {
                    // bashId is passed as a positional argument so it is never parsed as shell code
                    killProcess = new ProcessBuilder(project.getUserData(BashOutputTool.GIT_PATH_KEY) + "\\bash.exe",
                            "-c", " kill -9  \"$1\"", "bash", bashId).start();
                } else {
                    // /F forces termination of the process with that PID.
                    killProcess = new ProcessBuilder("taskkill", "/F", "/PID", pid)
                            .start();
                }
            } else {
                // Sends SIGKILL; pid is a separate argument and is not parsed by a shell.
                killProcess = new ProcessBuilder("kill", "-9", pid).start();
            }
            // "success" only when the kill command ends within 5 s with exit code 0.
            if (!killProcess.waitFor(5, TimeUnit.SECONDS)) {
                return "failure: kill command timed out";
            }
            if (killProcess.exitValue() != 0) {
                return "failure: kill command exited with code " + killProcess.exitValue();
            }
            return "success";
        } catch (Exception e) {
            // Failures to start the command or waits that are interrupted also become failure
            // strings, so callers never see an exception.
            return "failure: " + e.getMessage();
        }
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class KillShellRequest {
        /**
         * Bound from the JSON key "shell_id".
         */
        @JsonProperty("shell_id")
        @JsonPropertyDescription("The PGID of the background shell to kill")
        private String shellId;
    }


}
