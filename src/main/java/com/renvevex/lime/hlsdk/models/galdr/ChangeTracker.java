/*
 * Remembers a workspace id and, on refresh, switches the WorkspaceManager to it when the current
 * workspace differs. hasChanged separately compares the current id with the saved one.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;

import com.renvevex.libballyhooj.deferred.Deferred;

public class ChangeTracker
{
    /**
     * -1 means nothing is stored, and refresh then changes nothing.
     */
    public int storedValue = -1;
    public final WorkspaceManager source;

    public ChangeTracker(final WorkspaceManager source)
    {
        this.source = source;
    }

    public boolean hasChanged(final Context ctx)
    {
        return (source.getCurrentWorkspaceId() != source.readSavedWorkspaceId(ctx));
    }

    // switches to the stored workspace if it differs from the current one
    public Deferred refresh()
    {
        Deferred result = new Deferred();
        result.resolve(true);
        if (storedValue == -1) return result;
        // Example: with storedValue 5 and current 3, refresh switches to 5. With current 5, it
        // returns the already resolved true Deferred.
        if (source.getCurrentWorkspaceId() != storedValue)
        {
            result = source.switchWorkspaceWithCallback(storedValue, false);
        }

        return result;
    }

    public void setStoredValue(final int value)
    {
        storedValue = value;
    }
}
