package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.util.SizeF;

import com.renvevex.libballyhooj.gss.models.WorldPoint;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;
import com.renvevex.lime.hlsdk.models.renderer.Renderable;
import com.renvevex.lime.hlsdk.models.renderer.ShaderRole;

import java.util.Objects;

/**
 * This class provides a means for proper conversion between screen-space, photo-space and annotation space
 */
public class TelestrationUtil {
    /**
     * float defining half the height of the image
     */
    public static final float IMAGE_HALF_HEIGHT = 0.5f;

    /**
     * int defining the number of elements in a float[] expected to be an array-format matrix
     */
    public static final int MATRIX_SIZE = 16;

    /**
     * position constants used when accessing positions in an arrayized matrix (using zero-based indexing)
     */
    public static final int POSITION_0 = 0, POSITION_1 = 1, POSITION_2 = 2, POSITION_3 = 3;

    /**
     * int defining the number of elements in a float[] expected to be an array-format row vector
     */
    public static final int VECTOR_SIZE = 4;

    /**
     * float defining the lower limit on allowed scale given pinch to zoom inside videos
     */
    public static final float MIN_SCALE_LIMIT = 1.0f / 4.0f;

    /**
     * float defining the upper limit on allowed scale given pinch to zoom inside videos
     */
    public static final float MAX_SCALE_LIMIT = 4.0f;

    /**
     * constant defining the depth of the near plane being used
     */
    public static final float NEAR_PLANE = -100.0f;

    /**
     * constant defining the depth of the far plane being used
     */
    public static final float FAR_PLANE = 100.0f;

    /**
     * default scale
     */
    public static final float DEFAULT_SCALE = 0.4f;

    /**
     * default translation
     */
    public static final float DEFAULT_TRANSLATION = 0.5f;

    /**
     * Constant to represent the aspect ratio of the annotation space (16:9).
     */
    public static final float ANNOTATION_SPACE_ASPECT_RATIO = 16.0f / 9.0f;

    /**
     * Constant to represent the height of the annotation space.
     */
    public static final float ANNOTATION_SPACE_HEIGHT = 720.0f;


    /**
     * Converts a screen-space point to photo-space point.
     *
     * @param screenPoint the original screen point to be converted to photo-space
     * @param viewport    the screen-viewport rect in screen-space
     * @param aspectRatio the aspect ratio of the photo or video
     * @return the photo-space point
     */
    public static PointF screenPointToPhotoSpace(
            final PointF screenPoint,
            final RectF viewport,
            final float aspectRatio) {

        // +) move from screen-space to viewport space

        // screen space matrix
        float[] screenPoint4 = new float[VECTOR_SIZE];
        // w = 1 so translations in the matrices apply. y is flipped because screen y grows
        // downward. With a height of 1080, y = 100 becomes 980.
        screenPoint4[POSITION_0] = screenPoint.x;
        screenPoint4[POSITION_1] = viewport.height() - screenPoint.y;
        screenPoint4[POSITION_2] = 0.0f;
        screenPoint4[POSITION_3] = 1.0f;

        // +) move from viewport space to photo space

        // get the photo transform matrix for the current photo transform
        final float[] photoTransformMatrix = HLGssVideoManager.INSTANCE.getPhotoTransformationMatrix();

        // Fraction of the viewport width the photo covers at full height. A 4:3 photo in a
        // 1920x1080 viewport gives 1.333 / 1.778 = 0.75.
        float widthRatio = aspectRatio / (viewport.width() / viewport.height());

        // scale the model matrix to accommodate the scaled (by widthRatio) space
        final float scaleX = widthRatio * viewport.width();
        final float scaleY = viewport.height();
        // Centers the photo horizontally. (1 - 0.75) * 0.5 * 1920 = 240 px.
        final float translationX = (1.0f - widthRatio) * 0.5f * viewport.width();
        final float[] scaleMatrix = new float[TelestrationUtil.MATRIX_SIZE];
        Matrix.setIdentityM(scaleMatrix, 0);
        // Translate then scale gives x' = scaleX * x + translationX, for example 1440x + 240.
        Matrix.translateM(scaleMatrix, 0, translationX, 0, 0);
        Matrix.scaleM(scaleMatrix, 0, scaleX, scaleY, 1.0f);
        // Left-multiplying by T*S here, then right-multiplying by S^-1 and T^-1 below,
        // re-expresses the photo transform in viewport pixels. clone() is needed because
        // multiplyMM's output must not overlap its inputs.
        Matrix.multiplyMM(photoTransformMatrix, 0, scaleMatrix, 0, photoTransformMatrix.clone(), 0);

        // apply the inverse of the image scale and shift to get position in image space

        // scale
        Matrix.scaleM(photoTransformMatrix, 0, 1.0f / scaleX, 1.0f / scaleY, 1.0f);

        // translate : use the negative of the translation value to shift in the opposite direction
        Matrix.translateM(photoTransformMatrix, 0, -translationX, 0, 0);

        // calculate the inverse of the matrix above, in place
        Matrix.invertM(photoTransformMatrix, 0, photoTransformMatrix, 0);

        // Transform by matrix
        Matrix.multiplyMV(screenPoint4, 0, photoTransformMatrix, 0, screenPoint4.clone(), 0);

        // the y-axis is flipped in our render-space coordinates, so flip it back
        return new PointF(screenPoint4[POSITION_0], viewport.height() - screenPoint4[POSITION_1]);
    }


