/*
 * Captures the device screen and feeds each frame into the renderer's ring buffer. A host activity
 * launches the system capture intent, and an approved result yields a MediaProjection that mirrors
 * the display into an ImageReader surface. The same result registers a configuration-change
 * receiver and tells the host sharing started. Each available frame is copied into a bitmap,
 * stripped of row padding and written to BufferManager. The capturing flag gates frame handling
 * and teardown: stopScreenSharing releases the display, projection and reader, and the
 * projection's own stop callback runs the same teardown and also notifies the host.
 */
package com.renvevex.lime.hlsdk.controllers.screenSharing

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.util.DisplayMetrics
import android.view.Surface
import android.view.WindowManager

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts

import com.renvevex.lime.hlsdk.misc.MediaUtils
import com.renvevex.lime.hlsdk.models.renderer.Buffer
import com.renvevex.lime.hlsdk.models.renderer.BufferManager

import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

class ScreenSharingManager(val context: Context) : ScreenSharingController {
    /**
     * Target surface of the virtual display; replaced whenever the capture dimensions change.
     */
    private var imageReader: ImageReader? = null
    /**
     * Host that supplies the activity and is told when sharing starts or stops; may be null.
     */
    private var listener: ScreenSharingHost? = null
    private val projectionManager: MediaProjectionManager =
        context.applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    private var mediaProjection: MediaProjection? = null
    private val mediaProjectionCallback: MediaProjection.Callback = object : MediaProjection.Callback() {
        // Runs when the projection is stopped by something other than stopScreenSharing. It tears
        // down and, unlike a direct stopScreenSharing call, also tells the host to stop.
        override fun onStop() {
            Timber.d("mediaProjectionCallback onStop")
            stopScreenSharing()
            listener?.stopSharing()
        }
    }
    private var virtualDisplay: VirtualDisplay? = null
    /**
     * True from createVirtualDisplay until teardown; frames and configuration broadcasts are
     * ignored while false.
     */
    private var capturing = false
    private var receiverRegistered = false
    /**
     * Set while a frame is being handled, so overlapping callbacks skip instead of stacking up.
     */
    private val processing = AtomicBoolean(false)

    override fun getIntent(): Intent = projectionManager.createScreenCaptureIntent()

    override fun setHost(host: ScreenSharingHost?) {
        listener = host
    }

    override fun getHost(): ScreenSharingHost? = listener

    // Asks the user for screen capture through the host activity; the result starts the capture.
    override fun requestScreenCapture() {
        // Without a host activity the request is skipped. Registering on the registry directly,
        // without a lifecycle owner, lets this run after the activity was created.
        val activity = listener?.hostActivity ?: return
        activity.activityResultRegistry.register(
            "screen_capture", ActivityResultContracts.StartActivityForResult()
        ) { handleActivityResult(it) }.launch(getIntent())
    }

    private fun onImageAvailable(reader: ImageReader) {
        if (!capturing) return
        // acquireLatestImage discards older queued frames, so only the newest one is converted
        // when processing is free.
        if (!processing.get()) {
            processing.set(true)
            try {
                val image = reader.acquireLatestImage()
                if (image != null) processImage(image)
            } catch (e: IllegalStateException) {
                Timber.e("can't acquire latest image", e)
            } finally {
                processing.set(false)
            }
        }
    }

    private fun createImageReader(width: Int, height: Int) {
        // using RGBA_8888 format
        imageReader?.close()
        // The previous reader is closed first. Two buffers let the reader hold a new frame while
        // another is being read.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        // A null handler delivers callbacks on the looper of the thread calling this method.
        imageReader?.setOnImageAvailableListener({ onImageAvailable(it) }, null)
    }

