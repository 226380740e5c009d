/*
 * Stand-in for OpenCV's Android loader callback base (see OpenCVLoader): keeps the context and logs
 * a failed load.
 */
package org.opencv.android

import android.content.Context
import android.util.Log

open class BaseLoaderCallback(protected val mAppContext: Context) : LoaderCallbackInterface {
    override fun onManagerConnected(status: Int) {
        if (status != LoaderCallbackInterface.SUCCESS) {
            Log.e("OpenCVLoader", "OpenCV could not be loaded, status $status")
        }
    }
}
