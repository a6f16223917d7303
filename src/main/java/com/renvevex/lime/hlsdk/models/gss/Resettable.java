/*
 * Interface for objects that can put their state back to defaults, as CallControlState does.
 */
package com.renvevex.lime.hlsdk.models.gss;

public interface Resettable
{
    void reset();
}