    // Start capturing once the user has granted the screen capture request
    override fun handleActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val mediaProjection = projectionManager.getMediaProjection(result.resultCode, result.data!!)
            if (mediaProjection != null) {
                this.mediaProjection = mediaProjection
                // Registered so that a stop from outside this class tears down and notifies the
                // host.
                mediaProjection.registerCallback(mediaProjectionCallback, null)
                createVirtualDisplay(mediaProjection)
                // The receiver keeps the capture size in step with later configuration changes.
                registerConfigReceiver()
                if (listener != null) {
                    listener!!.startSharing()
                }
            } else {
                Timber.e("mediaProjection is null")
            }
        } else {
            Timber.d("Screen sharing request denied: $result")
        }
    }

    /**
     * Process the screen capture image.
     *
     * @param image the screen capture image
     */
    internal fun processImage(image: Image) {
        try {
            val width = image.width
            val height = image.height
            val planes = image.planes
            val buffer = planes[0].buffer

            val pixelStride = planes[0].pixelStride
            val rowStride = planes[0].rowStride

            // For example, width 1280, pixelStride 4 and rowStride 5184 give rowPadding 64 bytes
            // and pixelWidth 1296. The bitmap rows then match the buffer rows, and the 16 extra
            // columns are cropped below.
            val rowPadding = rowStride - pixelStride * width
            val pixelWidth = width + rowPadding / pixelStride
            // ARGB_8888 bitmaps store bytes in RGBA order, so the RGBA_8888 buffer is copied
            // without conversion.
            val bitmapIn = Bitmap.createBitmap(pixelWidth, height, Bitmap.Config.ARGB_8888)
            bitmapIn.copyPixelsFromBuffer(buffer)

            if (pixelWidth != width) {// if there's a padding created then crop it
                val bmp = Bitmap.createBitmap(bitmapIn, 0, 0, width, height)
                BufferManager.writeARGBToRing(bmp, Buffer.ImageEnum.BGRA)
                bmp.recycle()
            } else BufferManager.writeARGBToRing(bitmapIn, Buffer.ImageEnum.BGRA)

            bitmapIn.recycle()// free up memory
        } catch (e: Exception) {
            Timber.e(e)
        } finally {
            // Closing in finally returns the image to the reader even when conversion fails.
            // Otherwise its two slots would fill and acquisition would stop.
            image.close()
        }
    }

    private fun createVirtualDisplay(mediaProjection: MediaProjection) {
        // Set before the reader exists, so its first frames are not dropped by onImageAvailable.
        capturing = true
        val dimensions = getCaptureDimensions()
        createImageReader(dimensions.width, dimensions.height)
        // AUTO_MIRROR makes the virtual display show the content of the default display; no
        // callback or handler is passed.
        virtualDisplay = mediaProjection.createVirtualDisplay(
            "ScreenCapture",
            dimensions.width,
            dimensions.height,
            dimensions.density,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            imageReader?.surface,
            null,
            null
        )
    }

    override fun stopScreenSharing() {
        Timber.d("stopScreenSharing() called")
        // Only a running capture is released; the receiver is unregistered in every case.
        if (capturing) {
            capturing = false
            virtualDisplay?.release()
            // Unregistering before stop keeps this teardown from firing onStop, which would run
            // this method again and notify the host.
            mediaProjection?.unregisterCallback(mediaProjectionCallback)
            mediaProjection?.stop()
            imageReader?.close()
            virtualDisplay = null
            mediaProjection = null
            imageReader = null
        }
        unregisterConfigReceiver()
    }

    private fun getCaptureDimensions(): ViewDimensions {
        val metrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        @Suppress("deprecation")
        windowManager.defaultDisplay.getRealMetrics(metrics)

        // Scale using MAX_CAPTURE_SIZE as the biggest allowed longer dimension
        val maxCurDim = if (metrics.widthPixels > metrics.heightPixels) metrics.widthPixels else metrics.heightPixels
        // A 1080x2400 screen gives scale 1280/2400 ≈ 0.533, so 576x1280 before alignment. A longer
        // side under 1280 is scaled up: 800x480 becomes 1280x768.
        val scale = MAX_CAPTURE_SIZE.toFloat() / maxCurDim
        val scaledWidth = (metrics.widthPixels * scale).toInt()
        val scaledHeight = (metrics.heightPixels * scale).toInt()

        // Then align the scaled dimensions
        val fitted = MediaUtils.fitDimensionsAligned(scaledWidth, scaledHeight)

        // Density is the real display's dpi and is not scaled with the size.
        return ViewDimensions(fitted[0], fitted[1], metrics.densityDpi)
    }

    private val configReceiver = object : BroadcastReceiver() {
        // Registered on the application context only while sharing. It rebuilds the reader at the
        // new size, so a rotation that swaps width and height is reflected in the frames.
        override fun onReceive(ctx: Context, intent: Intent) {
            Timber.d("receive configuration change while screen sharing: $capturing")
            // recreate both the image reader and the virtual display with new resolution
            if (capturing) {
                val dims = getCaptureDimensions()
                createImageReader(dims.width, dims.height)
                val reader = imageReader
                // The display keeps its instance but is resized and pointed at the new reader
                // surface.
                reader?.let { resizeVirtualDisplay(getCaptureDimensions(), it.surface) }
            }
        }
    }

    private fun registerConfigReceiver() {
        // The flag prevents a second registration while one is active.
        if (!receiverRegistered) {
            val filter = IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED)
            context.applicationContext.registerReceiver(configReceiver, filter)
            receiverRegistered = true
            Timber.d("registerReceiver")
        }
    }

    private fun unregisterConfigReceiver() {
        // The flag avoids unregistering a receiver that is not registered, which would throw.
        if (receiverRegistered) {
            context.applicationContext.unregisterReceiver(configReceiver)
            receiverRegistered = false
            Timber.d("unregisterReceiver")
        }
    }

    private fun resizeVirtualDisplay(dimensions: ViewDimensions, surface: Surface) {
        val width = dimensions.width
        val height = dimensions.height
        val density = dimensions.density
        // Does nothing once capture has been torn down.
        if (virtualDisplay != null) {
            virtualDisplay!!.resize(width, height, density)
            virtualDisplay!!.surface = surface
        }
    }

    /**
     * Width and height in pixels plus density in dpi for the virtual display.
     */
    private data class ViewDimensions(val width: Int, val height: Int, val density: Int)

    companion object {
        // Longest side of the captured frame, in pixels
        const val MAX_CAPTURE_SIZE = 1280
    }
}
