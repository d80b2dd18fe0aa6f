/*
 * Backslashes in bare Windows paths become slashes, including relative .\ and ..\ forms. Quoted
 * text, URLs and a bare drive such as C:\ stay as they are, while E:\a becomes E:/a.
 */
package com.taldenex.devspore.tools.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LinuxCommandPathConverterTest {
    @Test
    void turnsWindowsPathsToForwardSlashes() {
        assertEquals("cp C:/tmp/dest/a.json ./b.json ../up/c.txt",
                LinuxCommandPathConverter.convertWindowsPathToUnixPath("cp C:\\tmp\\dest\\a.json .\\b.json ..\\up\\c.txt"));
    }

    @Test
    void leavesQuotedTextUrlsAndBareDrivesAlone() {
        assertEquals("echo 'D:\\keep\\me' \"x\\y\" https://host/a/b C:\\ E:/a",
                LinuxCommandPathConverter.convertWindowsPathToUnixPath("echo 'D:\\keep\\me' \"x\\y\" https://host/a/b C:\\ E:\\a"));
    }
}
