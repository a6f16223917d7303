/*
 * copyOfRange passes straight to java.util.Arrays.copyOfRange and keeps its zero padding past the
 * end and its range exceptions.
 */
package com.renvevex.libballyhooj.utils;

/**
 * Helpers for older platform versions.
 */
public final class Support {
    private Support() {
    }

    public static final class Arrays {
        private Arrays() {
        }

        public static byte[] copyOfRange(byte[] original, int from, int to) {
            return java.util.Arrays.copyOfRange(original, from, to);
        }
    }
}
