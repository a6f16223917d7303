/*
 * Adds a knowledge overlay with no pose to the singleton telestration manager, hit-tests touches
 * against it in a 1600x900 view, and then drags it. The SDK component holder and an identity photo
 * transform are set first so that screen points map directly onto annotation space. tearDown
 * clears the shared models so later tests start empty.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.renvevex.lime.hlsdk.controllers.qko.QkoSelectedModel;
import com.renvevex.lime.hlsdk.di.SdkComponentHolder;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.LetterboxTransformController;
import com.renvevex.lime.hlsdk.models.renderer.Texture;
import com.renvevex.lime.hlsdk.models.renderer.TextureProvider;
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.ModelMatrixHolderImpl;
import com.renvevex.lime.hlsdk.models.renderer.telestration.selection.PlaneHolderImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An overlay on the annotation layer is picked by a touch inside its screen box and follows a drag.
 */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeSelectionTest {
    private static final Rect VIEW = new Rect(0, 0, 1600, 900);

    @After
    public void tearDown() {
        TelestrationManager.getInstance().clearTelestrationModels();
    }

    @Test
    public void hitTestSelectsTheOverlayAndADragMovesIt() {
        SdkComponentHolder.INSTANCE.initialize(RuntimeEnvironment.getApplication());
        HLGssVideoManager.INSTANCE.setPhotoTransformationMatrix(LetterboxTransformController.Companion.getIDENTITY_MATRIX().clone());
        // Returns no texture and does nothing, so the overlay can be built and hit-tested without
        // a GL texture.
        TextureProvider noTexture = new TextureProvider() {
            @Override
            public void createTexture() {
            }

            @Override
            public Texture getTexture() {
                return null;
            }

            @Override
            public void release() {
            }
        };
        TelestrationModelQKO model = TelestrationManager.getInstance().getTelestrationModelQKO();
        // Without a pose the overlay is 0.4 of the annotation space, centred: 160..1440 by 90..810.
        TelestrationDrawableKnowledge overlay = model.addOverlayImage(new TelestrationDrawableKnowledge(
                noTexture, "helper-1", "k1", 1, new ModelMatrixHolderImpl(null), new PlaneHolderImpl()));

        QkoSelectedModel selected = model.hitTest(new PointF(800, 450), VIEW);
        assertEquals("k1", selected.getUid());
        assertEquals("helper-1", selected.getOwner());
        assertBox(new RectF(160, 90, 1440, 810), selected.getPosition());
        // x 100 lies left of the box's left edge at 160, so nothing is hit.
        assertNull(model.hitTest(new PointF(100, 450), VIEW));

        // A drag of 160 px is a tenth of the annotation width.
        QkoSelectedModel moved = overlay.translate(new PointF(800, 450), new PointF(960, 450), VIEW);
        // Both side edges move by the drag's 160 px: 160 becomes 320 and 1440 becomes 1600, while
        // the top and bottom stay where they were.
        assertBox(new RectF(320, 90, 1600, 810), moved.getPosition());
        assertEquals("k1", model.hitTest(new PointF(1500, 450), VIEW).getUid());
        // x 200 was inside the box before the drag and is now left of its new edge at 320.
        assertNull(model.hitTest(new PointF(200, 450), VIEW));
    }

    private static void assertBox(RectF expected, RectF actual) {
        // Each edge may differ by up to half a pixel, which absorbs float rounding in the mapping.
        assertEquals(expected.left, actual.left, 0.5);
        assertEquals(expected.top, actual.top, 0.5);
        assertEquals(expected.right, actual.right, 0.5);
        assertEquals(expected.bottom, actual.bottom, 0.5);
    }
}
