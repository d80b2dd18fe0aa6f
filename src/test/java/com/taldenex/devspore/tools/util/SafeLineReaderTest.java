/*
 * Feeds SafeLineReader UTF-8 text from memory and checks how readLine splits lines and enforces
 * its length limit.
 */
package com.taldenex.devspore.tools.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SafeLineReaderTest {
    private static SafeLineReader reader(String text) {
        return new SafeLineReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), 8192, 10);
    }

    @Test
    void newlineCrlfAndALoneCarriageReturnEndLines() throws Exception {
        // CR LF after b and d is one break, not two; the lone CR after that makes the empty line,
        // and the final é, two UTF-8 bytes, ends at end of input with no break after it.
        try (SafeLineReader reader = reader("a\nb\r\nc\rd\r\n\ré")) {
            assertEquals("a", reader.readLine());
            assertEquals("b", reader.readLine());
            assertEquals("c", reader.readLine());
            assertEquals("d", reader.readLine());
            assertEquals("", reader.readLine());
            assertEquals("é", reader.readLine());
            assertNull(reader.readLine());
        }
    }

    @Test
    void aLinePastTheLimitThrows() throws Exception {
        // Limits below 1024 are raised to 1024.
        try (SafeLineReader reader = reader("x".repeat(1024) + "\n" + "y".repeat(1025))) {
            // A line of exactly 1024 chars still comes back whole; the next one, at 1025, throws.
            assertEquals(1024, reader.readLine().length());
            assertThrows(SafeLineReader.LineTooLongException.class, reader::readLine);
        }
    }
}