    /**
     * calculates a centered rectangle within the view that has the given aspect ratio
     *
     * @param viewportRect the rect of the view
     * @param aspectRatio  the aspect ratio of the content
     * @return a RectF representing a rectangle horizontally centered within the view, as tall as the view
     */
    public static RectF getCenteredRect(final RectF viewportRect, final float aspectRatio) {
        // Uses the full view height. If the content is wider than the view, startX goes negative.
        // For 1920x1080 at 4:3 this gives width 1440 and startX 240.
        float keptWidth = viewportRect.height() * aspectRatio;
        float keptHeight = viewportRect.height();
        float startX = (viewportRect.width() - keptWidth) / 2;
        float startY = 0;
        return new RectF(startX, startY, startX + keptWidth, startY + keptHeight);
    }

    /**
     * Takes an HLNDC point, with x and y in [-1, 1], and converts it to a point in pixels within the viewport.
     *
     * @param hlndcPoint   the hlndc point
     * @param viewportRect the viewport rect, in pixels
     */
    public static PointF HLNDCToViewport(final float[] hlndcPoint, final Rect viewportRect) {
        float width = viewportRect.width(),  height = viewportRect.height();
        // -1 maps to 0 and 1 maps to the full width or height. y is not flipped, so y = 1 gives
        // height.
        return new PointF(0.5f * width * (hlndcPoint[POSITION_0] + 1.0f), 0.5f * height * (hlndcPoint[POSITION_1] + 1.0f));
    }

    /**
     * Builds the matrix that converts points from annotation space to screen space.
     *
     * @param viewportRect the viewport rect, in pixels
     * @param matrix       the matrix to be filled; must be an array of a size of 16
     */
    public static void annotationSpaceToScreenSpace(final Rect viewportRect, final float[] matrix) {
        // Annotation space is 16:9 at the viewport height. For 2400x1080 the width is 1920 and the
        // horizontal offset is 240.
        final float annotationWidth = viewportRect.height() * ANNOTATION_SPACE_ASPECT_RATIO;
        final float viewportWidth = viewportRect.width() * 1.0f;
        final float viewportHeight = viewportRect.height() * 1.0f;

        final float[] scaleMatrix = new float[MATRIX_SIZE];
        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.scaleM(scaleMatrix, 0, annotationWidth, viewportHeight, 1.0f);

        // center the annotation space horizontally
        final float[] translateMatrix = new float[MATRIX_SIZE];
        Matrix.setIdentityM(translateMatrix, 0);
        Matrix.translateM(translateMatrix, 0, (viewportWidth - annotationWidth) * 0.5f, 0.0f, 0.0f);

        Matrix.setIdentityM(matrix, 0);
        // Translate times scale, so (u, v) maps to (offset + u * annotationWidth, v * height).
        Matrix.multiplyMM(matrix, 0, translateMatrix, 0, scaleMatrix, 0);
    }

