/*
 * Appends one line per call to the file at the given path, opening it in append mode and closing
 * it again each time; the method is synchronized, so lines written from several threads through
 * one instance do not interleave.
 */
package com.welbefen.call.service;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends time-stamped lines to the service's log file.
 */
public class FileLogger {
    private final String filePath;

    public FileLogger(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public synchronized void writeLine(String line) throws IOException {
        try (Writer writer = new FileWriter(filePath, true)) {
            // Each line is the local time to milliseconds in yyyy-MM-dd HH:mm:ss.SSS form, a
            // space, the text and a newline.
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line + "\n");
        }
    }
}
