/*
 * Rewrites Windows-style paths inside a shell command so that their backslashes become forward
 * slashes. extractWindowsPaths finds candidate paths outside quotes and convertToUnixPaths builds
 * the slash form of each. replaceSourcePath then swaps them into the command by index, so the two
 * lists must keep the same length and order. Quoted text is left untouched at every stage.
 */
package com.taldenex.devspore.tools.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinuxCommandPathConverter {


    /**
     * 将Linux命令中的windows格式路径，如：C:\tmp\dest\a.json 转换成 C:/tmp/dest/a.json
     *
     * @param command Linux命令
     * @return 替换路径后的命令
     */
    public static String convertWindowsPathToUnixPath(String command) {
        List<String> paths = extractWindowsPaths(command);
        List<String> unixPaths = convertToUnixPaths(paths);
        // For example, cat C:\tmp\a.json 'D:\x' becomes cat C:/tmp/a.json 'D:\x', because the
        // quoted path is never extracted and never replaced.
        return replaceSourcePath(command, paths, unixPaths);
    }

    /**
     * 将Linux命令中的windows格式路径，如：C:\tmp\dest\a.json、.\a.json 提取出来
     *
     * @param command Linux命令
     * @return 提取出的windows格式路径列表
     */
    public static List<String> extractWindowsPaths(String command) {
        if (command == null || command.isEmpty()) {
            return new ArrayList<>();
        }

        // 先简单处理：移除单引号和双引号内的内容
        StringBuilder cleanCommand = new StringBuilder();
        // Quoted text is dropped together with its quotes, and an unclosed quote drops everything
        // after it.
        char quoteChar = 0; // 用于跟踪引号类型：0表示不在引号内，'表示在单引号内，"表示在双引号内

        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (quoteChar == 0) {
                if (c == '\'' || c == '"') {
                    quoteChar = c;
                } else {
                    cleanCommand.append(c);
                }
            } else {
                if (c == quoteChar) {
                    quoteChar = 0;
                }
            }
        }

        // 按空白字符分割命令
        String[] tokens = cleanCommand.toString().split("\\s+");
        List<String> paths = new ArrayList<>();

        for (String token : tokens) {
            // Only three shapes are kept: a drive letter with colon and backslash, .\ and ..\,
            // each followed by a character other than a backslash. So C:\ alone and C:\\tmp are
            // skipped. Character.isLetter accepts any Unicode letter as the drive.
            if (!token.isEmpty() && token.contains("\\")) {
                // 检查是否是绝对路径格式（以盘符开头后跟冒号和反斜杠）或相对路径格式（以.\或..\开头）
                if (token.length() >= 3 && Character.isLetter(token.charAt(0)) && token.charAt(1) == ':' && token.charAt(2) == '\\') {
                    // 检查盘符后是否还有路径内容
                    if (token.length() > 3) {
                        char nextChar = token.charAt(3);
                        // 确保有有效的路径内容（不是单独的\）
                        if (nextChar != '\\' && nextChar != ' ') {
                            paths.add(token);
                        }
                    }
                } else if (token.length() >= 2 && token.charAt(0) == '.' && token.charAt(1) == '\\') {
                    // 检查相对路径是否有有效内容
                    if (token.length() > 2) {
                        char nextChar = token.charAt(2);
                        if (nextChar != '\\' && nextChar != ' ') {
                            paths.add(token);
                        }
                    }
                } else if (token.length() >= 3 && token.charAt(0) == '.' && token.charAt(1) == '.' && token.charAt(2) == '\\') {
                    // 检查相对路径是否有有效内容
                    if (token.length() > 3) {
                        char nextChar = token.charAt(3);

                        if (nextChar != '\\' && nextChar != ' ') {
                            paths.add(token);
                        }
                    }
                }
            }
        }

        // Duplicates stay in the list; the first replacement pass rewrites every whole occurrence,
        // so a later pass for the same path finds nothing.
        return paths;
    }

    /**
     * 将windows格式路径，如：C:\tmp\dest\a.json 转换成 C:/tmp/dest/a.json
     *
     * @param windowsPaths 原始列表
     * @return 转换后的新列表（原列表不变）
     */
    public static List<String> convertToUnixPaths(List<String> windowsPaths) {
        // Returns a list of the same size and order as the input, which replaceSourcePath pairs by
        // index; null and empty entries pass through unchanged.
        List<String> unixPaths = new ArrayList<>();

        for (String path : windowsPaths) {
            if (path == null || path.isEmpty()) {
                unixPaths.add(path);
                continue;
            }

            // 替换反斜杠为正斜杠
            String normalized = path.replace('\\', '/');

            // 移除多余的斜杠（但保留Windows盘符前缀如"C:"）
            // 匹配连续两个或更多的斜杠，并替换为一个
            String unixPath = normalized.replaceAll("/{2,}", "/");

            // 特殊处理：保留Windows盘符（如C:）
            // 如果路径以字母和冒号开头（如C:/），确保不丢失
            unixPath = unixPath.replaceAll("([a-zA-Z]):/{2,}", "$1:/");

            // Backslashes are now slashes and runs of them are single, so .\a\\b has become ./a/b.
            unixPaths.add(unixPath);
        }

        return unixPaths;
    }

    private static String replaceSourcePath(String source, List<String> sourcePath, List<String> distPath) {
        for (int i = 0; i < sourcePath.size(); i++) {
            // Quoted text is matched first and kept; a path is replaced only where it stands whole,
            // so one that begins a longer path leaves that one for its own turn.
            String dist = distPath.get(i);
            // The lookarounds let a path start and end only at the command's ends, at whitespace
            // or at a quote character; Pattern.quote makes the backslashes in the path literal.
            Pattern quotedOrPath = Pattern.compile("'[^']*'?|\"[^\"]*\"?|(?<![^\\s'\"])"
                    + Pattern.quote(sourcePath.get(i)) + "(?![^\\s'\"])");
            // quoteReplacement stops backslashes and dollar signs in the kept quoted text or in
            // the new path from being read as escapes or group references.
            source = quotedOrPath.matcher(source).replaceAll(match -> Matcher.quoteReplacement(
                    match.group().startsWith("'") || match.group().startsWith("\"") ? match.group() : dist));
        }
        return source;
    }
}
