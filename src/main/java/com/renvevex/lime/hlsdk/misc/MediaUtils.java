/*
 * Android media helpers reached through a lazily created shared instance. They load bitmaps from
 * content URIs with EXIF orientation applied, cap their size at 2048 or 512 pixels, and encode
 * them to JPEG or PNG streams. Previews send PDFs through PdfiumCore page rendering, videos
 * through platform thumbnails or MediaMetadataRetriever, and images through loadThumbnail or
 * BitmapLoader; any non-null result is then capped by createThumbnail. Camera Image frames are
 * turned into plane bytes, NV21 or JPEG, and the avatar helpers fill image views and frames
 * through Picasso with themed fallbacks. The nested transformation applies EXIF orientation inside
 * Picasso loads.
 */
package com.renvevex.lime.hlsdk.misc;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.PictureDrawable;
import android.media.ExifInterface;
import android.media.Image;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.TextViewCompat;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;
import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants;
import com.renvevex.lime.hlsdk.misc.image.BitmapLoader;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.renderer.Buffer;
import com.renvevex.lime.hlsdk.views.AvatarTransformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import timber.log.Timber;

@SuppressWarnings("WeakerAccess")
public class MediaUtils {

    /**
     * Longest side allowed, in pixels, for bitmaps passed through downscaleForDisplay and
     * downscaleForUpload; anything already within it is left untouched.
     */
    public static final int MAX_IMAGE_SIZE = 2048;
    /**
     * Length in pixels given to the longer side of a rendered PDF page; the other side follows the
     * page's aspect ratio.
     */
    public static final int MAX_PDF_RENDER_SIZE = 2048;

    /**
     * Five mebibytes: 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    @SuppressWarnings("WeakerAccess")
    public static final int MAX_FILE_BYTES = 5 * (1024 * 1024);

    /**
     * Quality used by encodeBitmapStream; when the output is PNG the Android encoder ignores it,
     * because PNG is lossless.
     */
    public static final int JPEG_QUALITY = 35;
    public static final int MAX_QUALITY = 100;
    /**
     * Box size for previews: createThumbnail caps the longest side at this, loadThumbnail requests
     * a square of it, and createVideoThumbnail falls back to it when the video reports no usable
     * size.
     */
    public static final int THUMBNAIL_SIZE = 512;
    public static final int LARGE_THUMBNAIL_SIZE = 1024;
    
    /**
     * Filled on the first getInstance call; because it is public and non-final, it can also be
     * replaced directly.
     */
    public static MediaUtils instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static MediaUtils getInstance() {
        
        if (MediaUtils.instance == null) {
            MediaUtils.instance = new MediaUtils();
        }

        return MediaUtils.instance;
    }

    /**
     * A bitmap the caller passes in takes priority over the URI. Otherwise, natively supported
     * image types are decoded from the URI, turned upright by their EXIF orientation and
     * re-encoded. Every other case, including any caught exception, falls back to the URI's raw
     * bytes through openUriStream, which returns an empty stream rather than null.
     */
    public InputStream openImageStream(final Context context, @Nullable Bitmap bitmap,
                                     final Uri uri, final String mimeType) {
        try {
            if (bitmap != null) {
                return encodeBitmapStream(bitmap, mimeType);
            } else if (ExtensionConstants.isNativelySupportedImageType(mimeType) && uri != null) {
                bitmap = BitmapLoader.loadBitmap(context, uri);
                // If reading or applying the orientation fails, the bitmap is kept as decoded and
                // only the error is logged.
                try {
                    final BitmapLoader.OrientedBitmap orientedBitmap =
                            BitmapLoader.readOrientation(bitmap, context, uri);
                    bitmap = BitmapLoader.applyOrientation(
                            orientedBitmap.bitmap, orientedBitmap.orientation, false, false);
                } catch (Exception e) {
                    Timber.e(e);
                }
                // A null here means nothing could be decoded, so control drops through to the raw
                // stream below.
                if (bitmap != null) {
                    return encodeBitmapStream(bitmap, mimeType);
                }
            }
        } catch (Exception e){
            Timber.e(e);
        }

        // Reached for non-image types, for undecodable images and after any caught exception
        // alike.
        return openUriStream(context, uri);
    }

