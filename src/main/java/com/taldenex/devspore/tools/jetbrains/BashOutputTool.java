/*
 * Reads the output of a background shell command from log files in the system temp directory and
 * returns it as a JSON string. A shell id of the form prefix_pid names three files: prefix.log for
 * stdout, prefix.err.log for stderr and prefix_state.json for saved read offsets. Its pid part is
 * probed with bash kill -0 or PowerShell Get-Process to learn whether the command still runs.
 * readOutput loads the saved state unless a full read is asked for, probes the process and reads
 * lines from one log with filtering and a byte cap. It then writes the updated offsets back, and
 * any exception becomes the error field of the result instead of propagating.
 */
package com.taldenex.devspore.tools.jetbrains;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.taldenex.devspore.tools.util.PlatformUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps no instance state; progress between calls is carried only by the state file, so any
 * instance reading the same shell id continues from the same offsets.
 */
@Slf4j
public class BashOutputTool {

    /**
     * All three files are resolved directly under this directory, and getFileFullPath rejects any
     * name that normalizes to a path outside it.
     */
    private static final String RESULT_ROOT = System.getProperty("java.io.tmpdir");

    private static final String OUTPUT_FILE_SUFFIX = ".log";
    private static final String ERROR_FILE_SUFFIX = ".err.log";
    private static final String STATE_FILE_SUFFIX = "_state.json";
    private static final String SHELL_ID_DELIMITER = "_";

    /**
     * Project user-data key holding a Git install directory; when set, bash.exe from that
     * directory is used, and on Windows its absence selects PowerShell instead.
     */
    public static final Key<String> GIT_PATH_KEY = Key.create("com.huawei.snap.chat.tool.GIT_PATH_KEY");

    /**
     * A shell id must split on "_" into exactly SHELL_ID_PARTS pieces: for "build42_9876", index 0
     * gives the file prefix "build42" and index 1 the pid "9876".
     */
    public static final int FILE_NAME_INDEX = 0;
    public static final int PID_INDEX = 1;
    public static final int SHELL_ID_PARTS = 2;

    /**
     * The %s receives the number of lines left unread when the byte cap is hit; the unformatted
     * string's 28 bytes are also subtracted in isOverSizeLimit.
     */
    public static final String TRUNCATION_PROMPT = "... [%s lines truncated] ...";

    public static final String DESCRIPTION = """
            Retrieve incremental output from background shells.
            - Retrieves output from a running or completed background bash shell
            - Takes a shell_id parameter identifying the shell
            - Always returns only new output since the last check
            - Returns stdout and stderr output along with shell status
            - Supports optional regex filtering to show only lines matching a pattern
            - Any lines that do not match will no longer be available to read (when using filter)
            """;

    /**
     * Both this choice and getBashExecutePath go through isPowerShellCmd, so the Get-Process probe
     * is always paired with powershell.exe and the kill probe with a bash path.
     */
    public String bashOutput(BashOutputRequest bashOutputRequest, Project project) {
        if (isPowerShellCmd(project)) {
            return readOutput(bashOutputRequest, project, this::isPowerShellProcessAlive);
        } else {
            return readOutput(bashOutputRequest, project, this::isBashProcessAlive);
        }
    }

