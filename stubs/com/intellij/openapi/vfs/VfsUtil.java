// Stand-in for the JetBrains IDE's VfsUtil: creates folders on the real disk.
package com.intellij.openapi.vfs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class VfsUtil {
    public static VirtualFile createDirectories(String path) throws IOException {
        return new VirtualFile(Files.createDirectories(Path.of(path)));
    }
}
