/*
 * Routes video frames from capture, remote streams and bitmaps into fixed-size BufferRing
 * instances, and hands the newest frame to a Renderable at draw time. Each writer asks a ring for
 * a write handle and drops the frame when none is free. It then sets the target Buffer's
 * dimensions and format, fills its bytes from position 0 and releases the handle. Reads go through
 * readFromRing, which picks a ring from the renderable's input type, locality and stream id, and
 * passes a handle to BufferHelper.updateRenderable only when that buffer's timestamp is newer than
 * the renderable's. The NV21 and YUV scratch buffers are single shared objects, so every call to
 * their writers reuses the same memory.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import com.opentok.android.BaseVideoRenderer
import com.renvevex.lime.hlsdk.misc.MediaUtils
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData
import java.util.Arrays
import timber.log.Timber

/**
 * Manages the storage of local and remote frames. A client should only write to a buffer if there is no read
 * in progress.
 */
internal object BufferManager {
    private const val BLACKOUT_WIDTH = 128
    private const val BLACKOUT_HEIGHT = 128
    /**
     * With three buffers, one is current and up to two can be written, since getWriteBuffer never
     * returns the current index; the ARGB ring of two leaves a single write slot.
     */
    private const val DEFAULT_RING_SIZE = 3
    private const val ARGB_RING_SIZE = 2
    val localI420Ring = BufferRing(DEFAULT_RING_SIZE, "local")
    val argbRing = BufferRing(ARGB_RING_SIZE, "argb")
    val arRing = BufferRing(DEFAULT_RING_SIZE, "ar")
    /**
     * Id -1 keeps this scratch buffer outside every ring, whose buffers are numbered 0 to size
     * minus 1.
     */
    private var nv21Buffer = Buffer(-1)
    private val remoteI420Rings: MutableMap<String?, BufferRing?> = HashMap<String?, BufferRing?>()
    fun writeI420ToRing(streamId: String, frame: BaseVideoRenderer.Frame) {
        // A frame whose stream id has no registered ring, or whose ring has no unlocked
        // non-current buffer, is destroyed without being copied.
        val ring = remoteI420Rings.get(streamId)
        if (ring == null) {
            frame.destroy()
            return
        }
        val handle = ring.getWriteBuffer()
        if (handle == null) {
            frame.destroy()
            return
        }
        val buffer = handle.buffer
        buffer.setDimensions(frame.getWidth(), frame.getHeight(), 0, Buffer.ImageEnum.I420)
        val targetBuffer = handle.bufferData
        targetBuffer.position(0)

        val sourceBuffer = frame.getBuffer()
        // clear() resets position to 0 and limit to capacity, so put copies the whole source
        // buffer, and the target must have at least that many bytes remaining.
        sourceBuffer.clear()
        sourceBuffer.position()
        targetBuffer.put(sourceBuffer)
        // Rewinding lets readers of bufferData start at the first byte.
        targetBuffer.position(0)
        handle.release()
        // On this path the frame is destroyed only after its bytes have been copied into the ring buffer.
        frame.destroy()
    }

    private val yuv420Buffer = Buffer(-1)
    public fun writeNV21ToRing(data: ByteArray, width: Int, height: Int, rotation: Int) {
        val handle: BufferHandle? =  localI420Ring.getWriteBuffer()
        if(handle == null) {
            return
        }
        // The caller's bytes go into the shared scratch buffer first, and rotateBuffer then reads
        // that copy into the ring buffer.
        nv21Buffer.setDimensions(width, height, rotation, Buffer.ImageEnum.NV21)
        val sourceBuffer = nv21Buffer.data
        sourceBuffer.position(0)
        sourceBuffer.put(data)
        sourceBuffer.position(0)
        // A quarter turn swaps the axes: a 640x480 frame at rotation 90 is stored as 480x640,
        // while rotation 0 or 180 keeps 640x480.
        if (rotation == 90 || rotation == 270) {
            handle.buffer.setDimensions(nv21Buffer.height, nv21Buffer.width, nv21Buffer.rotation, Buffer.ImageEnum.I420)
        } else {
            handle.buffer.setDimensions(nv21Buffer.width, nv21Buffer.height, nv21Buffer.rotation, Buffer.ImageEnum.I420)
        }
        BufferHelper.rotateBuffer(
            sourceBuffer, handle.bufferData,
            BufferImageInfo(width, height, rotation, Buffer.ImageEnum.NV21)
        )
        // Ring buffers are reused, so AR data left by an earlier AR frame is cleared for camera
        // frames that carry none.
        handle.buffer.arMetaData = null
        handle.release()
    }

