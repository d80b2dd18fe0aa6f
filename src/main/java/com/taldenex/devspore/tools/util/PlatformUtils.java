/*
 * Reads os.name once, when the class loads. Locale.ROOT lower-cases it the same way in any default
 * locale, so a name like "Windows 10" becomes "windows 10" and passes the startsWith check.
 */
package com.taldenex.devspore.tools.util;

import java.io.File;
import java.util.Locale;

public class PlatformUtils {
    private static final String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.ROOT);

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    /**
     * The OS's first word and the JVM's arch, for example "linux-amd64" or "linux-aarch64".
     */
    public static String getPlatform() {
        // Only the text before the first space is kept, so "windows 10" gives "windows".
        return OS_NAME.split(" ")[0] + "-" + System.getProperty("os.arch").toLowerCase(Locale.ROOT);
    }

    public static void setExecutablePermissions(File file) {
        file.setExecutable(true);
    }
}
