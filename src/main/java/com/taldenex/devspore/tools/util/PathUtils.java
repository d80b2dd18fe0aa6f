/*
 * Collects file helpers: path resolution against the working directory, line-ending detection and
 * conversion, and a write that replaces the target through a temporary file. It also covers
 * extension parsing, search-directory building under a project root, and an IntelliJ virtual-file
 * directory lookup. Reading and the line-ending writer always use UTF-8. detectLineEnding returns
 * the same CRLF and LF labels that writeFileWithLineEnding and normalizeLineEndings test for, so a
 * detected style can be passed straight back when writing.
 */
package com.taldenex.devspore.tools.util;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class PathUtils {
    /**
     * 获取绝对路径，相对路径基于当前工作目录解析
     */
    public static Path getAbsolutePath(String filePath) {

        // 默认使用当前工作目录
        Path defaultWorkDir = Paths.get(System.getProperty("user.dir"));

        // 如果指定了路径，使用指定的路径
        if (filePath != null && !filePath.isEmpty()) {
            // A null or empty path yields the working directory as is. Otherwise a relative path
            // is resolved against it, and normalize removes . and .. segments, so a/../b gives the
            // working directory plus b.
            Path path = Paths.get(filePath);
            if (!path.isAbsolute()) {
                path = defaultWorkDir.resolve(path);
            }
            return path.normalize();
        }
        return defaultWorkDir;
    }

    /**
     * 检查文件是否应该被忽略
     */
    public static boolean isIgnored(Path path) {
        // TODO: 实现文件忽略逻辑
        return false;
    }

    /**
     * 检测文件编码
     */
    public static Charset detectFileEncoding(Path filePath) {
        // 默认使用 UTF-8
        return StandardCharsets.UTF_8;
    }

    /**
     * 以指定换行符写入文件
     */
    public static void writeFileWithLineEnding(Path filePath, String content, String lineEnding) throws IOException {
        // Only the exact label CRLF selects Windows breaks, and any other value writes LF.
        // Existing CRLF pairs are collapsed first so they do not become \r\r\n, but a lone \r is
        // kept here, unlike in normalizeLineEndings. Files.write creates or truncates the file.
        if (lineEnding.equals("CRLF")) {
            String crlfContent = content.replace("\r\n", "\n").replace("\n", "\r\n");
            Files.write(filePath, crlfContent.getBytes(StandardCharsets.UTF_8));
        } else {
            String lfContent = content.replace("\r\n", "\n").replace("\r", "\n");
            Files.write(filePath, lfContent.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static String suggestClosestFile(Path path) {
        // 不尝试建议其他文件，直接返回 null
        return null;
    }

    /**
     * 读取文件内容并保持原始换行符
     */
    public static String readFileWithOriginalLineEndings(Path filePath) throws IOException {
        // Decodes the whole file as UTF-8 and leaves line breaks as they are; bytes that are not
        // valid UTF-8 become replacement characters instead of causing an error.
        byte[] bytes = Files.readAllBytes(filePath);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 检测文件内容的换行符格式
     */
    public static String detectLineEnding(String content) {
        // Mixed content counts as CRLF as soon as one CRLF pair appears; content with no newline
        // at all is labelled LF.
        if (content.contains("\r\n")) {
            return "CRLF";
        } else if (content.contains("\n")) {
            return "LF";
        } else {
            // 默认使用 LF
            return "LF";
        }
    }

    /**
     * 标准化换行符
     */
    public static String normalizeLineEndings(String content, String lineEnding) {
        if (lineEnding.equals("CRLF")) {
            // Order matters: CRLF pairs shrink to LF first and lone CR follows, so the final
            // expansion cannot double anything. For example, a\r\nb\rc becomes a\r\nb\r\nc.
            return content.replace("\r\n", "\n").replace("\r", "\n").replace("\n", "\r\n");
        } else {
            return content.replace("\r\n", "\n").replace("\r", "\n");
        }
    }

    /**
     * 安全地写入文件（原子操作）
     */
    public static void safeWriteFile(Path filePath, String content, Charset encoding) throws IOException {
        // 创建临时文件
        Path tempFile = Files.createTempFile(filePath.getParent(), ".tmp", null);

        // The temporary file is created in the target's own directory, because an atomic move
        // generally needs the source and target on the same file system.
        try {
            // 写入临时文件
            Files.writeString(tempFile, content, encoding);

            // 原子性地替换原文件
            Files.move(tempFile, filePath,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);

        } finally {
            // 清理临时文件
            if (Files.exists(tempFile)) {
                // After a successful move the temporary file no longer exists, so this branch only
                // removes it when writing or moving failed.
                Files.delete(tempFile);
            }
        }
    }

    public static String getFileExtension(String filePath) {
        String ext = "";
        // For a.txt the dot at index 1 passes and txt is returned. For dir/.bashrc the dot sits
        // right after the slash, so the result is empty. A name ending in a dot also gives an
        // empty string.
        int i = filePath.lastIndexOf('.');
        // The dot must stand in the file name, after its first character.
        if (i > Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\')) + 1) {
            ext = filePath.substring(i + 1);
        }
        return ext;
    }

    public static VirtualFile getOrCreateDirectory(String dirPath) {
        LocalFileSystem lfs = LocalFileSystem.getInstance();

        // 先尝试查找目录
        VirtualFile dir = lfs.refreshAndFindFileByPath(dirPath);
        if (dir == null) {
            try {
                dir = VfsUtil.createDirectories(dirPath);
            } catch (IOException e) {
                return null;
            }
        }

        // Null is returned when creation fails or when the path names something that is not a
        // directory.
        if (dir == null || !dir.isDirectory()) {
            return null;
        }
        return dir;
    }

    public static String validateAndBuildSearchDir(String path, String projectBasePath) throws IOException {
        // With no path the project root is returned as is, and that root may itself be null.
        if (StringUtils.isEmpty(path)) {
            // 使用项目根目录
            return projectBasePath;
        } else {
            // Any ~ or .. anywhere is rejected, including names such as a..b. This runs before the
            // absolute check, so absolute paths are rejected too.
            if (path.contains("~")|| path.contains("..")) {
                // 安全检查：不允许回溯到父目录
                throw new IOException("Path traversal not allowed");
            }
            // Paths.get throws InvalidPathException for a malformed string, which is rewrapped
            // here as an IOException.
            try {
                // 只处理绝对路径，其他情况走项目根目录
                if(Paths.get(path).isAbsolute()){
                    return path;
                }
            } catch (Exception e){
                throw new IOException("Path: "+ path +"is Illegal");
            }

            // Relative paths are joined to the project root with a slash: ./src and src both give
            // root/src, and . gives the root itself. With no root, the relative path is returned
            // unchanged.
            if(path.startsWith("./") && Objects.nonNull(projectBasePath)){
                path = projectBasePath + "/" + path.substring(2);
            } else if(path.equals(".") && Objects.nonNull(projectBasePath)){
                path = projectBasePath;
            } else if (Objects.nonNull(projectBasePath)){
                path = projectBasePath + "/" +path;
            }
        }
        return path;
    }
}