    public fun writeYUV420ImageToLocalRing(img: Image, arMetaData: ARMetaData, mirrorX: Boolean, mirrorY: Boolean, rotation: Int) {
        // The format check runs before a write handle is taken, so this exception leaves the ring
        // untouched.
        if (img.format != ImageFormat.YUV_420_888) {
            throw IllegalArgumentException("image format is not YUV420")
        }
        val handle =  localI420Ring.getWriteBuffer() ?: return // discard frame
        // From here every exit passes through finally and releases the handle, including the
        // unsupported-format return and any caught exception.
        try {
            val width = img.width
            val height = img.height

            val inputImageType: Buffer.ImageEnum? = MediaUtils.getInstance().detectYuvFormat(img)

            if (inputImageType != Buffer.ImageEnum.I420 && inputImageType != Buffer.ImageEnum.NV21) {
                Timber.w("Unsupported image format: $inputImageType")
                return
            }

            yuv420Buffer.setDimensions(width, height, rotation, Buffer.ImageEnum.NV21)
            val sourceBuffer = yuv420Buffer.data
            sourceBuffer.position(0)
            MediaUtils.getInstance().copyToYuvBuffer(img, sourceBuffer)
            sourceBuffer.position(0)
            if (rotation == 90 || rotation == 270) {
                handle.buffer.setDimensions(yuv420Buffer.height, yuv420Buffer.width, yuv420Buffer.rotation, Buffer.ImageEnum.I420)
            } else {
                handle.buffer.setDimensions(yuv420Buffer.width, yuv420Buffer.height, yuv420Buffer.rotation, Buffer.ImageEnum.I420)
            }
            BufferHelper.rotateBuffer(
                sourceBuffer, handle.bufferData,
                BufferImageInfo(width, height, rotation, Buffer.ImageEnum.NV12)
            )

            handle.buffer.mirrorX = mirrorX
            handle.buffer.mirrorY = mirrorY
            handle.buffer.arMetaData = arMetaData

        } catch (e: Exception) {
            Timber.e(e, "ANDRSDK-1153 error writing to ring")
        } finally {
            handle.release()
        }
    }

    public fun blackoutRemoteBuffers() {
        val imageEnum: Buffer.ImageEnum = Buffer.ImageEnum.I420
        val byteArray: ByteArray = createBlackYuvArray()
        // One black 128x128 YUV array is shared by all remote rings, and a ring with no free write
        // buffer is skipped and keeps its last frame.
        val iter: MutableIterator<MutableMap.MutableEntry<String?, BufferRing?>?>? = remoteI420Rings.entries.iterator()
        while (iter!!.hasNext()) {
            val ring: BufferRing = iter.next()!!.value!!
            val handle: BufferHandle? =  ring.getWriteBuffer()

            if(handle == null) {
                continue
            }
            handle.buffer.setDimensions(BLACKOUT_WIDTH, BLACKOUT_HEIGHT, 0, imageEnum)
            val targetBuffer = handle.bufferData
            targetBuffer.position(0)
            targetBuffer.put(byteArray)
            targetBuffer.rewind()
            handle.release()
        }
    }

    /**
     * put replaces any ring already registered for this id, and the old ring's buffered frames
     * leave the map with it.
     */
    public fun addRemoteBuffer(streamId: String) {
        val ring = BufferRing(DEFAULT_RING_SIZE, "remote:$streamId")
        remoteI420Rings.put(streamId, ring)
    }

    public fun removeRemoteBuffer(streamId: String) {
        // After removal, writeI420ToRing destroys incoming frames for this id and readFromRing
        // gets no handle.
        remoteI420Rings.remove(streamId)
    }

