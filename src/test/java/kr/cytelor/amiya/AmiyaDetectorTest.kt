/*
 * Tests AmiyaDetector, which loads tags with their templates and characters from asset JSON and
 * builds a vocabulary from the tags' keypoints. The tests cover detecting which tag ids appear in
 * a grayscale screen and searching characters over the subsets of chosen tag ids. Settings reach
 * the detector through Pref and are saved before the call that reads them. Scenes are either the
 * example4 resource or plain 1280x720 mats of gray level 58 with templates pasted in, so the
 * expected ids are known.
 */
package kr.cytelor.amiya

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AmiyaDetectorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pref = Pref(app)

    @Before
    fun loadOpenCV() {
        // Native OpenCV must load before any Mat is made.
        assertTrue(OpenCVLoader.initDebug())
    }

    /**
     * The server is saved before the loads run, so they see it; updateVocabulary runs only after
     * the tags are in.
     */
    private fun detector(server: String = "KR") = AmiyaDetector(app).apply {
        pref.save("server", server)
        loadTagsFromFile("recruitment_tags.json")
        loadCharsFromFile("recruitment_data.json")
        updateVocabulary()
    }

    private fun gray(name: String): Mat {
        // This looks the drawable up by name, so tag_template_ plus an id picks that tag's image.
        val mat = Utils.loadResource(app, app.resources.getIdentifier(name, "drawable", app.packageName))
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2GRAY)
        return mat
    }

    /** A plain screen with the KR templates of [ids] laid out three a row. */
    private fun screen(vararg ids: Int) = Mat(720, 1280, CvType.CV_8UC1, Scalar(58.0)).also { scene ->
        ids.forEachIndexed { i, id ->
            val template = gray("tag_template_$id")
            // Index i goes to column i%3 and row i/3, 300 px apart across and 150 down from
            // (100,100); for example, i=4 lands at (400,250).
            template.copyTo(scene.submat(Rect(100 + i % 3 * 300, 100 + i / 3 * 150, template.cols(), template.rows())))
        }
    }

    @Test
    fun loadsEveryTagOfEachServerAndEveryCharacter() {
        for (server in listOf("KR", "JP", "CN")) {
            val detector = detector(server)
            assertEquals(28, detector.tags.size)
            // The vocabulary holds one descriptor for each keypoint of every tag, and all of them
            // are indexed.
            assertEquals(detector.tags.values.sumOf { it.keyPoints.rows() }, detector.vocabulary.size())
            assertTrue(detector.vocabulary.notIndexedDescriptors.empty())
        }
        val detector = detector()
        // Each line that starts with { counts as one character, so the file holds one object per
        // line.
        val lines = app.assets.open("recruitment_data.json").bufferedReader().readLines().count { it.startsWith("{") }
        assertEquals(lines, detector.chars.size)
        // Each character's tagDatas follows its own list of tag ids in the same order.
        assertTrue(detector.chars.all { it.tagDatas.map { tag -> tag.id } == it.tags })
        assertEquals("고급특별채용", detector.tags[11]!!.name)
    }

    @Test
    fun loadTagsFromJsonKeepsTagsThatHaveATemplate() {
        val detector = AmiyaDetector(app)
        detector.loadTagsFrom("""[{"id": 22, "name": "방어형"}, {"id": 99, "name": "없음"}]""")
        // Id 99 has no template, so only 22 is kept.
        assertEquals(setOf(22), detector.tags.keys)
        assertEquals("방어형", detector.tags[22]!!.name)
        assertTrue(detector.tags[22]!!.keyPoints.rows() > 0)
    }

    @Test
    fun detectFindsTheSampleTagsAndHonoursMinInlier() {
        val detector = detector()
        assertEquals(setOf(6, 7, 9, 11, 21), detector.detect(gray("example4")).toSet())
        // A plain gray screen yields nothing.
        assertTrue(detector.detect(Mat(720, 1280, CvType.CV_8UC1, Scalar(58.0))).isEmpty())
        pref.save("min_inlier", "1000")
        // A min_inlier of 1000 is more than any tag of the sample reaches.
        assertTrue(detector.detect(gray("example4")).isEmpty())
    }

    @Test
    fun detectKeepsFiveAndDropsOneOf5And16() {
        val result = detector().detect(screen(5, 16, 1, 2, 3, 4))
        assertEquals(5, result.size)
        assertTrue(result.containsAll(listOf(1, 2, 3, 4)))
        // Six templates are pasted but five come back: all of 1 to 4, and exactly one of 5 and 16.
        assertEquals(1, result.count { it == 5 || it == 16 })
    }

    @Test
    fun ratioTestDropsWordsThatTwoTagsShare() {
        val template = gray("tag_template_22")
        val scene = Mat(720, 1280, CvType.CV_8UC1, Scalar(58.0))
        val larger = Mat()
        // The template is pasted at 110% size, so the match is not pixel for pixel.
        Imgproc.resize(template, larger, Size(template.cols() * 1.1, template.rows() * 1.1))
        larger.copyTo(scene.submat(Rect(300, 300, larger.cols(), larger.rows())))

        val detector = AmiyaDetector(app)
        detector.addTag(AmiyaDetector.Tag(22, "방어형", image = template.clone()))
        detector.updateVocabulary()
        assertEquals(listOf(22), detector.detect(scene))

        detector.addTag(AmiyaDetector.Tag(1, "copy", image = template.clone()))
        detector.updateVocabulary()
        // A second tag with the same image gives each word two equally close tags, so the ratio
        // test drops them all.
        assertTrue(detector.detect(scene).isEmpty())
    }

    private fun character(name: String, level: Int, vararg tags: Int) = CharacterData(name, name, level, tags.toList(), null)

    /** Tags 1, 9, 11, 12 and five characters, one a level. */
    private fun searcher() = AmiyaDetector(app).apply {
        loadTagsFrom("""[{"id": 1, "name": "가드"}, {"id": 9, "name": "근거리"}, {"id": 11, "name": "고급특별채용"}, {"id": 12, "name": "제어형"}]""")
        // five carries tag 14, which is not loaded; six is the only character with tag 11.
        chars.addAll(listOf(character("six", 6, 1, 9, 11), character("five", 5, 1, 9, 14), character("four", 4, 1, 12),
                character("three", 3, 1, 9), character("one", 1, 1, 9)))
    }

    private fun rows(matches: List<MatchData>) = matches.map { it.tags.map { tag -> tag.id }.toSet() to it.chars.map { c -> c.name } }

    @Test
    fun searchCharsTriesEverySubsetAndOrdersByScore() {
        // The seven subsets of {1,9,12} leave five rows; {9,12} and {1,9,12} match nobody. The
        // scores are 4, 4, 3.25 ((5+4+3+1)/4), 3 and 3, and the rows come in that order.
        val matches = searcher().searchChars(arrayListOf(1, 9, 12))
        assertEquals(listOf(
                setOf(12) to listOf("four"),
                setOf(1, 12) to listOf("four"),
                setOf(1) to listOf("five", "four", "three", "one"),
                setOf(9) to listOf("five", "three", "one"),
                setOf(1, 9) to listOf("five", "three", "one")), rows(matches))
        // Only rows whose characters are all level 4 are marked onlyFourStar.
        assertEquals(listOf(true, true, false, false, false), matches.map { it.onlyFourStar })

        pref.save("op_asc", "true")
        // With op_asc, the row for {1} lists its characters from the lowest level up.
        assertEquals(listOf("one", "three", "four", "five"), rows(searcher().searchChars(arrayListOf(1)))[0].second)
    }

    @Test
    fun searchCharsLetsLevelSixInOnlyWithTag11() {
        val rows = rows(searcher().searchChars(arrayListOf(1, 11)))
        // six appears only in rows that contain 11; the {1} row still leaves it out.
        assertEquals(listOf(setOf(11), setOf(1, 11)), rows.filter { "six" in it.second }.map { it.first })
        assertEquals(listOf("five", "four", "three", "one"), rows.single { it.first == setOf(1) }.second)
    }

    @Test
    fun searchCharsAppliesTheStarFilters() {
        pref.save("hide_1_star", "true")
        // With levels 1 and 3 hidden, one and three vanish from every row, so {1} keeps only five
        // and four.
        pref.save("hide_3_star", "true")
        // The score is the mean level of the characters that stay.
        assertEquals(listOf(setOf(12) to listOf("four"), setOf(1, 12) to listOf("four"),
                setOf(9) to listOf("five"), setOf(1, 9) to listOf("five"), setOf(1) to listOf("five", "four")),
                rows(searcher().searchChars(arrayListOf(1, 9, 12))))

        pref.save("only_over_4_star", "true")
        // only_over_4_star keeps just {12} and {1,12}, the rows marked onlyFourStar when nothing
        // was hidden.
        assertEquals(listOf(setOf(12), setOf(1, 12)), rows(searcher().searchChars(arrayListOf(1, 9, 12))).map { it.first })
    }
}
