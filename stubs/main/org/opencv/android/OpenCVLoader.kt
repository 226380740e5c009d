/*
 * Stand-in for OpenCV's Android loader. The Android SDK's native libraries load on Android only, so
 * this loads the natives of org.openpnp:opencv (OpenCV's Java API for the JVM) instead.
 */
package org.opencv.android

import android.content.Context
import nu.pattern.OpenCV

object OpenCVLoader {
    /** Loads the natives and says whether that worked. */
    @JvmStatic
    fun initDebug(): Boolean = try {
        OpenCV.loadLocally()
        true
    } catch (e: Throwable) {
        false
    }

    /** There is no OpenCV Manager app to ask: loads the same natives and tells the callback. */
    @JvmStatic
    fun initAsync(version: String, context: Context, callback: LoaderCallbackInterface): Boolean {
        val loaded = initDebug()
        callback.onManagerConnected(if (loaded) LoaderCallbackInterface.SUCCESS else LoaderCallbackInterface.INIT_FAILED)
        return loaded
    }
}
