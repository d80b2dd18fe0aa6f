// Stand-in for the JetBrains IDE's LocalFileSystem: finds files on the real disk.
package com.intellij.openapi.vfs;

import java.nio.file.Files;
import java.nio.file.Path;

public class LocalFileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    public static LocalFileSystem getInstance() {
        return INSTANCE;
    }

    /**
     * Null when nothing stands at the path.
     */
    public VirtualFile refreshAndFindFileByPath(String path) {
        Path file = Path.of(path);
        return Files.exists(file) ? new VirtualFile(file) : null;
    }
}
