/*
 * Single onCancel callback, unrelated by type to DismissListener.
 */
package com.renvevex.lime.hlsdk.controllers;

public interface Dismissable {
    void onCancel();
}