    private String readOutput(BashOutputRequest request, Project project,
                              BiFunction<String, String, Optional<Boolean>> checkProcessRunning) {
        CommandResult commandResult = new CommandResult();
        try {
            // 1. 从shellId获取 文件名前缀、PID
            String shellId = request.getShellId();
            commandResult.setShellId(shellId);
            commandResult.setFilterPattern(request.getFilter());
            // getPid runs first and throws IllegalArgumentException for a malformed id, which the
            // catch below reports as an invalid shell_id.
            String pid = getPid(shellId);
            String fileNamePrefix = getFileNamePrefix(shellId);

            // 2. 构建文件全路径名：输出文件/err文件、单次读取状态保存/读取的文件
            String outputFilePath = getFileFullPath(fileNamePrefix, OUTPUT_FILE_SUFFIX);
            String errorFilePath = getFileFullPath(fileNamePrefix, ERROR_FILE_SUFFIX);
            // The state file is read just below; with full_read true (the default) its offsets are
            // ignored and reading starts at byte 0, yet the state is still written at the end, so
            // a later incremental call continues after this read.
            String stateFilePath = getFileFullPath(fileNamePrefix, STATE_FILE_SUFFIX);

            // 3. 读取状态文件
            BashStateContext bashStateContext = readBashStateContext(stateFilePath, request);

            // 4. 检测进程是否存活
            Boolean processRunning = checkProcessRunning.apply(pid, getBashExecutePath(project))
                    .orElseThrow(() -> new IOException("Check process running failed"));

            // A failed probe has already become an IOException above. Stderr is read only once the
            // process has ended and the error log has at least one line; in that case stdout stays
            // null and the loaded stdout offset is saved back unchanged.
            if (processRunning) {
                bashStateContext.setCommandStatus(CommandStatus.RUNNING);
                setStdoutResult(outputFilePath, bashStateContext, commandResult);
            } else if (countFileLines(errorFilePath) > 0) {
                bashStateContext.setCommandStatus(CommandStatus.ERROR);
                setStderrResult(errorFilePath, bashStateContext, commandResult);
            } else {
                // Finished with a missing or empty error log: stdout is read exactly as for a
                // running process, only the status differs.
                bashStateContext.setCommandStatus(CommandStatus.COMPLETE);
                setStdoutResult(outputFilePath, bashStateContext, commandResult);
            }

            // 5. 保存最新的状态（偏移量） 到文件
            writeBashStateContext(bashStateContext, stateFilePath);
        } catch (IllegalArgumentException e) {
            // Each exception type gets its own message prefix; the result still carries shell_id
            // and filter_pattern set before the failure.
            log.error("Invalid argument: {}", e.getMessage(), e);
            commandResult.setError("Invalid shell_id format: " + e.getMessage());
        } catch (SecurityException e) {
            log.error("Security violation while accessing files", e);
            commandResult.setError("Access denied: " + e.getMessage());
        } catch (IOException e) {
            log.error("IO error while reading output files", e);
            commandResult.setError("IO error: " + e.getMessage());
        } catch (Exception e) {
            log.error("Unexpected error while processing bash output", e);
            commandResult.setError("System error: " + e.getMessage());
        }
        // Fields never reached stay null or zero in the JSON, for example stderr in the RUNNING
        // and COMPLETE cases.
        return JSON.toJSONString(commandResult);
    }

    public void setStdoutResult(String outputFilePath, BashStateContext bashStateContext,
                                CommandResult commandResult) throws IOException {
        // The line count taken before reading becomes the cap on lines read in readContent and is
        // reported as stdout_lines even when filtering or truncation returns fewer.
        int outputFileLines = countFileLines(outputFilePath);
        bashStateContext.setStdoutMaxLines(outputFileLines);
        commandResult.setStdout(readContent(outputFilePath, bashStateContext, true));
        commandResult.setStdoutLines(outputFileLines);
        commandResult.setStatus(bashStateContext.getCommandStatus().name());
        // If readContent returned early because the log had no lines, this is the previously saved
        // time, or 0 for a fresh state.
        commandResult.setTimestamp(String.valueOf(bashStateContext.getLastReadTimeStamp()));
    }


    /**
     * Stderr counterpart of setStdoutResult, reached only for the ERROR status; it moves only the
     * stderr offset.
     */
    public void setStderrResult(String errorFilePath, BashStateContext bashStateContext,
                                CommandResult commandResult) throws IOException {
        int errorFileLines = countFileLines(errorFilePath);
        bashStateContext.setStderrMaxLines(errorFileLines);
        commandResult.setStderr(readContent(errorFilePath, bashStateContext, false));
        commandResult.setStderrLines(errorFileLines);
        commandResult.setStatus(bashStateContext.getCommandStatus().name());
        commandResult.setTimestamp(String.valueOf(bashStateContext.getLastReadTimeStamp()));
    }

