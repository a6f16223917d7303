/*
 * Loads an image from a content Uri and turns it upright. loadBitmap decodes the pixels.
 * readOrientation opens the Uri a second time to read the EXIF orientation tag and pairs it with
 * the bitmap. applyOrientation turns that tag, plus optional flips, into one Matrix and redraws.
 * Each read opens its own stream through open. Failures to open or decode are reported as
 * BitmapScalingException.
 */
package com.renvevex.lime.hlsdk.misc.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public final class BitmapLoader {

    private BitmapLoader() {
    }

    /**
     * Pairs a bitmap with its EXIF orientation constant; the bitmap itself is not yet transformed.
     */
    public static class OrientedBitmap {
        public final Bitmap bitmap;
        public final int orientation;

        public OrientedBitmap(Bitmap bitmap, int orientation) {
            this.bitmap = bitmap;
            this.orientation = orientation;
        }
    }

    /**
     * Decodes the image at uri; one that can't be opened or decoded is a BitmapScalingException.
     */
    public static Bitmap loadBitmap(Context context, Uri uri) throws BitmapScalingException {
        Bitmap bitmap;
        // try-with-resources closes the stream even when decoding throws.
        try (InputStream in = open(context, uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            throw new BitmapScalingException("Cannot open " + uri, e);
        }
        // decodeStream returns null, rather than throwing, when the bytes are not a decodable
        // image.
        if (bitmap == null) {
            throw new BitmapScalingException("Cannot decode " + uri, null);
        }
        return bitmap;
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // openInputStream can return null; turning that into an IOException gives callers a single
        // failure path.
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }

    /**
     * Reads the EXIF orientation of the image at uri; an image without one is ORIENTATION_NORMAL.
     */
    public static OrientedBitmap readOrientation(Bitmap bitmap, Context context, Uri uri)
            throws BitmapScalingException {
        try (InputStream in = open(context, uri)) {
            // An image with no orientation tag gets the ORIENTATION_NORMAL default.
            int orientation = new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            return new OrientedBitmap(bitmap, orientation);
        } catch (IOException | SecurityException e) {
            throw new BitmapScalingException("Cannot open " + uri, e);
        }
    }

    /**
     * Turns the bitmap upright for the given EXIF orientation, then flips it as asked.
     */
    public static Bitmap applyOrientation(Bitmap bitmap, int orientation, boolean flipHorizontal, boolean flipVertical) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Order matters: postScale applies after the rotation, so TRANSPOSE is a 90-degree
                // turn and then a horizontal mirror, and TRANSVERSE is the same with 270.
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(270);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                break;
        }
        // The caller's flips come after the EXIF correction, so they act on the upright image.
        if (flipHorizontal) {
            matrix.postScale(-1, 1);
        }
        if (flipVertical) {
            matrix.postScale(1, -1);
        }
        // With ORIENTATION_NORMAL and no flips the matrix stays identity, and the same bitmap
        // object is returned with no copy.
        if (matrix.isIdentity()) {
            return bitmap;
        }
        // With filtering on, a 90 or 270 turn gives a result whose width and height are swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
