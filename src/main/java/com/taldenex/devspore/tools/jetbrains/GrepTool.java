/*
 * Runs a regex search over a directory of the IntelliJ project through RipGrepUtils and returns
 * the hits as plain text. grep first checks the pattern's syntax and the glob. It then resolves
 * the search directory against the project base path, rejecting "~", ".." and absolute paths
 * outside the base. The hits are grouped by file path and formatted for the requested output mode,
 * sorted by path. Every failure comes back as an "Error: ..." string instead of an exception, so
 * callers only ever receive text.
 */
package com.taldenex.devspore.tools.jetbrains;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;
import com.taldenex.devspore.tools.util.RipGrepUtils;
import com.taldenex.devspore.tools.util.SafeLineReader;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class GrepTool {
    /**
     * Joins entries in every output mode; it is a plain "\n" on all platforms.
     */
    private static final String FILE_LINE_SEPARATOR = "\n";

    /**
     * Tool description handed to the caller; the output-mode names it lists must stay in step with
     * the cases in formatResults.
     */
    public static final String DESCRIPTION = "A powerful search tool built on ripgrep\n\n  Usage:\n  - ALWAYS use Grep for search tasks. NEVER invoke `grep` or `rg` as a Bash command. The Grep tool has been optimized for correct permissions and access.\n  - Supports full regex syntax (e.g., \"log.*Error\", \"function\\s+\\w+\")\n  - Filter files with glob parameter (e.g., \"*.js\", \"**/*.tsx\") or type parameter (e.g., \"js\", \"py\", \"rust\")\n  - Output modes: \"content\" shows matching lines, \"files_with_matches\" shows only file paths (default), \"count\" shows match counts\n  - Use Task tool for open-ended searches requiring multiple rounds\n  - Pattern syntax: Uses ripgrep (not grep) - literal braces need escaping (use `interface\\{\\}` to find `interface{}` in Go code)\n  - Multiline matching: By default patterns match within single lines only. For cross-line patterns like `struct \\{[\\s\\S]*?field`, use `multiline: true`";

    public GrepTool() {
    }

    /**
     * The steps run in a fixed order: pattern syntax, then glob, then search, then formatting, so
     * a bad pattern or glob never launches a search.
     */
    public String grep(GrepRequest request, Project project) {
        try {
            // The compiled Pattern is discarded; this only lets a PatternSyntaxException reach the
            // catch below before any search starts.
            Pattern.compile(request.getPattern());

            // A null glob skips the check, but an empty glob is rejected because
            // isValidGlobPattern returns false for empty strings.
            if (Objects.nonNull(request.getGlob()) && !isValidGlobPattern(request.getGlob())) {
                log.info("Invalid glob pattern:{}", request.getGlob());
                return "Invalid glob pattern";
            }

            Map<String, List<RipGrepUtils.SearchResult>> results = ripGrepSearch(request, project);

            // An empty map means either that no line matched or that the search directory does not
            // exist; both report "No matches found".
            if (results.isEmpty()) {
                return "No matches found";
            }

            return formatResults(results, request.getOutputMode());
        } catch (PatternSyntaxException e) {
            log.info("Invalid pattern:{}", request.getPattern());
            return "Error: pattern syntax exception";
        } catch (TimeoutException e) {
            log.info("timeout exception", e);
            return "Error: grep command timed out after 20 seconds. The search may be too broad. Try narrowing the file scope or using a more specific pattern";
        } catch (SafeLineReader.LineTooLongException | SafeLineReader.TooManyLinesException e) {
            return "Error: " + e.getMessage();
        } catch (Exception e) {
            log.info("grep search exception", e);
            return "Error: execute grep search failed, " + e.getMessage();
        }
    }

    /**
     * Groups the flat result list by file path; for example, hits a.java:3, b.java:1 and a.java:7
     * become {a.java=[3, 7], b.java=[1]}. LinkedHashMap keeps first-seen order, and each formatter
     * sorts by path afterwards.
     */
    private Map<String, List<RipGrepUtils.SearchResult>> ripGrepSearch(GrepRequest request, Project project) throws IOException, TimeoutException, SafeLineReader.LineTooLongException, SafeLineReader.TooManyLinesException {
        String searchDir = validateAndBuildSearchDir(request.getPath(), project.getBasePath());
        if (Files.notExists(Paths.get(searchDir))) {
            return Collections.emptyMap();
        }
        log.info("start rip grep search...");
        List<RipGrepUtils.SearchResult> searchResults = new RipGrepUtils().search(request, searchDir, project.getBasePath());
        log.info("end rip grep search...");
        Map<String, List<RipGrepUtils.SearchResult>> results = new LinkedHashMap<>();
        searchResults.forEach(searchResult -> results.computeIfAbsent(searchResult.getFilePath(), k -> new ArrayList<>()).add(searchResult));
        return results;
    }

    /**
     * Only empty strings and NUL, LF or CR characters are refused; the glob syntax itself is left
     * for ripgrep to interpret.
     */
    private boolean isValidGlobPattern(String globPattern) {
        if (StringUtils.isEmpty(globPattern)) {
            return false;
        }
        return !globPattern.contains("\0") && !globPattern.contains("\n") && !globPattern.contains("\r");
    }

    /**
     * Turns the request path into a directory string. With base "/home/p", "src/main" gives
     * "/home/p/src/main", "./src" gives "/home/p/src" and "." gives "/home/p". With a null base, a
     * relative path is returned as given. An empty path yields the base itself.
     */
    private String validateAndBuildSearchDir(String path, String projectBasePath) throws IOException {
        if (StringUtils.isEmpty(path)) {
            return projectBasePath;
        }
        // 禁止路径遍历
        if (path.contains("~") || path.contains("..")) {
            throw new IOException("Path traversal not allowed");
        }

        boolean absolute;
        try {
            // Paths.get throws InvalidPathException for characters the platform rejects; it is
            // rethrown as an IOException and reaches grep's generic error branch.
            absolute = Paths.get(path).isAbsolute();
        } catch (Exception e) {
            throw new IOException("Path: " + path + "is Illegal");
        }
        if (absolute) {
            // When the base path is empty, an absolute path is accepted as given.
            if (StringUtils.isNotEmpty(projectBasePath) && !isInsideBase(path, projectBasePath)) {
                throw new IOException("Path traversal not allowed");
            }
            return path;
        }
        // 处理以“./”开头的相对路径
        if (path.startsWith("./") && Objects.nonNull(projectBasePath)) {
            path = projectBasePath + "/" + path.substring(2);
        } else if (path.equals(".") && Objects.nonNull(projectBasePath)) {
            path = projectBasePath;
        } else {
            if (Objects.nonNull(projectBasePath)) {
                path = projectBasePath + "/" + path;
            }
        }

        return path;
    }

    /**
     * Both sides are made absolute and normalized before comparing. Path.startsWith compares whole
     * name elements, so "/home/proj2/x" is not inside "/home/proj".
     */
    private boolean isInsideBase(String path, String projectBasePath) throws IOException {
        try {
            Path base = Paths.get(projectBasePath).toAbsolutePath().normalize();
            Path target = Paths.get(path).toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (Exception e) {
            throw new IOException("Path: " + path + "is Illegal");
        }
    }

    /**
     * Any mode other than "content" or "count" falls back to the plain file list.
     */
    private String formatResults(Map<String, List<RipGrepUtils.SearchResult>> results, String outputMode) {
        switch (outputMode) {
            case "content":
                return getContentModeResult(results);
            case "count":
                return getCountModeResult(results);
            case "files_with_matches":
            default:
                return getDefaultModeResult(results);
        }
    }

    /**
     * Emits one "path:line:text" line per match, for example "src/A.java:12:foo()". Files are in
     * sorted path order, and matches within a file keep the order the search returned them.
     */
    private String getContentModeResult(Map<String, List<RipGrepUtils.SearchResult>> results) {
        return results.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .flatMap(entry -> entry.getValue().stream()
                        .map(matchInfo -> String.format(Locale.ROOT, "%s:%d:%s",
                                entry.getKey(),
                                matchInfo.getLineNumber(),
                                matchInfo.getText())))
                .collect(Collectors.joining(FILE_LINE_SEPARATOR));
    }

    /**
     * Counts SearchResult entries per file, giving lines such as "src/A.java:3".
     */
    private String getCountModeResult(Map<String, List<RipGrepUtils.SearchResult>> results) {
        return results.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> String.format(Locale.ROOT, "%s:%d", entry.getKey(), entry.getValue().size()))
                .collect(Collectors.joining(FILE_LINE_SEPARATOR));
    }

    /**
     * Lists each matching path once, in lexicographic order, one per line.
     */
    private String getDefaultModeResult(Map<String, List<RipGrepUtils.SearchResult>> results) {
        return results.keySet().stream()
                .sorted()
                .collect(Collectors.joining(FILE_LINE_SEPARATOR));
    }

    @Data
    public static class GrepRequest {

        @JsonProperty(required = true)
        @JsonPropertyDescription("The text pattern to search for")
        private String pattern;

        @JsonProperty("path")
        @JsonPropertyDescription("The directory path to search in (default: base path)")
        private String path;

        @JsonProperty("glob")
        @JsonPropertyDescription("File pattern to filter which files to search (e.g., '*.java')")
        private String glob;

        /**
         * The initializer supplies "files_with_matches" whenever deserialization leaves the field
         * unset.
         */
        @JsonProperty(value = "output_mode", required = true)
        @JsonPropertyDescription("Output format: 'files_with_matches', 'content', or 'count' (default: 'files_with_matches')")
        private String outputMode = "files_with_matches";

        @JsonProperty("multiline")
        @JsonPropertyDescription("Enable multiline mode (default: false)")
        private boolean multiline = false;

        /**
         * This field and the ones below are not read in this class; the whole request object is
         * handed to RipGrepUtils.search.
         */
        @JsonProperty("head_limit")
        @JsonPropertyDescription("Limit output to first N lines/entries")
        private Integer headLimit;

        @JsonProperty("type")
        @JsonPropertyDescription("File type (js, py, rust, go, java, etc.) - more efficient than include")
        private String type;

        /**
         * The JSON names of this and the next four fields mirror ripgrep's short flags -i, -n, -A,
         * -B and -C.
         */
        @JsonProperty("-i")
        @JsonPropertyDescription("Case insensitive search")
        private boolean inSensitiveSearch;

        @JsonProperty("-n")
        @JsonPropertyDescription("Show line numbers (requires output_mode: 'content')")
        private boolean showLineNumbers;

        @JsonProperty("-A")
        @JsonPropertyDescription("Lines after match (requires output_mode: 'content')")
        private Integer linesAfterMatch;

        @JsonProperty("-B")
        @JsonPropertyDescription("Lines before match (requires output_mode: 'content')")
        private Integer linesBeforeMatch;

        @JsonProperty("-C")
        @JsonPropertyDescription("Lines before AND after (requires output_mode: 'content')")
        private Integer linesBeforeAndAfterMatch;
    }
}