    /**
     * kill -0 sends no signal and exits 0 only when the process exists and may be signalled;
     * "bash" fills $0 so pid becomes $1. Every failure returns an empty Optional, which readOutput
     * turns into an IOException.
     */
    protected Optional<Boolean> isBashProcessAlive(String pid, String bashExecutePath) {
        try {
            // pid is passed as a positional argument so it is never parsed as shell code
            ProcessBuilder processBuilder = new ProcessBuilder(bashExecutePath, "-c", "kill -0 \"$1\"", "bash", pid);
            processBuilder.redirectErrorStream(true);

            Process p = processBuilder.start();
            int exitCode = p.waitFor();
            return Optional.of(0 == exitCode);
        } catch (InterruptedException e) {
            log.error("Process execute interrupted", e);
            return Optional.empty();
        } catch (IOException e) {
            // handle the case where the execution command itself is incorrect
            log.error("IO error while executing process", e);
            return Optional.empty();
        } catch (SecurityException e) {
            log.error("Security exception while executing process", e);
            return Optional.empty();
        }
    }

    /**
     * The pid sits inside a single-quoted PowerShell string, so each quote is doubled to stay
     * literal. Only the first output line is read, and the process counts as alive only when the
     * exit code is 0 and that line is RUNNING.
     */
    private Optional<Boolean> isPowerShellProcessAlive(String pid, String powerShellExecutePath) {
        try {
            // Get-Process returns an error if the PID does not exist.
            // We use -ErrorAction SilentlyContinue to suppress the error output
            // Then check the exit status of the command ($? reflects success/failure of last command)
            String[] commands = {
                    powerShellExecutePath,
                    "-Command",
                    "Get-Process -Id '" + pid.replace("'", "''") + "' -ErrorAction SilentlyContinue | Out-Null; " +
                            "if ($?) { 'RUNNING' } else { 'NOT_RUNNING' }"
            };

            ProcessBuilder processBuilder = new ProcessBuilder(commands);
            Process process = processBuilder.start();

            // Read the output to check the status
            try (BufferedReader stdInput = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {

                String output = stdInput.readLine();
                int exitCode = process.waitFor();
                return Optional.of(exitCode == 0 && output != null && output.equals("RUNNING"));
            }

        } catch (InterruptedException e) {
            log.error("PowerShell Process execute interrupted", e);
            return Optional.empty();
        } catch (IOException e) {
            log.error("IO error while executing PowerShell process", e);
            return Optional.empty();
        }
    }

    /**
     * Windows without a Git path gives powershell.exe, a Git path gives <path>/bash.exe, and any
     * other case gives plain bash from the PATH.
     */
    private String getBashExecutePath(Project project) {
        if (isPowerShellCmd(project)) {
            log.info("execute in powershell");
            return "powershell.exe"; // Could also use "pwsh.exe" for PowerShell Core
        } else {
            if (Objects.nonNull(project.getUserData(GIT_PATH_KEY))) {
                log.info("execute in git bash");
                return Paths.get(project.getUserData(GIT_PATH_KEY), "bash.exe")
                        .toString();
            } else {
                log.info("execute in bash");
                return "bash";
            }
        }
    }

    private boolean isPowerShellCmd(Project project) {
        boolean isWindows = PlatformUtils.isWindows();
        if (!isWindows) {
            return false;
        }

        // On Windows, PowerShell is used exactly when no Git install directory was stored on the
        // project.
        return Objects.isNull(project.getUserData(GIT_PATH_KEY));
    }

    private String getFileNamePrefix(String shellId) {
        // String.split drops trailing empty pieces, so "abc_" yields one part and throws, as does
        // "a_b_1" with three parts.
        String[] split = shellId.split(SHELL_ID_DELIMITER);
        if (split.length != SHELL_ID_PARTS) {
            throw new IllegalArgumentException("shell id: " + shellId);
        }
        return split[FILE_NAME_INDEX];
    }

    private String getPid(String shellId) {
        String[] split = shellId.split(SHELL_ID_DELIMITER);
        if (split.length != SHELL_ID_PARTS) {
            throw new IllegalArgumentException("shell id: " + shellId);
        }
        return split[PID_INDEX];
    }

    /**
     * read content incrementally.
     * Incremental reading needs manual config of reading position.
     * @param filePath     file path
     * @param bashStateContext  output context
     * @param isStdout     read stdout or stderr
     * @throws IOException read file failed
     */
    private String readContent(String filePath, BashStateContext bashStateContext, boolean isStdout) throws IOException {
        // A line count of zero, also given for a missing file, means nothing to read; offset and
        // timestamp stay as loaded.
        if (isStdout && bashStateContext.getStdoutMaxLines() <= 0) {
            return "";
        } else if (!isStdout && bashStateContext.getStderrMaxLines() <= 0) {
            return "";
        }
        // 1. 获取正则表达式过滤器
        Pattern pattern = getPattern(bashStateContext);

        // 2. 确定 offset 和 maxLines
        long lastOffset = isStdout ? bashStateContext.getLastStdoutOffset() : bashStateContext.getLastStderrOffset();
        int maxLines = isStdout ? bashStateContext.getStdoutMaxLines() : bashStateContext.getStderrMaxLines();
        // 设置偏移量的方法
        BiConsumer<BashStateContext, Long> setOffset = isStdout
                ? (ctx, offset) -> ctx.setLastStdoutOffset(offset)
                : (ctx, offset) -> ctx.setLastStderrOffset(offset);

        // RandomAccessFile.readLine maps each byte to one char, which convertEncoding undoes
        // before matching or measuring the line.
        try (RandomAccessFile raf = new RandomAccessFile(filePath, "r")) {
            raf.seek(lastOffset);
            int currentReadLines = 0;
            long totalReadBytes = 0;
            List<String> fileContentList = new ArrayList<>(maxLines);
            String lineContent;

            // 3. 循环读取，遵循 stdout_max_lines 或 stderr_max_lines
            while ((lineContent = raf.readLine()) != null && currentReadLines < maxLines) {
                // 转换编码
                String line = convertEncoding(lineContent);

                // 4. 应用过滤器
                if (isMatchPattern(pattern, line)) {
                    // 5. 检查是否超过大小限制 (truncateSizeBytes)
                    if (isOverSizeLimit(bashStateContext, line, totalReadBytes)) {
                        // The line that crosses the size limit is not added and its offset is not
                        // saved, so the next call starts with it. The count is the lines left
                        // unread: this one and those after it.
                        int unreadLines = 1;
                        // The rest of the file is counted whether or not it matches the filter;
                        // with the crossing line plus 4 more, the last entry is "... [5 lines
                        // truncated] ...".
                        while (raf.readLine() != null) {
                            unreadLines++;
                        }
                        fileContentList.add(String.format(Locale.ROOT, TRUNCATION_PROMPT, unreadLines));
                        break;
                    }

                    // 6. 累加当前行的字节数
                    totalReadBytes += line.getBytes(StandardCharsets.UTF_8).length;

                    // 被过滤掉的行仍然被消费（更新 currentReadLines），
                    // 但不计入 totalReadBytes 或结果列表。
                    fileContentList.add(line);
                }

                // Filtered-out lines are also counted and the offset moves past them, so in
                // incremental reads they are skipped for good.
                currentReadLines++;
                // 7. 始终更新偏移量到当前读取位置
                setOffset.accept(bashStateContext, raf.getFilePointer());

            }
            // Set only when the file could be opened; the time is in epoch milliseconds.
            bashStateContext.setLastReadTimeStamp(System.currentTimeMillis());
            return String.join("\n", fileContentList);
        } catch (FileNotFoundException e) {
            log.error("file not found: {}", filePath, e);
        }
        // Reached only when the file vanished between counting and opening.
        return "";
    }

    @Nullable
    private static Pattern getPattern(BashStateContext bashStateContext) {
        // 1. 获取正则表达式过滤器
        String filter = bashStateContext.getFilter();
        // A null or blank filter means no filtering, and isMatchPattern then accepts every line.
        return filter != null && !filter.trim().isEmpty() ? Pattern.compile(filter) : null;
    }

    private static boolean isOverSizeLimit(BashStateContext bashStateContext, String line, long totalReadBytes) {
        // Line terminators are not counted. Example with a 100-byte cap: 90 bytes read and a
        // 30-byte line gives 90+30-28=92, accepted; a following 40-byte line gives 120+40-28=132,
        // so the read stops there.
        return totalReadBytes + line.getBytes(StandardCharsets.UTF_8).length -
                TRUNCATION_PROMPT.getBytes(StandardCharsets.UTF_8).length > bashStateContext.getTruncateSizeBytes();
    }

    private static boolean isMatchPattern(Pattern pattern, String line) {
        // find accepts a match anywhere in the line; the pattern need not cover the whole line.
        return pattern == null || pattern.matcher(line).find();
    }

    private static String convertEncoding(String lineContent) {
        // Turns the chars back into the original bytes and decodes them as UTF-8, so multibyte
        // characters split across chars by readLine come out whole.
        return new String(lineContent.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /**
     * read file in full lines
     * this is a fast way to calculate file lines, the memory usage is stable.
     * @param filePath file path
     * @return file lines
     * @throws IOException read file failed
     */
    private int countFileLines(String filePath) throws IOException {
        // Counting decodes as UTF-8 through the whole file on each call; a missing file counts as
        // 0 lines rather than an error.
        Path path = Paths.get(filePath);
        if (Files.notExists(path)) {
            return 0;
        }
        try (Stream<String> lines = Files.lines(path, StandardCharsets.UTF_8)) {
            return (int) lines.count();
        }
    }

    private static String getFileFullPath(String fileName, String suffix) {
        String fullPath = RESULT_ROOT + File.separator + fileName + suffix;
        Path root = Paths.get(RESULT_ROOT).toAbsolutePath().normalize();
        Path file = Paths.get(fullPath).toAbsolutePath().normalize();
        // A prefix such as "../x" normalizes to a path beside the temp directory and is rejected,
        // as is a name that resolves to the directory itself; the un-normalized string is
        // returned.
        if (!file.startsWith(root) || file.equals(root)) {
            throw new IllegalArgumentException("file name: " + fileName);
        }
        return fullPath;
    }

    private BashStateContext readBashStateContext(String filePath, BashOutputRequest request) throws IOException {
        BashStateContext bashStateContext = new BashStateContext();
        Path path = Paths.get(filePath);
        // Saved offsets are loaded only for an incremental read with an existing state file;
        // filter and truncate size always come from the current request, overriding any saved
        // values.
        if (!request.isFullRead() & Files.exists(path)) {
            String content = Files.readString(path);
            bashStateContext = JSON.parseObject(content, BashStateContext.class);
        }
        bashStateContext.setFilter(request.getFilter());
        bashStateContext.setTruncateSizeBytes(request.getTruncateSize());
        return bashStateContext;
    }

    private void writeBashStateContext(BashStateContext bashStateContext, String filePath) throws IOException {
        // The whole state file is replaced each call, so the latest read alone decides where the
        // next incremental read starts.
        Files.writeString(Paths.get(filePath), JSON.toJSONString(bashStateContext));
    }


    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class BashOutputRequest {

        /**
         * Must have the form prefix_pid; see FILE_NAME_INDEX and PID_INDEX.
         */
        @JsonProperty(value = "shell_id", required = true)
        @JsonPropertyDescription("The ID of the background shell to retrieve output from")
        private String shellId;

        @JsonProperty("filter")
        @JsonPropertyDescription("Optional regular expression to filter the output lines. Only lines matching " +
                "this regex will be included in the result. Any lines that do not match will no longer be available " +
                "to read.")
        private String filter;

        /**
         * True makes readBashStateContext ignore saved offsets, so output is read again from the
         * start of the log.
         */
        @JsonProperty("full_read")
        @JsonPropertyDescription("full read options, default is true")
        private boolean fullRead = true;

        /**
         * Byte cap applied in isOverSizeLimit to every read, full or incremental; 64 * 1024 is
         * 65536 bytes.
         */
        @JsonProperty("truncate_size")
        @JsonPropertyDescription("truncate file size when full read, default is 64 kB")
        private long truncateSize = 64 * 1024;

        /**
         * These constructors leave truncateSize at 64 KiB, and the first two leave fullRead true.
         */
        public BashOutputRequest(String shellId) {
            this.shellId = shellId;
        }

        public BashOutputRequest(String shellId, String filter) {
            this.shellId = shellId;
            this.filter = filter;
        }

        public BashOutputRequest(String shellId, String filter, boolean fullRead) {
            this.shellId = shellId;
            this.filter = filter;
            this.fullRead = fullRead;
        }
    }

    /**
     * Built fresh on each readOutput call; per call at most one of stdout and stderr is filled,
     * decided by the process status.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class CommandResult {

        @JsonProperty("shell_id")
        @JsonPropertyDescription("The ID of the background shell")
        private String shellId;

        @JsonProperty("status")
        @JsonPropertyDescription("The current status of the shell command, RUNNING/COMPLETED/ERROR")
        private String status;

        @JsonProperty("stdout")
        @JsonPropertyDescription("The standard output of the command")
        private String stdout;

        @JsonProperty("stderr")
        @JsonPropertyDescription("The standard error output of the command")
        private String stderr;

        @JsonProperty("stdout_lines")
        @JsonPropertyDescription("Total number of lines in original stdout, even if truncated or filtered")
        private int stdoutLines;

        @JsonProperty("stderr_lines")
        @JsonPropertyDescription("Total number of lines in original stderr, even if truncated or filtered")
        private int stderrLines;

        @JsonProperty("error")
        @JsonPropertyDescription("Error message if the shell command failed")
        private String error;

        @JsonProperty("filter_pattern")
        @JsonPropertyDescription("The regex pattern used for filtering (only present when filter is applied)")
        private String filterPattern;

        @JsonProperty("timestamp")
        @JsonPropertyDescription("The current timestamp when the output was retrieved")
        private String timestamp;
    }

    /**
     * Persisted as the state file between calls; offsets are byte positions from
     * RandomAccessFile.getFilePointer, and the max-line fields hold the line counts taken at the
     * last read.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class BashStateContext {
        @JsonProperty("last_stdout_offset")
        private long lastStdoutOffset;

        @JsonProperty("last_stderr_offset")
        private long lastStderrOffset;

        @JsonProperty("stdout_max_lines")
        private int stdoutMaxLines;

        @JsonProperty("stderr_max_lines")
        private int stderrMaxLines;

        @JsonProperty("command_status")
        private CommandStatus commandStatus;

        /**
         * Epoch milliseconds of the last read that opened a log; copied into the result timestamp.
         */
        @JsonProperty("last_retrieve_timestamp")
        private long lastReadTimeStamp;

        @JsonProperty("filter")
        private String filter;

        /**
         * Copied from the request on every call, so a saved value never carries over.
         */
        @JsonProperty("truncate_size_bytes")
        private long truncateSizeBytes;
    }

    /**
     * The constant's name is what the result's status field carries.
     */
    public enum CommandStatus {
        RUNNING, COMPLETE, ERROR
    }
}
