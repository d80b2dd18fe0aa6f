// Stand-in for the JetBrains IDE's VirtualFile: a file or folder on the real disk.
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Path;

public class VirtualFile {
    private final Path path;

    VirtualFile(Path path) {
        this.path = path;
    }

    public boolean isDirectory() {
        return Files.isDirectory(path);
    }
}
