/*
 * Stand-in for OpenCV's Android Utils, whose natives load on Android only: resources are decoded
 * with org.openpnp:opencv, and bitmaps are copied through the Android Bitmap API.
 */
package org.opencv.android

import android.content.Context
import android.graphics.Bitmap
import java.nio.ByteBuffer
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

object Utils {
    /** Decodes the resource's bytes (a PNG or JPEG) to a colour Mat. */
    @JvmStatic
    fun loadResource(context: Context, resourceId: Int): Mat {
        val bytes = context.resources.openRawResource(resourceId).use { it.readBytes() }
        return Imgcodecs.imdecode(MatOfByte(*bytes), Imgcodecs.IMREAD_COLOR)
    }

    /** Copies an ARGB_8888 bitmap's memory, bytes R, G, B, A, into an RGBA Mat. */
    @JvmStatic
    fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
        val buffer = ByteBuffer.allocate(bitmap.rowBytes * bitmap.height)
        bitmap.copyPixelsToBuffer(buffer)
        mat.create(bitmap.height, bitmap.width, CvType.CV_8UC4)
        mat.put(0, 0, buffer.array())
    }

    /** Draws an RGBA or gray Mat into a bitmap of the same size. */
    @JvmStatic
    fun matToBitmap(mat: Mat, bitmap: Bitmap) {
        val rgba = Mat()
        when (mat.channels()) {
            1 -> Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA)
            else -> mat.copyTo(rgba)
        }
        val bytes = ByteArray((rgba.total() * 4).toInt())
        rgba.get(0, 0, bytes)
        val pixels = IntArray(bytes.size / 4) { i ->
            val r = bytes[i * 4].toInt() and 0xff
            val g = bytes[i * 4 + 1].toInt() and 0xff
            val b = bytes[i * 4 + 2].toInt() and 0xff
            val a = bytes[i * 4 + 3].toInt() and 0xff
            (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        bitmap.setPixels(pixels, 0, rgba.cols(), 0, 0, rgba.cols(), rgba.rows())
        rgba.release()
    }
}
