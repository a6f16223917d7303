/*
 * Hash helper: adds a boolean's hash to seed, then multiplies by b.
 */
package com.renvevex.lime.hlsdk.controllers;

public final class  HashUtil {
    public static int combineHash(boolean a, int seed, int b) {
        return (Boolean.hashCode(a) + seed) * b;
    }
}
