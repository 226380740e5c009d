/*
 * Stand-in for OpenCV's contrib SIFT, which no served package has: SIFT lives in
 * org.opencv.features2d since OpenCV 4.4, and this hands the work on to it.
 */
package org.opencv.xfeatures2d

import org.opencv.core.Mat
import org.opencv.core.MatOfKeyPoint
import org.opencv.features2d.SIFT as Features2dSIFT

class SIFT private constructor(private val sift: Features2dSIFT) {
    fun detectAndCompute(image: Mat, mask: Mat, keypoints: MatOfKeyPoint, descriptors: Mat) {
        sift.detectAndCompute(image, mask, keypoints, descriptors)
    }

    companion object {
        @JvmStatic
        fun create(nfeatures: Int, nOctaveLayers: Int, contrastThreshold: Double, edgeThreshold: Double): SIFT =
            SIFT(Features2dSIFT.create(nfeatures, nOctaveLayers, contrastThreshold, edgeThreshold))

        @JvmStatic
        fun create(nfeatures: Int, nOctaveLayers: Int, contrastThreshold: Double, edgeThreshold: Double, sigma: Double): SIFT =
            SIFT(Features2dSIFT.create(nfeatures, nOctaveLayers, contrastThreshold, edgeThreshold, sigma))
    }
}
