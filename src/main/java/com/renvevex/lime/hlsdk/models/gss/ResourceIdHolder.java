/*
 * Wraps one resource id string; the final field and getter give the same value.
 */
package com.renvevex.lime.hlsdk.models.gss;

public class ResourceIdHolder
{
    public final String value;

    public ResourceIdHolder(final String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
