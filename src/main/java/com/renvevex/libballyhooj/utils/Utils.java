package com.renvevex.libballyhooj.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Utils {
    private Utils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /**
     * Copies the stream to its end and returns the number of bytes copied.
     */
    public static long transferTo(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    /**
     * Trims the url and escapes its spaces; an empty url gives null.
     */
    public static String getSanitizedUrl(String url) {
        if (url == null || url.trim().isEmpty())
            return null;
        return url.trim().replace(" ", "%20");
    }

    /**
     * Numbers from an XML-RPC array as floats; a null array gives null.
     */
    public static float[] getFloatArrayFromObjectArray(Object[] values) {
        if (values == null)
            return null;
        float[] result = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i] == null ? 0f : ((Number) values[i]).floatValue();
        }
        return result;
    }

    public static String convertToMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
