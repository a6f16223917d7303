package com.renvevex.lime.hlsdk.misc;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads this app's log for a diagnostic upload.
 */
public final class LogFileReader {
    private LogFileReader() {
    }

    /**
     * The log as logcat holds it for this process, or null without a context.
     */
    public static byte[] readLogBytes(Context context) throws IOException {
        if (context == null)
            return null;
        Process process = new ProcessBuilder("logcat", "-d", "-v", "time").redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
