/*
 * Stand-in for the device's screen capture, for Robolectric alone (the tests and the start use it):
 * Robolectric gives no MediaProjection and no frame from an ImageReader. Here the consent grant
 * gives a projection whose virtual display comes from DisplayManager, and the reader's latest image
 * is a frame of the screen image set in DeviceScreen.png, scaled to the reader's size and laid out
 * as a device's RGBA_8888 reader lays it out: bytes R, G, B, A, rows padded to 64 bytes.
 */
package kr.cytelor.amiya

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.view.Surface
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object DeviceScreen {
    /** The PNG that the screen shows; null shows nothing. */
    @JvmStatic
    var png: ByteArray? = null

    /** One frame of the screen at width x height. */
    fun frame(width: Int, height: Int): Image? {
        val source = ImageIO.read(ByteArrayInputStream(png ?: return null))
        val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        scaled.createGraphics().apply { drawImage(source, 0, 0, width, height, null); dispose() }
        val rowStride = (width * 4 + 63) / 64 * 64
        val buffer = ByteBuffer.allocateDirect(rowStride * height)
        for (y in 0 until height) {
            buffer.position(y * rowStride)
            for (x in 0 until width) {
                val argb = scaled.getRGB(x, y)
                buffer.put((argb shr 16).toByte()).put((argb shr 8).toByte()).put(argb.toByte()).put((argb ushr 24).toByte())
            }
        }
        buffer.rewind()
        return Frame(width, height, rowStride, buffer)
    }

    private class Frame(private val width: Int, private val height: Int, rowStride: Int, buffer: ByteBuffer) : Image() {
        private val planes = arrayOf<Plane>(object : Plane() {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 4
            override fun getBuffer() = buffer
        })

        override fun getFormat() = PixelFormat.RGBA_8888
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getTimestamp() = System.nanoTime()
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() {}
    }
}

/** The consent grant gives a projection. */
@Implements(MediaProjectionManager::class)
class ShadowDeviceProjectionManager {
    @RealObject
    private lateinit var manager: MediaProjectionManager

    @Implementation
    fun getMediaProjection(resultCode: Int, resultData: Intent?): MediaProjection? {
        if (resultCode != Activity.RESULT_OK || resultData == null) return null
        val context = ReflectionHelpers.getField<Context>(manager, "mContext")
        return ReflectionHelpers.callConstructor(MediaProjection::class.java,
                ClassParameter.from(Context::class.java, context),
                ClassParameter.from(IMediaProjection::class.java, null),
                ClassParameter.from(DisplayManager::class.java, context.getSystemService(DisplayManager::class.java)))
    }
}

/** The projection mirrors the screen into a virtual display that DisplayManager makes. */
@Implements(MediaProjection::class)
class ShadowDeviceProjection {
    private lateinit var displayManager: DisplayManager

    @Implementation
    fun __constructor__(context: Context, impl: IMediaProjection?, displayManager: DisplayManager) {
        this.displayManager = displayManager
    }

    @Implementation
    fun createVirtualDisplay(name: String, width: Int, height: Int, dpi: Int, flags: Int, surface: Surface?,
                             callback: VirtualDisplay.Callback?, handler: Handler?): VirtualDisplay? =
            displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler)

    /** No capture session stands behind this projection, so stopping it has nothing to end. */
    @Implementation
    fun stop() {}
}

/** The reader's latest image is a frame of the screen. */
@Implements(ImageReader::class)
class ShadowDeviceImageReader : ShadowImageReader() {
    @RealObject
    private lateinit var reader: ImageReader

    @Implementation
    fun acquireLatestImage(): Image? = DeviceScreen.frame(reader.width, reader.height)
}
