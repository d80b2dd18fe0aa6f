/*
 * Runs an embedded ripgrep binary over a directory and turns its JSON output into a de-duplicated
 * list of matches, with paths relative to a project root. The constructor copies the
 * platform-specific binary from the classpath into a temp file and marks it executable. search
 * builds the command line from a GrepRequest, starts the process, and reads its merged output on a
 * worker thread through SafeLineReader while the calling thread waits with a timeout. Each output
 * line goes through parser, which keeps only "match" records, and then handleResultLine, which
 * rewrites the path. The finally block of search deletes the extracted binary and destroys the
 * process.
 */
package com.taldenex.devspore.tools.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taldenex.devspore.tools.jetbrains.GrepTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class RipGrepUtils {


    /**
     * Fixed flags for every run: four threads, no colour codes, file names always included, and
     * JSON Lines output, which is the format parser expects.
     */
    private final static List<String> COMMON_COMMAND_LIST = List.of("-j", "4", "--color", "never", "--with-filename",
            "--json");
    /**
     * Cap on distinct results; processResults reads until it holds one more than this, so it can
     * tell a full result set from an overflowing one.
     */
    public final static int DEFAULT_MAX_RESULT_LINE = 200;

    /**
     * search applies this twice, once to the process exit and again to collecting the reader's
     * result, so one call can wait up to about twice this long.
     */
    public final static int SEARCH_TIME_OUT_SECONDS = 20;

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Temp copy of the binary, created once per instance by the constructor and removed by
     * clearExecutable.
     */
    private final File rgExecutable;

    public RipGrepUtils() throws IOException {
        this.rgExecutable = extractRgExecutable();
    }

    /**
     * Looks up the binary as a classpath resource named after the platform string,
     * /bin/rg-<platform>; if that resource is missing, construction fails with
     * FileNotFoundException.
     */
    private File extractRgExecutable() throws IOException {
        String platform = PlatformUtils.getPlatform();
        String resourcePath = "/bin/rg-" + platform;
        log.debug("Extracting rg executable for platform: {}", platform);

        try (InputStream is = RipGrepUtils.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new FileNotFoundException("Embedded rg not found for platform: " + platform);
            }

            File tempFile = createTempExecutableFile(is);
            PlatformUtils.setExecutablePermissions(tempFile);
            return tempFile;
        }
    }

    private File createTempExecutableFile(InputStream is) throws IOException {
        File tempFile = File.createTempFile("rg-", ".tmp");
        // The temp file is also registered for deletion at JVM exit, in addition to the delete in
        // clearExecutable.
        tempFile.deleteOnExit();

        try (is) {
            Files.copy(is, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return tempFile;
        }
    }

    /**
     * Returns at most DEFAULT_MAX_RESULT_LINE results. The reader's failures arrive wrapped in
     * ExecutionException: the two SafeLineReader limits are unwrapped and rethrown as themselves,
     * anything else becomes IOException, and a timeout from either wait is rethrown unchanged.
     */
    public List<SearchResult> search(GrepTool.GrepRequest request, String searchDir, String baseProjectPath)
            throws IOException, TimeoutException, SafeLineReader.LineTooLongException,
            SafeLineReader.TooManyLinesException {
        ProcessBuilder pb = buildProcess(request, searchDir);
        // Merging stderr into stdout lets one reader drain both streams so the child cannot block
        // on a full pipe; error text is not JSON, so parser drops it.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        try {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // Output is read on a separate thread so the pipe keeps draining while this thread
            // waits on the process.
            Future<List<SearchResult>> future = executor.submit(() -> processResults(process,
                    Paths.get(baseProjectPath)));
            // The reader is the executor's only task; its thread ends once that task does.
            executor.shutdown();
            boolean finished = process.waitFor(SEARCH_TIME_OUT_SECONDS, TimeUnit.SECONDS);
            if (!finished) {
                // On timeout the process is killed and the reader task is cancelled with an
                // interrupt before TimeoutException is thrown.
                process.destroyForcibly();
                future.cancel(true);
                throw new TimeoutException("Search Timed out");
            }
            // The process has exited, but the reader may still be draining buffered output, hence
            // a second bounded wait.
            return future.get(SEARCH_TIME_OUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw e;
        } catch (ExecutionException e) {
            if (e.getCause() instanceof SafeLineReader.TooManyLinesException) {
                throw (SafeLineReader.TooManyLinesException) e.getCause();
            }
            if (e.getCause() instanceof SafeLineReader.LineTooLongException) {
                throw (SafeLineReader.LineTooLongException) e.getCause();
            }
            throw new IOException("Search error", e);
        } catch (Exception e) {
            throw new IOException("Search error", e);
        } finally {
            clearExecutable();
            cleanUpProcess(process);
        }
    }


    /**
     * Order is: binary, common flags, multiline, limit, file filters, content-only flags when the
     * output mode is "content", then "--", the pattern and the directory. For example, a
     * case-insensitive search for foo in src with glob *.java gives rg ... --ignore-case --glob
     * *.java -- foo src. The output mode must not be null.
     */
    private ProcessBuilder buildProcess(GrepTool.GrepRequest request, String searchDir) {
        List<String> command = new ArrayList<>();
        command.add(rgExecutable.getAbsolutePath());
        command.addAll(COMMON_COMMAND_LIST);
        addMultilineOptions(request, command);
        addLimitOptions(request, command);
        addFileSearchOptions(request, command);
        if (request.getOutputMode().equals("content")) {
            addContentSearchOptions(request, command);
        }
        // The "--" separator makes rg read the next argument as the pattern even when it begins
        // with '-'.
        command.addAll(List.of("--", request.getPattern()));
        command.add(searchDir);
        log.info("execute rip grep command: {}", StringUtils.join(command, " "));
        return new ProcessBuilder(command);

    }

    private static void addFileSearchOptions(GrepTool.GrepRequest request, List<String> command) {
        if (request.isInSensitiveSearch()) {
            command.add("--ignore-case");
        }
        if (StringUtils.isNotEmpty(request.getType())) {
            command.addAll(List.of("--type", request.getType()));
        }
        if (StringUtils.isNotEmpty(request.getGlob())) {
            command.addAll(List.of("--glob", request.getGlob()));
        }
    }

    /**
     * Each context flag is added whenever its value is non-null, so any combination of them can be
     * passed together.
     */
    private static void addContentSearchOptions(GrepTool.GrepRequest request, List<String> command) {
        if (request.isShowLineNumbers()) {
            command.add("--line-number");
        }
        if (Objects.nonNull(request.getLinesAfterMatch())) {
            command.addAll(List.of("--after-context", request.getLinesAfterMatch().toString()));
        }
        if (Objects.nonNull(request.getLinesBeforeMatch())) {
            command.addAll(List.of("--before-context", request.getLinesBeforeMatch().toString()));
        }
        if (Objects.nonNull(request.getLinesBeforeAndAfterMatch())) {
            command.addAll(List.of("--context", request.getLinesBeforeAndAfterMatch().toString()));
        }
    }

    /**
     * Passed to rg as --max-count, which limits matches per file rather than in total; the total
     * is capped separately by processResults.
     */
    private static void addLimitOptions(GrepTool.GrepRequest request, List<String> command) {
        if (Objects.nonNull(request.getHeadLimit())) {
            command.addAll(List.of("--max-count", request.getHeadLimit().toString()));
        }
    }

    private static void addMultilineOptions(GrepTool.GrepRequest request, List<String> command) {
        if (request.isMultiline()) {
            // -U lets a match span lines, and --multiline-dotall makes '.' match newlines as well.
            command.addAll(List.of("-U", "--multiline-dotall"));
        }
    }

    /**
     * The LinkedHashSet drops duplicate results (same path, line number and text, via the Lombok
     * equals) while keeping rg's output order.
     */
    private List<SearchResult> processResults(Process process, Path basePath) throws SafeLineReader.LineTooLongException,
            SafeLineReader.TooManyLinesException, IOException {
        Set<SearchResult> results = new LinkedHashSet<>();
        try (SafeLineReader reader = new SafeLineReader(process.getInputStream())) {
            String line;
            // The size is checked before each read, so reading stops once the set holds 201
            // entries and the rest of the output is left unread.
            while (results.size() <= DEFAULT_MAX_RESULT_LINE && (line = reader.readLine()) != null) {
                handleResultLine(line, results, basePath);
            }

        }
        if (results.size() > DEFAULT_MAX_RESULT_LINE) {
            throw new SafeLineReader.TooManyLinesException("More than 200 matching lines found. Try narrowing the file " +
                    "scope or using a more specific pattern");
        }
        return new ArrayList<>(results);
    }

    /**
     * basePath should be absolute, since relativize needs both paths to be of the same kind.
     * Backslashes become '/' so that paths look the same on Windows. For example, base /p and
     * match /p/src/A.java give src/A.java.
     */
    private void handleResultLine(String line, Set<SearchResult> results, Path basePath) {
        parser(line).ifPresent(result -> {
            Path absolutePath = Paths.get(result.getFilePath()).toAbsolutePath();
            String relativePath = basePath.relativize(absolutePath).toString().replace('\\', '/');
            result.setFilePath(relativePath);
            results.add(result);
        });
    }


    private void cleanUpProcess(Process process) {
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * A failed delete is only logged; the file stays in place and deleteOnExit may remove it
     * later.
     */
    private void clearExecutable() {
        if (Objects.nonNull(rgExecutable) && rgExecutable.exists()) {
            boolean delete = rgExecutable.delete();
            if (!delete) {
                log.error("rg executable delete failed");
            }
        }
    }

    /**
     * One match: the file path (relative once handleResultLine has run), rg's 1-based line number
     * and the matched line's text. Lombok generates the accessors, and the equals and hashCode
     * that the result set relies on.
     */
    @Data
    @AllArgsConstructor
    public static class SearchResult {
        private String filePath;
        private int lineNumber;
        private String text;

    }


    /**
     * Accepts only lines that look like JSON objects with a type field whose type is "match";
     * begin, end, context and summary records and non-JSON lines yield empty. Malformed JSON is
     * logged and also yields empty. Missing fields fall back to empty text or 0 through path().
     */
    private Optional<SearchResult> parser(String line) {
        line = line.trim();

        if (line.startsWith("{") && line.contains("\"type\"")) {
            try {
                JsonNode record = OBJECT_MAPPER.readTree(line);
                if ("match".equals(record.path("type").asText())) {
                    JsonNode data = record.path("data");
                    String file = data.path("path").path("text").asText();
                    // The line as it stands in the file, without its line terminator.
                    String text = data.path("lines").path("text").asText().replaceFirst("\\r?\\n$", "");
                    int lineNum = data.path("line_number").asInt();
                    return Optional.of(new SearchResult(file, lineNum, text));
                }
            } catch (Exception e) {
                log.error("Failed to parse JSON line: {}", line, e);
            }
            return Optional.empty();
        }
        return Optional.empty();
    }
}