    /**
     * Converts a screen point into a normalized annotation space coordinate.
     *
     * @param screenPoint the screen point to convert
     * @param viewport    the viewport rect, in pixels
     * @return the point in annotation space
     */
    public static PointF convertScreenCoordinatesToAnnotationSpaceCoordinate(final PointF screenPoint, final RectF viewport) {
        float[] screenPoint4 = new float[VECTOR_SIZE];
        screenPoint4[POSITION_0] = screenPoint.x;
        screenPoint4[POSITION_1] = viewport.height() - screenPoint.y;
        screenPoint4[POSITION_2] = 0.0f;
        screenPoint4[POSITION_3] = 1.0f;

        final float[] photoTransformMatrix = HLGssVideoManager.INSTANCE.getPhotoTransformationMatrix();

        final float viewportAspectRatio = viewport.width() / viewport.height();
        // Takes the aspect ratio from the shared renderable, falling back to the default, not from
        // a parameter.
        final float widthRatio = getPhotoAspectRatio() / viewportAspectRatio;

        final float scaleX = viewport.width() * widthRatio;
        final float scaleY = viewport.height();
        final float translationX = viewport.width() * ((1.0f - widthRatio) * 0.5f);
        final float[] scaleMatrix = new float[MATRIX_SIZE];
        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.translateM(scaleMatrix, 0, translationX, 0, 0);
        Matrix.scaleM(scaleMatrix, 0, scaleX, scaleY, 1.0f);
        // Same pixel-space conjugation as in screenPointToPhotoSpace.
        Matrix.multiplyMM(photoTransformMatrix, 0, scaleMatrix, 0, photoTransformMatrix.clone(), 0);

        // undo the image scale and shift
        Matrix.scaleM(photoTransformMatrix, 0, 1.0f / scaleX, 1.0f / scaleY, 1.0f);
        Matrix.translateM(photoTransformMatrix, 0, -translationX, 0, 0);

        // invert in place and transform the point
        Matrix.invertM(photoTransformMatrix, 0, photoTransformMatrix, 0);
        Matrix.multiplyMV(screenPoint4, 0, photoTransformMatrix, 0, screenPoint4.clone(), 0);

        // makePoint flips y again, so the result's y is the unflipped render-space y divided by
        // the height.
        return makePoint(new PointF(screenPoint4[POSITION_0], viewport.height() - screenPoint4[POSITION_1]), viewport);
    }

    /**
     * Converts a normalized annotation-space point into a point in screen coordinates of the current viewport.
     *
     * @param p            the normalized point to convert to screen coordinates
     * @param viewportRect the viewport rect (basically the size of the view, in pixels)
     * @return the point, in screen coordinates within the bounds of the viewport rect
     */
    public static PointF pointToScreenCoordinates(PointF p, Rect viewportRect) {
        // width of the annotation space scaled to the viewport height
        float scaledWidth = viewportRect.height() / ANNOTATION_SPACE_HEIGHT * (ANNOTATION_SPACE_HEIGHT * ANNOTATION_SPACE_ASPECT_RATIO);
        // ANNOTATION_SPACE_HEIGHT cancels, so scaledWidth = height * 16/9. For 2400x1080, left =
        // 240 and p.x = 0.5 maps to 1200.
        float left = (viewportRect.width() - scaledWidth) / 2;

        float x = scaledWidth * p.x + left;

        // No y flip here, unlike makePoint.
        float y = p.y * viewportRect.height();

        return new PointF(x, y);
    }

    /**
     * Creates an array representing a projection matrix.
     *
     * @param projMat the projection matrix to be filled; must be an array of a size of 16
     */
    public static void createProjectionMatrix(float[] projMat) {
        // Same projection as updateModelMatrix, covering [0, 1] in x and y.
        Matrix.orthoM(projMat, 0, 0.0f, 1.0f, 0.0f, 1.0f, NEAR_PLANE, FAR_PLANE);
    }

