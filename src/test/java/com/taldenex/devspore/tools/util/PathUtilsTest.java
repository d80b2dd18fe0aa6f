/*
 * Tests PathUtils on line endings, writing and replacing files, resolving paths and extensions,
 * checking search folders, and creating folders. Only the temp folder and the working folder are
 * used.
 */
package com.taldenex.devspore.tools.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PathUtilsTest {
    @TempDir
    Path dir;

    @Test
    void detectsAndNormalisesLineEndings() {
        assertEquals("CRLF", PathUtils.detectLineEnding("a\r\nb"));
        assertEquals("LF", PathUtils.detectLineEnding("a\nb"));
        // Text with no line break counts as LF.
        assertEquals("LF", PathUtils.detectLineEnding("ab"));
        // A lone \r also counts as a line break, so "b\rc" becomes two lines.
        assertEquals("a\nb\nc\n", PathUtils.normalizeLineEndings("a\r\nb\rc\n", "LF"));
        assertEquals("a\r\nb\r\nc\r\n", PathUtils.normalizeLineEndings("a\r\nb\rc\n", "CRLF"));
    }

    @Test
    void writesAndReplacesFiles() throws IOException {
        Path file = dir.resolve("a.txt");
        // Mixed LF and CRLF input is written entirely as CRLF and read back unchanged.
        PathUtils.writeFileWithLineEnding(file, "a\nb\r\nc", "CRLF");
        assertEquals("a\r\nb\r\nc", PathUtils.readFileWithOriginalLineEndings(file));
        PathUtils.safeWriteFile(file, "新的 content", StandardCharsets.UTF_8);
        assertEquals("新的 content", Files.readString(file));
        // After a replace, exactly one file is left in the folder, so no extra file remains beside
        // it.
        try (var files = Files.list(dir)) {
            assertEquals(1, files.count());
        }
    }

    @Test
    void resolvesPathsAndExtensions() {
        Path workDir = Paths.get(System.getProperty("user.dir"));
        // A relative path is resolved against user.dir and normalized, so "x/./y/../b" becomes
        // x/b.
        assertEquals(workDir.resolve("x/b"), PathUtils.getAbsolutePath("x/./y/../b"));
        assertEquals(Paths.get("/b"), PathUtils.getAbsolutePath("/a/../b"));
        assertEquals(workDir, PathUtils.getAbsolutePath(""));
        // Only the last dot counts. A name that begins with a dot has no extension, and a dot in a
        // folder name, as in user.name, doesn't count either.
        assertEquals("gz", PathUtils.getFileExtension("dir/a.tar.gz"));
        assertEquals("", PathUtils.getFileExtension(".bashrc"));
        assertEquals("", PathUtils.getFileExtension("/home/u/.bashrc"));
        assertEquals("", PathUtils.getFileExtension("/home/user.name/Makefile"));
    }

    @Test
    void buildsSearchDirsUnderTheProjectAndRefusesTraversal() throws IOException {
        // "" and "." give the project root, and a relative path is joined to it.
        assertEquals("/proj", PathUtils.validateAndBuildSearchDir("", "/proj"));
        assertEquals("/proj", PathUtils.validateAndBuildSearchDir(".", "/proj"));
        assertEquals("/proj/x", PathUtils.validateAndBuildSearchDir("./x", "/proj"));
        assertEquals("/proj/x", PathUtils.validateAndBuildSearchDir("x", "/proj"));
        // An absolute path is returned as given, even outside the project.
        assertEquals("/abs/x", PathUtils.validateAndBuildSearchDir("/abs/x", "/proj"));
        // Climbing out with ".." and a path starting with "~" both throw IOException.
        assertThrows(IOException.class, () -> PathUtils.validateAndBuildSearchDir("x/../..", "/proj"));
        assertThrows(IOException.class, () -> PathUtils.validateAndBuildSearchDir("~/x", "/proj"));
    }

    @Test
    void getOrCreateDirectoryMakesANewFolderButNotOverAFile() throws IOException {
        Path folder = dir.resolve("new/deeper");
        assertTrue(PathUtils.getOrCreateDirectory(folder.toString()).isDirectory());
        assertTrue(Files.isDirectory(folder));
        Path file = Files.writeString(dir.resolve("f.txt"), "x");
        // A path that names an existing file gives null rather than a folder.
        assertNull(PathUtils.getOrCreateDirectory(file.toString()));
    }
}
