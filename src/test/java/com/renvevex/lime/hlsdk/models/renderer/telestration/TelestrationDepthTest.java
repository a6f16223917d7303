/*
 * Checks that the depth manager turns session z indexes into evenly spaced OpenGL depths by rank,
 * and that the drawables' natural order then sorts them from bottom to top.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class TelestrationDepthTest {

    private static TelestrationDrawable drawable(String uid, int gssZIndex) {
        // An empty anonymous subclass, so the test sees the base class's own depth and ordering.
        return new TelestrationDrawable("owner", uid, gssZIndex, "#FF0000") {
        };
    }

    @Test
    public void depthFollowsTheSessionZIndexAndSetsTheDrawOrder() {
        TelestrationDrawable top = drawable("top", 7);
        TelestrationDrawable bottom = drawable("bottom", 1);
        TelestrationDrawable middle = drawable("middle", 3);
        List<TelestrationDrawable> drawables = new ArrayList<>(Arrays.asList(top, bottom, middle));

        TelestrationDepthManager.INSTANCE.invalidateOpenGLZIndex(drawables);
        // Indexes 1, 3 and 7 get 0, 1 and 2 times Z_INDEX_STEP, by rank, so the gaps between the
        // session values are not kept.
        assertEquals(0f, bottom.openGLZIndex, 1e-6);
        assertEquals(TelestrationDepthManager.Z_INDEX_STEP, middle.openGLZIndex, 1e-6);
        assertEquals(2 * TelestrationDepthManager.Z_INDEX_STEP, top.openGLZIndex, 1e-6);

        Collections.sort(drawables);
        assertEquals(Arrays.asList(bottom, middle, top), drawables);
    }
}
