/*
 * Reads UTF-8 text line by line, one character at a time, and throws LineTooLongException instead
 * of buffering a line longer than the configured limit. A line ends at "\n", "\r\n" or a lone
 * "\r", and the terminator is not returned. TooManyLinesException is only declared here; callers
 * that cap line counts throw it.
 */
package com.taldenex.devspore.tools.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class SafeLineReader implements AutoCloseable {

    private static final int DEFAULT_BUFFER_SIZE = 8192;

    /**
     * Default cap of 102400 characters per line.
     */
    private static final int DEFAULT_MAX_LINE_LENGTH = 100 * 1024;

    private static final int MIN_MAX_LINE_LENGTH = 1024;

    private final BufferedReader reader;

    private final int maxLineLength;

    public SafeLineReader(InputStream inputStream) {
        this(inputStream, DEFAULT_BUFFER_SIZE, DEFAULT_MAX_LINE_LENGTH);
    }

    public SafeLineReader(InputStream inputStream, int bufferSize, int maxLineLength) {
        if (inputStream == null) {
            throw new IllegalArgumentException("InputStream cannot be null");
        }
        // Limits below MIN_MAX_LINE_LENGTH are raised to it; for example, a requested limit of 500
        // becomes 1024.
        this.maxLineLength = Math.max(maxLineLength, MIN_MAX_LINE_LENGTH);
        this.reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8),
                bufferSize
        );
    }

    /**
     * Returns null only at end of stream when nothing was read; a final line without a terminator
     * is still returned. A line of exactly maxLineLength characters is accepted. The next
     * character makes the loop exit and throw, leaving the rest of that line unread.
     */
    public String readLine() throws IOException, LineTooLongException {
        StringBuilder line = new StringBuilder();
        int currentChar;

        do {

            currentChar = reader.read();
            if (currentChar == -1) {
                return line.length() == 0 ? null : line.toString();
            }

            char c = (char) currentChar;

            if (c == '\r') {
                // Remember the position so a lone '\r' can push back the following character
                reader.mark(2);
                int nextChar = reader.read();
                // For "\r\n" both characters are consumed. Otherwise the reader is reset, so the
                // character after '\r' is left for the next call.
                if (nextChar != '\n' && nextChar != -1) {
                    reader.reset();
                    if (reader.read() == nextChar) {
                        reader.reset();
                    }
                }
                return line.toString();
            }

            if (c == '\n') {
                return line.toString();
            }

            line.append(c);


        } while (line.length() <= maxLineLength);

        throw new LineTooLongException(
                "Line exceeds maximum allowed length of " + maxLineLength + " characters"
        );
    }

    public static class LineTooLongException extends Exception {
        public LineTooLongException(String message) {
            super(message);
        }
    }

    public static class TooManyLinesException extends Exception {
        public TooManyLinesException(String message) {
            super(message);
        }
    }

    @Override
    public void close() throws IOException {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            // Close failures are rethrown with a message naming this reader and the original
            // exception as the cause.
            throw new IOException("Failed to close SafeLineReader", e);
        }
    }
}