    /**
     * converts the touch point of a control point to image coordinates within the video frame
     * and stores it as the image point.
     *
     * @param point     the ControlPoint whose touch point is converted
     * @param viewport  the viewport rect, in pixels
     * @param videoSize the video size, in pixels
     */
    public static void convertScreenPointToImagePoint(final ControlPoint point, final RectF viewport, final SizeF videoSize) {
        // get the aspect ratio for the video
        final float aspectRatio = videoSize.getWidth() / videoSize.getHeight();

        // get photo-space coordinate for the particular screen coordinate
        PointF photoPoint = screenPointToPhotoSpace(point.getTouchPoint(), viewport, aspectRatio);

        // get coordinates relative to video frame displayed to user
        final RectF centeredRect = getCenteredRect(viewport, aspectRatio);
        // Offsets relative to the centered frame. Points left of the frame give negative values.
        final float relativeX = photoPoint.x - centeredRect.left;
        final float relativeY = photoPoint.y - centeredRect.top;

        // convert the relative x,y to our internal image coordinates
        final float scaleX = videoSize.getWidth() / centeredRect.width();
        // Video pixels per view pixel. A 640x480 video in a 1920x1080 view gives 640 / 1440 =
        // 0.444.
        final float scaleY = videoSize.getHeight() / centeredRect.height();

        // set the point value
        point.setImagePoint(new PointF(scaleX * relativeX, scaleY * relativeY));
    }

    /**
     * helper method that calls convertScreenPointToImagePoint and normalizes internal image point
     * within [0, 1] x [0, 1].
     *
     * @param point     the ControlPoint to populate with the proper image points
     * @param viewport  the viewport rect, in pixels
     * @param videoSize the video size, in pixels
     */
    public static void convertScreenPointToNormalizedImagePoint(final ControlPoint point, final RectF viewport, final SizeF videoSize) {

        // forward to get image point populated
        convertScreenPointToImagePoint(point, viewport, videoSize);

        final PointF imagePoint = point.getImagePoint();
        // Values fall within [0, 1] only for points inside the frame.
        point.setImagePoint(new PointF(imagePoint.x / videoSize.getWidth(), imagePoint.y / videoSize.getHeight()));
    }

    /**
     * Get the aspect ratio, in width/height, for the current photo.
     *
     * @return the photo aspect ratio, or a default of 4:3 if it cannot be determined
     */
    public static float getPhotoAspectRatio() {
        Renderable photoRenderable = null;

        // A NullPointerException from a null manager, a null array or a null entry falls through
        // to the default.
        try {
            // find the currently shared Renderable
            final Renderable[] renderables = Objects.requireNonNull(RenderModel.INSTANCE.getRenderableManager())
                    .getRenderables();

            // Only the first renderable with the SHARING role is used.
            for (int i = 0; i < renderables.length; ++i) {
                if (renderables[i].getShaderRole() == ShaderRole.SHARING) {
                    photoRenderable = renderables[i];
                    break;
                }
            }

            // we have our renderable, so get the aspect ratio
            if (photoRenderable != null) {
                return photoRenderable.getRenderableAspectRatio();
            } else {
                // try using a default
                return 1920 / 1440f;
            }
        } catch (final NullPointerException ex) {

        }
        // if it fails, just go with the default
        return 1920 / 1440f;
    }


    /**
     * Gets the aspect ratio of the receiver videoSize, in width per height.
     *
     * @return the receiver videoSize aspect ratio
     */
    public static float getReceiverAspectRatio() {
        Renderable receiverRenderable = null;

        // A null manager throws inside requireNonNull and lands in the catch below.
        try {
            // get the receiver renderable
            receiverRenderable = Objects.requireNonNull(RenderModel.INSTANCE.getRenderableManager())
                    .getReceiverRenderable();

            if (receiverRenderable != null) {
                return receiverRenderable.getRenderableAspectRatio();
            }
        } catch (final NullPointerException ex) {
            ex.printStackTrace();
        }

        // try using a default
        return 1920 / 1440f;
    }

