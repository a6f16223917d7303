/*
 * Works one touch through the letterbox maths from end to end. The video manager singleton's
 * controller is given a 1200×900 screen and a 1600×900 shared frame, and its photo matrix must
 * scale the frame and centre it. The telestration utilities then map the same screen point to
 * image pixels and to annotation space. Finally, the annotation point goes back through a
 * telestration model's scale and model matrices to clip space, where it must land on the touched
 * pixel.
 */
package com.renvevex.lime.hlsdk.models.gss;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.util.SizeF;

import com.renvevex.lime.hlsdk.models.renderer.Buffer;
import com.renvevex.lime.hlsdk.models.renderer.BufferHandle;
import com.renvevex.lime.hlsdk.models.renderer.Renderable;
import com.renvevex.lime.hlsdk.models.renderer.Shader;
import com.renvevex.lime.hlsdk.models.renderer.ShaderRole;
import com.renvevex.lime.hlsdk.models.renderer.Texture;
import com.renvevex.lime.hlsdk.models.renderer.TextureRaw;
import com.renvevex.lime.hlsdk.models.renderer.telestration.ControlPoint;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationModel;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationUtil;

import java.nio.FloatBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Wide video on a 4:3 screen is letterboxed; touches map through the box to the image and to the
 * annotation layer, and the renderer's matrices bring an annotation back to the touched pixel.
 */
@RunWith(RobolectricTestRunner.class)
public class LetterboxTransformTest {
    /**
     * Taken from the singleton, so its state outlives the test; tearDown turns letterboxing off
     * and drops the renderables.
     */
    private final LetterboxTransformController controller = HLGssVideoManager.INSTANCE.getLetterboxTransformController();

    @After
    public void tearDown() {
        controller.onLetterboxStateChanged(false);
        controller.onRenderablesReset();
    }

    /** The shared video frame; only its size matters here. */
    private static Renderable sharedVideo(int width, int height) {
        // Only the role and the size given to the constructor matter to the controller here; every
        // other method does nothing or returns null or an empty array.
        return new Renderable(ShaderRole.SHARING, width, height, false) {
            @Override
            public void disable(Shader shader) {
            }

            @Override
            public void enable(Shader shader, int textureLocation, RectF rect, boolean skipScale) {
            }

            @Override
            public Buffer.ImageEnum getInputImageType() {
                return Buffer.ImageEnum.ARGB;
            }

            @Override
            public FloatBuffer getPrimaryTextureCoordinates() {
                return null;
            }

            @Override
            public float[] getPrimaryTextureMatrix() {
                return null;
            }

            @Override
            public TextureRaw getPrimaryTexture() {
                return null;
            }

            @Override
            public void updateWithHandle(BufferHandle handle) {
            }

            @Override
            public Texture[] getTextures() {
                return new Texture[0];
            }
        };
    }

    @Test
    public void screenPointMapsToImageAndAnnotationAndBack() {
        controller.onLetterboxStateChanged(true);
        controller.onScreenSizeChanged(1200, 900);
        // The frame is 16:9 and the screen 4:3, so the frame fits the 1200 width at 1200 × 9 / 16
        // = 675 high, and 675 / 900 = 0.75.
        controller.onSharingRenderableUpdate(sharedVideo(1600, 900));

        // 16:9 on 4:3: scaled by 0.75 and centred, so the box starts 12.5% in.
        float[] photo = HLGssVideoManager.INSTANCE.getPhotoTransformationMatrix();
        // In the column-major layout that android.opengl.Matrix uses, elements 0 and 5 are the x
        // and y scale, and 12 and 13 are the translation.
        assertEquals(0.75f, photo[0], 1e-6);
        assertEquals(0.75f, photo[5], 1e-6);
        assertEquals(0.125f, photo[12], 1e-6);
        assertEquals(0.125f, photo[13], 1e-6);

        Rect screen = new Rect(0, 0, 1200, 900);
        RectF screenF = new RectF(screen);
        ControlPoint touch = new ControlPoint(new PointF(600, 300));
        // The asserted values fit the 675-high box, which starts (900 − 675) / 2 = 112.5 down: x
        // is 600 / 1200 × 1600 = 800, and y is (300 − 112.5) / 675 × 900 = 250.
        TelestrationUtil.convertScreenPointToImagePoint(touch, screenF, new SizeF(1600, 900));
        assertEquals(800f, touch.getImagePoint().x, 0.01);
        assertEquals(250f, touch.getImagePoint().y, 0.01);

        // The asserted y is 1 − 250 / 900, the image point's height fraction counted from the
        // bottom, and x sits at half the width.
        PointF annotation = TelestrationUtil.convertScreenCoordinatesToAnnotationSpaceCoordinate(new PointF(600, 300), screenF);
        assertEquals(0.5f, annotation.x, 1e-4);
        assertEquals(650f / 900f, annotation.y, 1e-4);

        // Back through what the stroke shader applies: model matrix times scale matrix times pixels.
        TelestrationModel model = new TelestrationModel();
        model.updateModelMatrix(screen);
        model.updateScaleMatrix(screen);
        PointF pixels = TelestrationUtil.pointToScreenCoordinates(annotation, screen);
        float[] scaled = new float[4];
        Matrix.multiplyMV(scaled, 0, model.scaleMatrix, 0, new float[]{pixels.x, pixels.y, 0f, 1f}, 0);
        float[] clip = new float[4];
        Matrix.multiplyMV(clip, 0, model.modelMatrix, 0, scaled, 0);
        // Clip space runs from −1 to 1 with y pointing up. So x maps to (x + 1) / 2 × 1200, and y
        // is flipped against the 900-pixel height; the round trip must return the touched point
        // (600, 300).
        assertEquals(600f, (clip[0] + 1f) / 2f * 1200f, 0.01);
        assertEquals(300f, 900f - (clip[1] + 1f) / 2f * 900f, 0.01);
    }
}