    /**
     * Builds a preview capped at THUMBNAIL_SIZE. A caller's bitmap is used as is before capping;
     * otherwise the MIME type picks PDF page rendering, a video thumbnail or an image thumbnail.
     * Any exception, including the IllegalStateException thrown by renderPdfPage, produces null.
     */
    public Bitmap loadPreviewBitmap(final Bitmap bitmap, final Uri uri,
                                   final String mimeType, final Context context) {
        try {
            Bitmap result = null;
            if (bitmap != null) {
                result = bitmap;
            } else if (uri != null) {
                if (ExtensionConstants.isPDFMimeType(mimeType)) {
                    PdfiumCore pdfiumCore = new PdfiumCore(context);
                    // The page number is one-based, so 1 becomes index 0 inside renderPdfPage.
                    result = renderPdfPage(1, context, pdfiumCore, uri, "");
                } else if (ExtensionConstants.isVideoMimeType(mimeType)) {
                    // Below API 29 no branch handles video, so result stays null and the method
                    // returns null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            // The size is only a request to the provider; createThumbnail below
                            // still enforces the 512-pixel cap.
                            result = context.getContentResolver().loadThumbnail(uri,
                                    new Size(THUMBNAIL_SIZE, THUMBNAIL_SIZE), null);
                        } catch (Exception __) {
                            // Fall back to grabbing a frame directly from the video.
                            result = videoFrameFromUri(uri, context);
                        }
                    }
                } else if (ExtensionConstants.isNativelySupportedImageType(mimeType)) {
                    // On API 29+ images use the provider thumbnail; older versions decode the full
                    // image with orientation applied and rely on createThumbnail to shrink it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        result = context.getContentResolver().loadThumbnail(uri,
                                new Size(THUMBNAIL_SIZE, THUMBNAIL_SIZE), null);
                    } else {
                        result = loadBitmapFromUri(context, uri);
                    }
                }
            }

            // Smaller bitmaps come back as the same object; a 1024×768 result becomes 512×384.
            if (result != null) {
                result = createThumbnail(result);
            }
            return result;
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * The retriever is released even if setDataSource or getFrameAtTime throws.
     */
    public final Bitmap videoFrameFromUri(final Uri uri, final Context context) throws IOException {
        final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(context, uri);
            // With no time argument the retriever chooses a representative frame; the result can
            // be null, and that null is returned to the caller.
            final Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime();
            return bitmap;
        } finally {
            mediaMetadataRetriever.close();
        }
    }

    /**
     * Decodes the URI and applies its EXIF orientation. If decoding itself throws, the themed
     * default avatar drawable is decoded and returned instead, so callers get a placeholder rather
     * than an exception. If only the orientation step fails, the unrotated bitmap is returned.
     */
    public Bitmap loadBitmapFromUri(final Context context, final Uri uri) {
        Bitmap bitmap;
        try {
            bitmap = BitmapLoader.loadBitmap(context, uri);
            try {
                final BitmapLoader.OrientedBitmap orientedBitmap =
                        BitmapLoader.readOrientation(bitmap, context, uri);
                bitmap = BitmapLoader.applyOrientation(
                        orientedBitmap.bitmap, orientedBitmap.orientation, false, false);
            } catch (Exception e) {
                Timber.e(e);
            }
        } catch (Exception e) {
            Timber.e(e);
            bitmap =
                    BitmapFactory.decodeResource(
                            context.getResources(),
                            ThemeManager.getInstance()
                                    .getDrawableResourceId(R.drawable.hltheme_ic_user_avatar));
        }

        return bitmap;
    }

    /**
     * Both downscale helpers cap the longest side at MAX_IMAGE_SIZE: a 4096×3072 bitmap becomes
     * 2048×1536, and a 1000×800 one is returned unchanged.
     */
    public Bitmap downscaleForDisplay(final Bitmap bitmap) {
        return resizeBitmap(bitmap, MAX_IMAGE_SIZE);
    }

    public Bitmap downscaleForUpload(final Bitmap bitmap) {
        return resizeBitmap(bitmap, MAX_IMAGE_SIZE);
    }

    /**
     * Keeps the aspect ratio while fitting both sides within maxSize. If both sides already fit,
     * the same instance is returned without copying, so callers must not assume they get a new
     * bitmap.
     */
    public final Bitmap resizeBitmap(final Bitmap bitmap, final int maxSize) {

        final int originalWidth = bitmap.getWidth();
        final int originalHeight = bitmap.getHeight();

        if (originalWidth <= maxSize && originalHeight <= maxSize) {
            return bitmap;
        }

        final int[] resizedDimensions = clampDimensions(originalWidth, originalHeight, maxSize, maxSize);
        final int resizedWidth = resizedDimensions[0];
        final int resizedHeight = resizedDimensions[1];

        Timber.d("resizing -- orig: " + originalWidth + "x" + originalHeight + "; resize: " +
                                                                resizedWidth + "x" + resizedHeight);

        return scaleBitmap(bitmap, resizedWidth, resizedHeight);
    }

    /**
     * Calculates dimensions that fit within max limits while maintaining aspect ratio
     * @param width Original width in pixels
     * @param height Original height in pixels
     * @param maxWidth Maximum allowed width
     * @param maxHeight Maximum allowed height
     * @return int array [resizedWidth, resizedHeight]
     */
    public final int[] clampDimensions(int width, int height, int maxWidth, int maxHeight) {
        // Width is clamped first with height following, then height is checked again, because
        // shrinking for width alone may still leave height too large. With 1000×4096 and a 2048
        // box, the width fits, the height ratio is 0.5, and the result is 500×2048. Casting
        // truncates toward zero, so a side can end one pixel short of the exact proportion.
        if (width > maxWidth) {
            double ratio = (double) maxWidth / width;
            height = (int) (height * ratio);
            width = (int) (width * ratio);
        }

        if (height > maxHeight) {
            double ratio = (double) maxHeight / height;
            width = (int) (width * ratio);
            height = (int) (height * ratio);
        }

        return new int[]{width, height};
    }

    public final Bitmap scaleBitmap(final Bitmap bitmap, final int width, final int height) {
        // Passing true turns on bilinear filtering, which gives smoother results when shrinking.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Only the exact string image/png selects PNG; any other value, including null or other image
     * types, produces JPEG. The quality value affects only JPEG output.
     */
    public byte[] compressBitmap(final Bitmap bitmap, final int quality, final String mimeType) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap.CompressFormat format;
        if ("image/png".equals(mimeType)) {
            format = Bitmap.CompressFormat.PNG;
        } else {
            format = Bitmap.CompressFormat.JPEG;
        }
        bitmap.compress(format, quality, stream);
        return stream.toByteArray();
    }

    /**
     * A null stream or any exception becomes an empty stream, so callers never receive null but
     * cannot tell a failure from an empty source. The caller owns and closes the returned stream.
     */
    public InputStream openUriStream(final Context context, final Uri uri) {
        try {
            final InputStream stream = context.getContentResolver().openInputStream(uri);
            if (stream != null) {
                return stream;
            }
        } catch (Exception e) {
            Timber.e(e);
        }
        return new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Rewrites the chroma of a planar YUV frame held in byteBuffer into interleaved V,U order, in
     * place. It expects width×height Y bytes, then U at offset width×height, then V at
     * width×height×5/4. For a 4×4 frame, U sits at bytes 16–19 and V at 20–23; frameBytes receives
     * V0,U0,V1,U1 and so on, 8 bytes in all, which are written back starting at offset 16.
     */
    public void packChromaInterleaved(final ByteBuffer byteBuffer,
                                      final byte[] frameBytes,
                                      final int frameWidth,
                                      final int frameHeight) {
        final int chromaPosition = frameWidth * frameHeight * 5 / 4;
        int index = 0;
        // All chroma is gathered into frameBytes before anything is written, so no read sees a
        // byte that has already been overwritten.
        for (int chromaOffset = 0; chromaOffset < frameWidth * frameHeight / 4; chromaOffset++) {
            frameBytes[index++] = byteBuffer.get(chromaOffset + chromaPosition);
            frameBytes[index++] = byteBuffer.get(chromaOffset + frameWidth * frameHeight);
        }
        byteBuffer.position(frameWidth * frameHeight);
        // The whole of frameBytes is put, so its length decides how many bytes are written; it
        // needs at least width×height/2 bytes. The buffer's position ends just past the written
        // data.
        byteBuffer.put(frameBytes);
    }

    /**
     * Rasterises the SVG at the picture's intrinsic size in ARGB_8888. A parse error yields null,
     * while other exceptions propagate to the caller.
     */
    public Bitmap svgUriToBitmap(final Context context, final Uri uri) {
        try {
            final SVG svg = SVG.getFromInputStream(openUriStream(context, uri));
            final PictureDrawable drawable = new PictureDrawable(svg.renderToPicture());
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawPicture(drawable.getPicture());

            return bitmap;
        } catch (SVGParseException ex) {
            return null;
        }
    }

    /**
     * Only builds the path inside the app cache directory; no file is created.
     */
    public File getCacheFile(final Context context, final String fileName) {
        return new File(context.getCacheDir(), fileName);
    }

    /**
     * Like getCacheFile, but under a resource_cache subdirectory that is created on demand. A
     * failed mkdirs is ignored and only shows up when the file is used.
     */
    public File getResourceCacheFile(final Context context, final String fileName) {
        final File resourceCache = new File(context.getCacheDir() + File.separator +
                "resource_cache");

        if (!resourceCache.exists()) {
            //noinspection ResultOfMethodCallIgnored
            resourceCache.mkdirs();
        }

        return new File(resourceCache, fileName);
    }

    /**
     * The timestamp has one-second resolution and follows the default locale, so two captures
     * within the same second get the same name.
     */
    public String createCaptureFileName() {
        final SimpleDateFormat dateFormat =
                new SimpleDateFormat("MM-dd-yyyy HH-mm-ss", Locale.getDefault());

        return "IMG_CAP_" + dateFormat.format(new Date()) + ".jpg";
    }

    /**
     * Both temp-file helpers add a millisecond timestamp to the name and return an uncreated path
     * in the cache directory.
     */
    public File createVideoFile(final Context context) {
        final String cacheFileName = "video_file_" + System.currentTimeMillis() + ".mp4";
        return getCacheFile(context, cacheFileName);
    }

    public File createTempImageFile(final Context context) {
        final String cacheFileName = "tmp_image_file_" + System.currentTimeMillis() + ".jpg";
        return getCacheFile(context, cacheFileName);
    }

    /**
     * Deletes only the direct children of the cache directory. File.delete removes only files and
     * empty directories, so a non-empty subfolder such as resource_cache is left in place. A null
     * context does nothing.
     */
    public void clearCache(final Context context) {
        if (context != null) {
            final File cacheDirectory = context.getCacheDir();
            if (cacheDirectory.isDirectory()) {
                final File[] files = cacheDirectory.listFiles();
                if (files != null) {
                    for (final File file : files) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Renders one page into a new ARGB_8888 bitmap, with pageNumber counted from one. The longer
     * side is set to MAX_PDF_RENDER_SIZE and the other follows the page ratio: a 612×792 portrait
     * page renders at 1582×2048, and a square page takes the else branch at 2048×2048. Missing
     * descriptors, I/O errors and permission failures are rethrown as IllegalStateException. The
     * finally block closes whichever of the document and descriptor were opened.
     */
    public Bitmap renderPdfPage(final int pageNumber, final Context context,
                                 final PdfiumCore pdfiumCore,
                                 final Uri fileUri, final String password) throws IllegalStateException {
        int pageToRender = pageNumber - 1;
        ParcelFileDescriptor parcelFileDescriptor = null;
        PdfDocument pdfDocument = null;

        try {
            // requireNonNull turns a null URI, or a null descriptor from the resolver, into a
            // NullPointerException, which the catch below rethrows as IllegalStateException.
            parcelFileDescriptor =
                    Objects.requireNonNull(
                            context.getContentResolver()
                                    .openFileDescriptor(
                                    Objects.requireNonNull(fileUri), "r"));

            pdfDocument = pdfiumCore.newDocument(parcelFileDescriptor, password);
            pdfiumCore.openPage(pdfDocument, pageToRender);
            final int pdfWidth = pdfiumCore.getPageWidth(pdfDocument, pageToRender);
            final int pdfHeight = pdfiumCore.getPageHeight(pdfDocument, pageToRender);

            final double aspectRatio = pdfWidth / (double) pdfHeight;
            final int width;
            final int height;
            if (pdfWidth > pdfHeight) {
                width = MAX_PDF_RENDER_SIZE;
                height = (int) (width / aspectRatio);
            } else {
                height = MAX_PDF_RENDER_SIZE;
                width = (int) (height * aspectRatio);
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            pdfiumCore.renderPageBitmap(
                    pdfDocument, bitmap, pageToRender, 0, 0, width, height);

            // The document is closed here and then nulled, so the finally block does not close it
            // a second time.
            pdfiumCore.closeDocument(pdfDocument);
            pdfDocument = null;
            return bitmap;
        } catch (IOException | NullPointerException | SecurityException e) {
            throw new IllegalStateException("Could not open file");
        } finally {
            if (pdfDocument != null) {
                pdfiumCore.closeDocument(pdfDocument);
            }
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Produces a capped thumbnail for a video file only. A null file, a non-video MIME type or any
     * exception returns null.
     */
    public Bitmap createThumbnailFromFile(final @Nullable File file, final String mimeType) {
        try {
            Bitmap unsized = null;
            if (file != null) {
                if (ExtensionConstants.isVideoMimeType(mimeType)) {
                    // API 29+ takes the metadata-sized path in createVideoThumbnail; older
                    // versions use the path-based ThumbnailUtils call with MINI_KIND.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        unsized = createVideoThumbnail(file);
                    } else {
                        unsized = ThumbnailUtils.createVideoThumbnail(
                                file.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
                    }
                }
            }

            final Bitmap result;
            if (unsized != null) {
                result = createThumbnail(unsized);
            } else {
                result = null;
            }
            return result;
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    /**
     * Bitmaps that already fit within 512×512 are returned as the same object.
     */
    public Bitmap createThumbnail(final Bitmap unsized) {
        return resizeBitmap(unsized, THUMBNAIL_SIZE);
    }

    /**
     * JPEG images return their encoded first plane, and RGBA_8888 images return raw pixel bytes,
     * so the output is not always an encoded image. YUV_420_888 is converted to NV21 and then to
     * JPEG at quality 100. Any other format throws RuntimeException.
     */
    public byte[] readImageBytes(final Image image) {
        switch (image.getFormat()) {
            case ImageFormat.JPEG:
            case PixelFormat.RGBA_8888:
                return readPlaneBytes(image);
            case ImageFormat.YUV_420_888:
                return yuvToJpeg(imageToBytes(image), image.getWidth(), image.getHeight());
            default:
                throw new RuntimeException("This image format is not supported: " + image.getFormat());
        }
    }

    /**
     * Any pending request on the view is cancelled first, so an earlier load cannot finish later
     * and overwrite this one. A null URI or a failed load shows the themed default avatar, clipped
     * to the view's outline.
     */
    public void loadAvatarUri(final Uri avatar, final AppCompatImageView view) {
        Picasso.get().cancelRequest(view);
        if (avatar != null) {
            Picasso.get()
                    .load(avatar)
                    .transform(new AvatarTransformation())
                    .into(
                            view,
                            new Callback() {

                                @Override
                                public void onSuccess() {}

                                @Override
                                public void onError(Exception e) {
                                    view.setImageResource(ThemeManager.getInstance()
                                            .getDrawableResourceId(R.drawable.hltheme_ic_user_avatar));
                                    view.setClipToOutline(true);
                                }
                            });
        } else {
            view.setImageResource(ThemeManager.getInstance()
                    .getDrawableResourceId(R.drawable.hltheme_ic_user_avatar));
            view.setClipToOutline(true);
        }
    }

    /**
     * Uses the themed default avatar as the fallback and keeps the loading placeholder on.
     */
    public void loadAvatarUrl(final String avatarUrl, final AppCompatImageView view) {
        final int resId =
                ThemeManager.getInstance()
                        .getDrawableResourceId(R.drawable.hltheme_ic_user_avatar);
        loadAvatarUrlWithFallback(avatarUrl, view, resId, true);
    }

    /**
     * Like the two-argument form, but lets the caller turn the loading placeholder off.
     */
    public void loadAvatarUrl(final String avatarUrl, final AppCompatImageView view,
                              final boolean showPlaceholder) {
        final int resId =
                ThemeManager.getInstance()
                        .getDrawableResourceId(R.drawable.hltheme_ic_user_avatar);
        loadAvatarUrlWithFallback(avatarUrl, view, resId, showPlaceholder);
    }

    /**
     * A null or empty URL skips Picasso and shows fallbackResId directly; otherwise the fallback
     * is applied only if the load fails. When showPlaceholder is false, noPlaceholder stops
     * Picasso from setting a placeholder while loading. If Picasso throws IllegalStateException,
     * the error is logged and no image is set.
     */
    public void loadAvatarUrlWithFallback(final String avatarUrl, final AppCompatImageView view, int fallbackResId,
                                          final boolean showPlaceholder) {
        try {
            Picasso.get().cancelRequest(view);
            if (!TextUtils.isEmpty(avatarUrl)) {
                final RequestCreator creator = Picasso.get()
                        .load(avatarUrl)
                        .transform(new AvatarTransformation());
                (showPlaceholder ? creator : creator.noPlaceholder())
                        .into(
                                view,
                                new Callback() {
                                    @Override
                                    public void onSuccess() {}

                                    @Override
                                    public void onError(Exception e) {
                                        view.setImageResource(fallbackResId);
                                        view.setClipToOutline(true);
                                    }
                                });
            } else {
                view.setImageResource(fallbackResId);
                view.setClipToOutline(true);
            }
        } catch (IllegalStateException exception) {
            // Picasso content provider probably wasn't ready
            // https://github.com/square/picasso/issues/1862
            Timber.e("Picasso content provider probably wasn't ready: https://github.com/square/picasso/issues/1862");
        }
    }

    /**
     * Clears frame, adds a new full-size image view and returns the same frame. Groups get the
     * group icon. Otherwise the checks run in order: an avatar URL loaded through Picasso, then
     * colour plus initials, then the default avatar. The initials branch stacks a tinted
     * background image under a white, auto-sized text view.
     */
    public FrameLayout setAvatarOrGroup(
            final Context context,
            final FrameLayout frame,
            @Nullable final AbstractNamedAvatarIdentifiable identifiable,
            @SuppressWarnings("SameParameterValue") final boolean isGroup) {
        final AppCompatImageView image = new AppCompatImageView(context);
        final FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        image.setLayoutParams(params);
        // Existing children are removed first, so repeated calls on the same frame do not pile up
        // views.
        frame.removeAllViews();

        if (isGroup) {
            image.setImageResource(
                    ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_icon_group));
            image.setClipToOutline(true);
        } else {
            if (identifiable != null && !TextUtils.isEmpty(identifiable.getAvatarUrl())) {
                MediaUtils.getInstance().loadAvatarUrl(identifiable.getAvatarUrl(), image);
            } else if (identifiable != null
                    && !TextUtils.isEmpty(identifiable.getAvatarColor())
                    && !TextUtils.isEmpty(identifiable.getUserInitials())) {
                image.setBackground(ContextCompat.getDrawable(context, R.drawable.avatar_bg));
                String avatarColor = identifiable.getAvatarColor();
                // Colours may arrive without a leading hash, so 3F51B5 becomes #3F51B5 before
                // parsing. Color.parseColor throws IllegalArgumentException for anything it cannot
                // parse, and that exception is not caught here.
                if (!avatarColor.startsWith("#")) {
                    avatarColor = "#" + avatarColor;
                }
                image.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(avatarColor)));

                final AppCompatTextView initialsText = new AppCompatTextView(context);
                initialsText.setLayoutParams(params);
                initialsText.setText(identifiable.getUserInitials());
                initialsText.setGravity(Gravity.CENTER);
                initialsText.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                initialsText.setPadding(
                        (int)
                                context.getResources()
                                        .getDimension(R.dimen.avatar_initials_padding),
                        (int)
                                context.getResources()
                                        .getDimension(R.dimen.avatar_initials_padding),
                        (int)
                                context.getResources()
                                        .getDimension(R.dimen.avatar_initials_padding),
                        (int)
                                context.getResources()
                                        .getDimension(R.dimen.avatar_initials_padding));
                // Uniform auto-sizing scales the initials to fit the padded frame.
                AppCompatTextView viewWithTextToChangeSize = initialsText;
                int autoSizeText = TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM;
                TextViewCompat.setAutoSizeTextTypeWithDefaults(viewWithTextToChangeSize, autoSizeText);
                // The image is added before the text so the initials draw on top. Returning here
                // skips the shared addView at the end, which would otherwise add the image a
                // second time.
                frame.addView(image);
                frame.addView(initialsText);
                return frame;
            } else {
                // An empty URL makes loadAvatarUrl show the themed default avatar.
                MediaUtils.getInstance().loadAvatarUrl("", image);
            }
        }

        frame.addView(image);
        return frame;
    }

    /**
     * Single-user form of setAvatarOrGroup, with isGroup fixed to false.
     */
    public FrameLayout setAvatar(
            final Context context,
            final FrameLayout frame,
            final AbstractNamedAvatarIdentifiable identifiable) {

        return setAvatarOrGroup(context, frame, identifiable, false);
    }

    /**
     * Treats yuvBytes as NV21 with tightly packed rows, since null strides are passed, and
     * compresses the full frame to JPEG at quality 100. The array must hold at least
     * width×height×3/2 bytes.
     */
    public final byte[] yuvToJpeg(final byte[] yuvBytes, final int width, final int height) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        YuvImage image = new YuvImage(yuvBytes, ImageFormat.NV21, width, height, null);
        image.compressToJpeg(new Rect(0, 0, width, height), 100, stream);
        return stream.toByteArray();
    }

    /**
     * Copies from the buffer's current position into an array sized by capacity. It therefore
     * expects an unread buffer whose limit equals its capacity; otherwise get throws
     * BufferUnderflowException. The buffer is consumed.
     */
    public final byte[] readPlaneBytes(final Image image) {
        final ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();
        final byte[] array = new byte[byteBuffer.capacity()];
        byteBuffer.get(array);
        return array;
    }

    /**
     * Uses fast plane concatenation when the layout allows it, and otherwise repacks the image
     * into NV21 row by row.
     */
    public final byte[] imageToBytes(final Image image) {
        final Image.Plane[] planes = image.getPlanes();

        // Equal width and row stride means the rows have no padding, and a chroma pixel stride of
        // 2 means the chroma is already interleaved, so the planes can be copied back to back.
        if ((image.getWidth() == planes[0].getRowStride()) && planes[2].getPixelStride() == 2) {
            // concatPlanes places the V buffer before the U buffer, putting V first as NV21
            // expects.
            return concatPlanes(planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer());
        } else {
            return imageToNv21(image);
        }
    }

    /**
     * Builds a new NV21 array of width×height luma bytes followed by width×height/2 interleaved
     * V,U bytes. For 640×480 that is 307,200 + 153,600 = 460,800 bytes.
     */
    public final byte[] imageToNv21(final Image image) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int ySize = width * height;
        final int uvSize = width * height / 4;

        final byte[] nv21 = new byte[ySize + uvSize * 2];

        final Image.Plane[] planes = image.getPlanes();

        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();

        int rowStride = planes[0].getRowStride();

        int pos = 0;

        // Copy the luma plane row by row, skipping any row padding.
        int yBufferPos = -rowStride;
        // Starting yBufferPos one stride below zero lets each pass advance first, so rows are read
        // at 0, rowStride, 2×rowStride and so on, width bytes at a time. With width 640 and stride
        // 672, 32 padding bytes per row are skipped.
        for (; pos < ySize; pos += width) {
            yBufferPos += rowStride;
            yBuffer.position(yBufferPos);
            yBuffer.get(nv21, pos, width);
        }

        // The V plane's row and pixel strides are used for both chroma planes, so the U plane must
        // share them.
        rowStride = planes[2].getRowStride();
        final int pixelStride = planes[2].getPixelStride();

        // Interleave V and U samples after the luma plane.
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // Absolute gets are used, so buffer positions do not matter here. With pixelStride
                // 2 and rowStride 640, the sample at row 1, column 3 is read from offset 646.
                int vuPos = col * pixelStride + row * rowStride;
                nv21[pos++] = vBuffer.get(vuPos);
                nv21[pos++] = uBuffer.get(vuPos);
            }
        }
        return nv21;
    }

    /**
     * Maps 90 to ROTATE_270, 180 to ROTATE_180 and 270 to ROTATE_90. Only those exact values
     * match, so 0, 360 or -90 all give ORIENTATION_NORMAL.
     */
    public int rotationToExifOrientation(final int rotationDegrees) {
        switch (rotationDegrees) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_270;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_90;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Scales both sides by one common factor, then aligns them to multiples of 16. Each alignTo16
     * result is at most its input, so the factor is at most 1 and the tighter side decides it. For
     * 1000×750, alignment gives 992×736, the height ratio of about 0.981 wins, and the width
     * becomes about 981, then 976 after the final alignTo16.
     */
    public static int[] fitDimensionsAligned(final int width, final int height) {
        final double alignedWidth = (double) alignTo16(width);
        final double alignedHeight = (double) alignTo16(height);
        final double scale = Math.min(alignedWidth / width, alignedHeight / height);
        final int fittedWidth = (int) ((double) width * scale);
        final int fittedHeight = (int) ((double) height * scale);
        return new int[] {alignTo16(fittedWidth), alignTo16(fittedHeight)};
    }

    /**
     * Rounds the input value down to the nearest multiple of 16.
     */
    public static int alignTo16(final int value) {
        // For example, 1000 becomes 992, 992 stays 992, and any value from 0 to 15 becomes 0.
        return value - value % 16;
    }

    /**
     * Downscales to MAX_IMAGE_SIZE first, then compresses at JPEG_QUALITY into an in-memory
     * stream.
     */
    public InputStream encodeBitmapStream(final Bitmap bitmap, final String mimeType) {
        final int quality = JPEG_QUALITY;
        byte[] bytes = compressBitmap(downscaleForUpload(bitmap), quality, mimeType);
        return new ByteArrayInputStream(bytes);
    }

    /**
     * Copies the entire plane buffer, from offset 0 up to its limit, into destination, including
     * any row padding. The source is rewound afterwards so it can be read again. Destination
     * advances by the copied bytes and throws BufferOverflowException if it lacks room.
     */
    public final void copyPlane(
            final Image.Plane plane, final int width, final int height, final ByteBuffer destination) {
        final ByteBuffer sourceBuffer = plane.getBuffer();
        sourceBuffer.position(0);
        destination.put(sourceBuffer);
        sourceBuffer.position(0);
    }

    /**
     * Appends the Y, U and V buffers whole and in that order to destination, so destination needs
     * room for all three. The format is detected before copying: NV21 when the U plane's pixel
     * stride is 2, otherwise I420.
     */
    public Buffer.ImageEnum copyToYuvBuffer(final Image image, final ByteBuffer destination) {
        final int width = image.getWidth();
        final int height = image.getHeight();

        Image.Plane[] planes = image.getPlanes();

        Image.Plane yPlane = planes[0];
        Image.Plane uPlane = planes[1];
        Image.Plane vPlane = planes[2];
        final Buffer.ImageEnum format = detectYuvFormat(image);

        copyPlane(yPlane, width, height, destination);
        final int chromaHeight = height / 4;
        copyPlane(uPlane, width, chromaHeight, destination);
        copyPlane(vPlane, width, chromaHeight, destination);

        return format;
    }

    /**
     * Picasso's get loads synchronously and rejects calls from the main thread, so this must run
     * on a background thread. On IOException it returns a blank, transparent 64×64 bitmap instead
     * of null.
     */
    public Bitmap loadBitmapFromResource(int resource) {
        try {
            return Picasso.get().load(resource).get();
        } catch (IOException e) {
            e.printStackTrace();
            return Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * A U pixel stride of 2 means the chroma samples are interleaved, reported as NV21; any other
     * stride is reported as I420.
     */
    public Buffer.ImageEnum detectYuvFormat(final Image image) {
        final Image.Plane uPlane = image.getPlanes()[1];
        return uPlane.getPixelStride() == 2 ? Buffer.ImageEnum.NV21 : Buffer.ImageEnum.I420;
    }

    @NonNull
    public Uri getFileUri(@NonNull Context context, @NonNull File file) {
        // The authority must match a FileProvider declared for the app, and file must lie under
        // one of that provider's configured paths; otherwise getUriForFile throws
        // IllegalArgumentException.
        String providerAuthority =
                context.getPackageName() + ".hl.fileprovider";
        return FileProvider.getUriForFile(
                context,
                providerAuthority,
                file);
    }

    @NonNull
    public final byte[] concatPlanes(@NonNull ByteBuffer yBuf, @NonNull ByteBuffer uBuf, @NonNull ByteBuffer vBuf) {
        int ySize = yBuf.remaining();
        int uSize = uBuf.remaining();
        int vSize = vBuf.remaining();

        byte[] cropImageBytes = new byte[ySize + uSize + vSize];
        yBuf.get(cropImageBytes, 0, ySize);
        vBuf.get(cropImageBytes, ySize, vSize);
        uBuf.get(cropImageBytes, ySize + vSize, uSize);
        return cropImageBytes;
    }

    /**
     * Returns standard when the key is missing (parseInt rejects null), when the value is not
     * numeric, or when it is zero. A video reporting width 0 with standard 512 gives 512.
     */
    public final int extractIntMetadata(
            @NonNull MediaMetadataRetriever retriever,
            int key,
            int standard) {

        String raw = retriever.extractMetadata(key);
        try {
            int res = Integer.parseInt(raw);

            if (res == 0) {
                return standard;
            } else {
                return res;
            }
        } catch (NumberFormatException __) {
            return standard;
        }
    }

    /**
     * Called here only from the API 29+ branch, which the File-and-Size form of
     * ThumbnailUtils.createVideoThumbnail needs. It requests a thumbnail at the video's own width
     * and height, falling back to THUMBNAIL_SIZE for either missing value. Failures are logged and
     * return null, and errors while releasing the retriever are ignored.
     */
    public final Bitmap createVideoThumbnail(@NonNull File file) {
        MediaMetadataRetriever metadataRetriever = null;

        try {
            metadataRetriever = new MediaMetadataRetriever();
            metadataRetriever.setDataSource(file.getPath());

            int width =
                    extractIntMetadata(
                            metadataRetriever,
                            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                            THUMBNAIL_SIZE);

            int height =
                    extractIntMetadata(
                            metadataRetriever,
                            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                            THUMBNAIL_SIZE);

            return ThumbnailUtils
                    .createVideoThumbnail(
                            new File(file.getPath()),
                            new Size(width, height),
                            null);

        } catch (Exception e) {
            Timber.e(e);
            return null;
        } finally {
            if (metadataRetriever != null) {
                try {
                    metadataRetriever.release();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Picasso transformation that turns a loaded bitmap upright using the EXIF orientation read
     * from uri.
     */
    public static class DocumentExifTransform implements Transformation {
        public Context context;
        public Uri uri;

        public DocumentExifTransform(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        @Override
        public String key() {
            // The key includes the URI, so Picasso caches a transformed result per source instead
            // of sharing one across URIs.
            return "documentExifTransform(" + uri + ")";
        }

        @Override
        public Bitmap transform(Bitmap bitmap) {
            // Null and file-scheme URIs return the input unchanged. For other URIs, any failure to
            // read or apply the orientation is logged and the input bitmap is returned.
            if (uri != null) {
                if (!Objects.equals(uri.getScheme(), "file")) {
                    try {
                        BitmapLoader.OrientedBitmap orientedBitmap =
                                BitmapLoader.readOrientation(bitmap, context, uri);
                        bitmap =
                                BitmapLoader.applyOrientation(bitmap, orientedBitmap.orientation, false, false);
                    } catch (Exception ex) {
                        Timber.e(ex);
                    }
                }
            }

            return bitmap;
        }
    }
}
