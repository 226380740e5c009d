/*
 * Tests that Vocabulary gives added words ids that keep counting past update(), each mapped to its
 * row in the added Mat and to an object id. Search finds only words indexed by the last update().
 * Every descriptor row repeats one value, so distances are easy to trace.
 */
package kr.cytelor.amiya

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.opencv.android.OpenCVLoader
import org.opencv.core.CvType
import org.opencv.core.Mat

class VocabularyTest {
    @Before
    fun loadOpenCV() {
        assertTrue(OpenCVLoader.initDebug())
    }

    /** One 4-wide descriptor a value, every element that value. */
    private fun descriptors(vararg values: Float) = Mat(values.size, 4, CvType.CV_32F).apply {
        // Each value fills all four columns of its row, so the L2 distance between two rows is
        // twice the difference of their values.
        values.forEachIndexed { row, value -> put(row, 0, floatArrayOf(value, value, value, value)) }
    }

    /**
     * Reads the two nearest word ids for one query row from the first result Mat.
     */
    private fun nearest(result: Array<Mat>, row: Int) = listOf(result[0][row, 0][0].toInt(), result[0][row, 1][0].toInt())

    @Test
    fun wordIdsContinueAcrossUpdateAndOnlyIndexedWordsAreSearched() {
        val vocabulary = Vocabulary()
        assertEquals(mapOf(0 to 0, 1 to 1, 2 to 2), vocabulary.addWords(descriptors(0f, 10f, 20f), 7))
        vocabulary.update()
        assertEquals(mapOf(3 to 0, 4 to 1), vocabulary.addWords(descriptors(30f, 40f), 8))
        assertEquals(5, vocabulary.size())
        assertEquals(4, vocabulary.dim())
        assertEquals(CvType.CV_32F, vocabulary.type())

        // 30 and 40 are not indexed yet, so 29 finds 20 and 10.
        assertEquals(listOf(2, 1), nearest(vocabulary.search(descriptors(29f), 2), 0))
        vocabulary.update()
        val result = vocabulary.search(descriptors(29f, 41f), 2)
        assertEquals(listOf(3, 2), nearest(result, 0))
        // 41 is 1 from word 4 (40) and 11 from word 3 (30).
        assertEquals(listOf(4, 3), nearest(result, 1))
        // 29 is 1 from 30 in each of four elements, and sqrt(4 × 1²) = 2.0, so result[1] holds
        // plain rather than squared distances.
        assertEquals(2.0, result[1][0, 0][0], 1e-6)
        assertEquals(listOf(7), vocabulary.wordToObjects[2].toList())
        assertEquals(listOf(8), vocabulary.wordToObjects[4].toList())

        assertTrue(vocabulary.addWords(Mat(), 9).isEmpty())
        vocabulary.clear()
        assertEquals(0, vocabulary.size())
        assertTrue(vocabulary.wordToObjects.isEmpty)
    }
}