    public fun blackoutBuffer(imageType: Buffer.ImageEnum?) {
        if(imageType == null) {
            Timber.w("blackoutBuffer with null imageType")
            return
        }
        // ARGB, BGRA and ABGR get a zero-filled array of four bytes per pixel. Every other type gets the YUV
        // black array.
        val data = if (imageType == Buffer.ImageEnum.ARGB || imageType == Buffer.ImageEnum.BGRA || imageType == Buffer.ImageEnum.ABGR) {
            createBlackArgbArray()
        } else {
            createBlackYuvArray()
        }
        var handle:BufferHandle? = null
        // Only I420 and the three four-byte formats map to a ring; any other type, NV21 included,
        // leaves handle null, so the method returns after the warning.
        when(imageType){
            Buffer.ImageEnum.I420 -> {
                var ring = localI420Ring
                handle = ring.getWriteBuffer()
            }
            Buffer.ImageEnum.BGRA, Buffer.ImageEnum.ARGB, Buffer.ImageEnum.ABGR ->{
                var ring = argbRing
                handle = ring.getWriteBuffer()
            }
            else -> {
                //otherwise handle is null
                Timber.w("blackoutBuffer: non handled image type: " + imageType);
            }
        }
        if (handle == null) {
            return
        }
        handle.buffer.setDimensions(BLACKOUT_WIDTH, BLACKOUT_HEIGHT, 0, imageType)
        val targetBuffer = handle.bufferData
        targetBuffer.position(0)
        targetBuffer.put(data)
        targetBuffer.rewind()
        handle.release()
    }

    /**
     * Returns null for a stream id that was never added or has been removed.
     */
    public fun getI420Ring(streamId: String): BufferRing? {
        return remoteI420Rings.get(streamId)
    }

    public fun readFromRing(renderable: Renderable) {
        var handle: BufferHandle? = null
        val type = renderable.getInputImageType()
        // Local I420 and NV21 both read from localI420Ring, while remote I420 uses the stream's
        // own ring and yields no handle for an unknown stream id.
        when (type) {
            Buffer.ImageEnum.I420 -> {
                if (renderable.isLocal) {
                    handle = localI420Ring.getReadBuffer(renderable.timeStamp)
                } else {
                    val ring = remoteI420Rings.get(renderable.streamId)
                    handle = ring?.getReadBuffer(renderable.timeStamp)
                }
            }

            Buffer.ImageEnum.NV21 -> {
                handle = localI420Ring.getReadBuffer(renderable.timeStamp);
            }

            // Only ARGB reads argbRing here; BGRA and ABGR fall to the else branch.
            Buffer.ImageEnum.ARGB -> handle = argbRing.getReadBuffer(renderable.timeStamp)

            else -> {
                //otherwise handle is null
                Timber.w("readFromRing: non handled image type: $type")
            }
        }

        // can be null, in which case the renderable is left unchanged
        if (handle != null) {
            BufferHelper.updateRenderable(renderable, handle)
        }
    }

    private fun createBlackArgbArray(): ByteArray {
        // 128 * 128 * 4 = 65536 zero bytes, four per pixel.
        val data = ByteArray(BLACKOUT_WIDTH * BLACKOUT_HEIGHT * 4)
        Arrays.fill(data, 0.toByte())
        return data
    }

    private fun createBlackYuvArray(): ByteArray {
        return BufferHelper.getYuvBlackByteArray(BLACKOUT_WIDTH, BLACKOUT_HEIGHT)
    }

    public fun writeARGBToRing(image: Bitmap, imageType: Buffer.ImageEnum) {
        // Width and height are taken from the downscaled bitmap, not from image.
        val scaledDown: Bitmap? = MediaUtils.getInstance().downscaleForDisplay(image)
        val width = scaledDown!!.getWidth()
        val height = scaledDown!!.getHeight()
        val handle =  argbRing.getWriteBuffer() ?: return; // discard frame

        handle.buffer.setDimensions(width, height, 0, imageType)
        // Bitmap frames are flagged as mirrored horizontally and not vertically.
        handle.buffer.mirrorX = true
        handle.buffer.mirrorY = false

        val targetBuffer = handle.bufferData
        // The int view starts at the byte buffer's current position and writes width * height
        // pixels, four bytes each, in that buffer's byte order.
        val intBuff = targetBuffer!!.asIntBuffer()
        val scaledArray = IntArray(width * height)
        scaledDown!!.getPixels(scaledArray, 0, width, 0, 0, width, height)
        intBuff.put(scaledArray)
        targetBuffer.rewind()
        handle.release()
    }

    /**
     * Describes the source image handed to rotateBuffer: its width and height before rotation, the
     * rotation, and the source layout.
     */
    internal class BufferImageInfo(
        val width: Int, val height: Int, val rotation: Int, val inputImageType: Buffer.ImageEnum
    )
}