    /**
     * Retrieves the size of the receiver video.
     *
     * @param gssVideoManager the currently active instance of the GSS Video Manager
     * @return the size of the receiver video, or a default value if it cannot be retrieved
     */
    public static SizeF getReceiverVideoSize(final HLGssVideoManager gssVideoManager) {
        final SizeF videoSize = gssVideoManager.getReceiverVideoSize();
        // Fallback used when the manager reports no size. A null gssVideoManager is not guarded.
        return videoSize != null ? videoSize : new SizeF(640f, 360f);
    }

    /**
     * For example, a photoScale of 2 gives 0.5. A photoScale of 0 gives Infinity.
     */
    public static float getTelestrationLineWidthScaleFactor() {
        float scaleFactor = 1.0f;

        // take the inverse of the photoScale
        return (scaleFactor) / HLGssVideoManager.INSTANCE.getPhotoScale();
    }

    /**
     * convert a float[] to a WorldPoint.
     *
     * @param array the array holding at least x, y and z
     * @return the WorldPoint, or null if the array is null or too short
     */
    public static WorldPoint getWorldPointFromArray(float array[]) {
        // Elements beyond the third, such as a homogeneous w, are ignored.
        if (array == null || array.length < 3) {
            return null;
        }

        return new WorldPoint(array[0], array[1], array[2]);
    }

    /**
     * Takes a photo-space point and the viewport rect of the view, and converts it into a normalized
     * annotation space coordinate.
     *
     * @param p            the point to be converted
     * @param viewportRect the viewport rect, the rect representing the dimensions of the view in pixels
     * @return the new point in normalized annotation space
     */
    public static PointF makePoint(final PointF p, final RectF viewportRect) {
        // get the aspect ratio
        final float aspectRatio = viewportRect.width() / viewportRect.height();
        // Viewport width expressed at an annotation height of 720. For 1920x1080 this is 1280, so
        // scaleX = 0.667.
        final float scaledWidth = aspectRatio * ANNOTATION_SPACE_HEIGHT;
        final float scaleX = scaledWidth / viewportRect.width();
        final float annotationWidth = ANNOTATION_SPACE_HEIGHT * ANNOTATION_SPACE_ASPECT_RATIO;
        // Centers the narrower content. For a 1440x1080 viewport, scaledWidth = 960 and left =
        // 160, so x = 720 maps to (480 + 160) / 1280 = 0.5.
        final float left = (annotationWidth - scaledWidth) / 2.0f;

        // modify x and y
        final float x = ((p.x * scaleX) + left) / annotationWidth;
        // Flips y back and normalizes to [0, 1] by the viewport height.
        final float y = (viewportRect.height() - p.y) / viewportRect.height();

        return new PointF(x, y);
    }

    /**
     * Builds the photo transform matrix for the current viewport, adjusted for the receiver aspect ratio.
     */
    public static float[] updatePhotoTransformMatrix(final Rect viewportRect) {
        float[] photoTransformationMatrix = HLGssVideoManager.INSTANCE.getPhotoTransformationMatrix();

        // The float cast avoids integer division. 1920 / 1080 in ints would give 1.
        final float aspectRatio = viewportRect.width() / (float) viewportRect.height();

        // get the original photo aspect ratio
        float widthRatio = getReceiverAspectRatio() / aspectRatio;

        // scale the model matrix to accommodate the scaled (by widthRatio) space
        final float translationX = (1.0f - widthRatio) * 0.5f;
        final float[] scaleMatrix = new float[TelestrationUtil.MATRIX_SIZE];
        Matrix.setIdentityM(scaleMatrix, 0);
        Matrix.translateM(scaleMatrix, 0, translationX, 0, 0);
        Matrix.scaleM(scaleMatrix, 0, widthRatio, 1.0f, 1.0f);
        // clone() keeps multiplyMM's output from overlapping its right-hand input.
        Matrix.multiplyMM(photoTransformationMatrix, 0, scaleMatrix, 0, photoTransformationMatrix.clone(), 0);

        // undo the scale and translation on the right-hand side
        // scale
        Matrix.scaleM(photoTransformationMatrix, 0, 1.0f / widthRatio, 1.0f, 1.0f);

        // translate : use the negative of the translation value to shift in the opposite direction
        Matrix.translateM(photoTransformationMatrix, 0, -translationX, 0, 0);

        return photoTransformationMatrix;
    }
}
