/*
 * Keeps a growing set of feature descriptors as visual words, maps each word id to the objects
 * that added it, and finds nearest words with OpenCV's brute-force matcher. addWords appends rows
 * to a pending matrix and gives them ids that continue from the current size. update moves pending
 * rows into the indexed matrix, and only indexed rows are searched. Since rows are only ever
 * appended in order, a word id equals its row in indexedDescriptors once update has run.
 */
package kr.cytelor.amiya

import com.google.common.collect.HashMultimap
import com.google.common.collect.Multimap
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDMatch
import org.opencv.features2d.BFMatcher
import java.util.Vector

class Vocabulary {

    /**
     * Map of word id to object ids
     */
    var wordToObjects: Multimap<Int, Int> = HashMultimap.create()

    /**
     * These are rows added by addWords but not yet merged by update; search does not see them.
     */
    var notIndexedDescriptors: Mat = Mat()
    var notIndexedWordIds: Vector<Int> = Vector()
    var indexedDescriptors: Mat = Mat()

    fun size(): Int {
        return indexedDescriptors.rows() + notIndexedDescriptors.rows()
    }

    /**
     * Takes the column count from the indexed matrix, or from the pending one while nothing is
     * indexed yet.
     */
    fun dim(): Int {
        val m = if (!indexedDescriptors.empty()) {
            indexedDescriptors
        } else {
            notIndexedDescriptors
        }
        return m.cols()
    }

    fun type(): Int {
        val m = if (!indexedDescriptors.empty()) {
            indexedDescriptors
        } else {
            notIndexedDescriptors
        }
        return m.type()
    }

    fun update() {
        if (!notIndexedDescriptors.empty()) {
            // push_back appends rows at the end, so pending rows keep their ids as row numbers in
            // the indexed matrix.
            indexedDescriptors.push_back(notIndexedDescriptors)
            notIndexedDescriptors = Mat()
            notIndexedWordIds.clear()
        }
    }

    fun clear() {
        wordToObjects.clear()
        notIndexedDescriptors = Mat()
        notIndexedWordIds.clear()
        indexedDescriptors = Mat()
    }

    /**
     * For each query row, finds the k nearest indexed words by L2 distance. If nothing is indexed,
     * the returned Mats are allocated at the query size but never filled.
     */
    fun search(descriptors: Mat, k: Int): Array<Mat> {
        var results = Mat(descriptors.rows(), k, CvType.CV_32SC1)
        var dists = Mat(descriptors.rows(), k, CvType.CV_32FC1)
        if (!indexedDescriptors.empty()) {
            val matches: MutableList<MatOfDMatch> = ArrayList()

            val matcher = BFMatcher.create(Core.NORM_L2)
            matcher.knnMatch(descriptors, indexedDescriptors, matches, k)
            
            // to arrays
            results = Mat(matches.size, k, CvType.CV_32SC1)
            dists = Mat(matches.size, k, CvType.CV_32FC1)
            for (q in matches.indices) {
                val qmatches = matches[q].toArray()
                for (n in 0 until k) {
                    results.put(q, n, *doubleArrayOf(qmatches[n].trainIdx.toDouble()))
                    dists.put(q, n, *doubleArrayOf(qmatches[n].distance.toDouble()))
                }
            }
            if (dists.type() == CvType.CV_32S) {
                dists.convertTo(dists, CvType.CV_32F)
            }
        }
        return arrayOf(results, dists) // train indices (CV_32S) and distances (CV_32F), one row per query descriptor
    }

    fun addWords(descriptors: Mat, objectId: Int): HashMap<Int, Int> {
        val idToIndex = HashMap<Int, Int>()
        // Empty input adds no words and returns an empty map.
        if (descriptors.empty()) {
            return idToIndex
        }
        for (i in 0 until descriptors.rows()) {
            // Ids start at the current size: with 100 indexed and 20 pending rows, a 5-row input
            // gets ids 120 to 124, and the returned map sends 120 to 0 through 124 to 4.
            wordToObjects.put(indexedDescriptors.rows() + notIndexedDescriptors.rows() + i, objectId)
            idToIndex[indexedDescriptors.rows() + notIndexedDescriptors.rows() + i] = i
            notIndexedWordIds.add(indexedDescriptors.rows() + notIndexedDescriptors.rows() + i)
        }
        notIndexedDescriptors.push_back(descriptors)
        return idToIndex
    }
}
