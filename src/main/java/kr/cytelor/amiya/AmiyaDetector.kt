/*
 * Recognizes known tag templates in a scene image and then ranks groups of characters by the tags
 * that were found. Loading tag JSON fetches a grayscale template per id, and addTag extracts its
 * SIFT keypoints and registers their descriptors in the shared vocabulary, filling that tag's
 * word-to-keypoint map. detect extracts scene features, finds the two nearest vocabulary words for
 * each, keeps ratio-test survivors, and groups matches by tag. It then runs a RANSAC homography
 * per tag and keeps tags with enough inliers. searchChars turns the returned ids into every
 * non-empty tag subset and scores the characters that carry all of them.
 */
package kr.cytelor.amiya

import android.content.Context
import android.util.Log
import com.google.common.collect.HashMultimap
import com.google.common.collect.Sets
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.Expose
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.io.InputStreamReader
import java.io.Reader
import java.util.Locale
import java.util.Vector
import org.opencv.android.Utils
import org.opencv.calib3d.Calib3d
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfKeyPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.imgproc.Imgproc
import org.opencv.xfeatures2d.SIFT

/**
 * Tag Detect Engine
 */
class AmiyaDetector(private val context: Context) {
    data class Tag(
        @Expose(deserialize = true, serialize = true) val id: Int,
        @Expose(deserialize = true, serialize = true) var name: String,
        var imageId: Int = 0,
        var image: Mat = Mat(),
        var keyPoints: MatOfKeyPoint = MatOfKeyPoint(),
        var descriptors: Mat = Mat(),
        var words: HashMap<Int, Int> = HashMap()
    )

    /**
     * score holds the RANSAC inlier count as a Double.
     */
    data class ResultTag(val id: Int, val score: Double)

    val vocabulary = Vocabulary()

    val tags = HashMap<Int, Tag>()
    val chars = ArrayList<CharacterData>()

    /**
     * A match survives only if its nearest distance is at most this fraction of the second-nearest
     * distance.
     */
    var distanceRatio = 0.8
    /**
     * Overwritten from preferences at the start of every detect call.
     */
    var minimumInlierCount = 20
    /**
     * Tags with fewer word correspondences than this are skipped before the homography fit.
     */
    var minimumKeyPoints = 10
    /**
     * Arguments are nfeatures (0 means no limit), octave layers, contrast threshold, edge
     * threshold and sigma.
     */
    var extractor: SIFT = SIFT.create(
        0, 3, 0.04, 10.0, 1.6
    )
    val packageName = context.packageName

    /**
     * The reified TypeToken keeps the generic element type, so Collection<Tag> deserializes into
     * Tag objects and not maps.
     */
    inline fun <reified T> Gson.fromJson(json: Reader): T = this.fromJson<T>(json, object : TypeToken<T>() {}.type)

    inline fun <reified T> Gson.fromJson(json: String): T = this.fromJson<T>(json, object : TypeToken<T>() {}.type)

    /**
     * Detect tags in source image
     */
    fun detect(scene: Mat): ArrayList<Int> {
        val sourceDescriptors = Mat()
        val sourceKeyPoints = MatOfKeyPoint()
        val sourceWordsToId = HashMultimap.create<Int, Int>()
        val tagToIds = HashMap<Int, HashMultimap<Int, Int>>()
        val result = ArrayList<Int>()
        val resultTags = ArrayList<ResultTag>()

        for (i in tags.keys) {
            // Every loaded tag gets an empty multimap here, so each one is visited in the per-tag
            // loop even with no matches.
            tagToIds[i] = HashMultimap.create()
        }

        // A stored value below 1 is raised to 1, and a non-numeric value makes parseInt throw.
        minimumInlierCount = Math.max(Integer.parseInt(Pref(context).read("min_inlier", "12")), 1)

        extractor.detectAndCompute(
            scene, Mat(),
            sourceKeyPoints, sourceDescriptors
        )

        // If the vocabulary is empty or its descriptors differ in width or type from the scene's,
        // matching is skipped and an empty list is returned.
        if (vocabulary.size() > 0 &&
            !vocabulary.indexedDescriptors.empty() &&
            vocabulary.indexedDescriptors.cols() == sourceDescriptors.cols() &&
            vocabulary.indexedDescriptors.type() == sourceDescriptors.type()
        ) {
            // Searches the two nearest words per scene descriptor. r[0] holds word indices and
            // r[1] holds distances, one row per descriptor.
            val r = vocabulary.search(sourceDescriptors, 2)
            val indices = r[0]
            val distances = r[1]

            // Ratio Test & Indexing
            for (index in 0 until distances.rows()) {
                // Example: distances 100 and 130 give a limit of 104, so the match is kept. With a
                // nearest distance of 110 it would be skipped.
                if (distances[index, 0][0] > distanceRatio * distances[index, 1][0]) {
                    continue
                }
                val word = indices[index, 0][0].toInt()
                sourceWordsToId.put(word, index)
                for (id in vocabulary.wordToObjects[word]) {
                    // A tag listed more than once under this word is ambiguous, so it gets no
                    // correspondence from it.
                    if (vocabulary.wordToObjects[word].count { item -> item == id } == 1) {
                        // The key is the tag keypoint index from the tag's words map, and the
                        // value is the scene keypoint index.
                        tagToIds[id]?.put(tags[id]!!.words[word], index)
                    }
                }
            }

            for ((id, tagToSourceMap) in tagToIds) {
                val tagPoints = ArrayList<Point>()
                val sourcePoints = ArrayList<Point>()
                val tagKeyPoints = tags[id]!!.keyPoints.toArray()
                // Shadows the outer MatOfKeyPoint with a plain array for indexed lookup.
                val sourceKeyPoints = sourceKeyPoints.toArray()
                val tagWids = Vector<Int>()
                val srcIds = Vector<Int>()

                // The tag keypoint goes into tagPoints and the source keypoint into sourcePoints,
                // so the fit maps tag coordinates onto the scene.
                for (entry in tagToSourceMap.entries()) {
                    val (wid, sourceIndex) = entry
                    tagPoints.add(tagKeyPoints[wid].pt)
                    tagWids.add(wid)
                    sourcePoints.add(sourceKeyPoints[sourceIndex].pt)
                    srcIds.add(sourceIndex)
                }

                val inlierMask = Mat()
                val inliers = HashMultimap.create<Int, Int>()
                val outliers = HashMultimap.create<Int, Int>()

                if (tagPoints.size < minimumKeyPoints) {
                    continue
                }

                //Calculate Inliers from tag image
                val pTag = MatOfPoint2f()
                val pSource = MatOfPoint2f()

                pTag.fromList(tagPoints)
                pSource.fromList(sourcePoints)
                // Uses a 3-pixel reprojection threshold, 2000 iterations and 0.99 confidence. Only
                // the inlier mask is used, and the returned matrix is discarded.
                Calib3d.findHomography(
                    pTag,
                    pSource,
                    Calib3d.RANSAC,
                    3.0,
                    inlierMask,
                    2000,
                    0.99
                )

                val m = pTag.toList()
                for (n in m.indices) {
                    // An empty mask, when no homography was found, counts every pair as an
                    // outlier.
                    if (inlierMask.rows() > 0 && inlierMask[n, 0][0] > 0) {
                        inliers.put(tagWids[n], srcIds[n])
                    } else {
                        outliers.put(tagWids[n], srcIds[n])
                    }
                }

                if (inliers.size() >= minimumInlierCount) {
                    resultTags.add(ResultTag(id, inliers.size().toDouble()))
                }
            }
        }

        if (resultTags.size > 1) {
            resultTags.sortByDescending {
                it.score
            }
        }

        // When ids 5 and 16 both appear among more than five results, only the higher scorer is
        // kept. On a tie, tag5Wins is false, so id 5 is removed.
        val needRemove = resultTags.count {
            arrayOf(5, 16).contains(it.id)
        } == 2 && resultTags.size > 5
        if (needRemove) {
            val tag5 = resultTags.firstOrNull { it.id == 5 }
            val tag16 = resultTags.firstOrNull { it.id == 16 }
            val tag5Wins = tag5!!.score > tag16!!.score
            val tagToRemove = if (tag5Wins) 16 else 5
            val index = resultTags.indexOfFirst { it.id == tagToRemove }
            resultTags.removeAt(index)
        }

        // Returns at most five ids, highest inlier count first.
        var idx = 0
        for (i in resultTags) {
            result.add(i.id)
            idx++
            if (idx == 5) {
                break
            }
        }

        return result
    }

    /**
     * Enumerates the power set of the detected ids, so 5 ids give 32 subsets and 31 of them are
     * used. Each subset groups the characters whose tags contain all of it, keyed by the joined
     * Tag strings. Those groups are then filtered, scored and sorted.
     */
    fun searchChars(tagList: ArrayList<Int>): List<MatchData> {
        val charsByKey = HashMultimap.create<String, CharacterData>()
        val tagsByKey = HashMap<String, ArrayList<Tag>>()
        val tagTable = Sets.powerSet(Sets.newHashSet(tagList))
        // Star levels 5 and 6 are never hidden by preference.
        val levelHidden = hashMapOf(
            1 to (Pref(context).read("hide_1_star", "false") == "true"),
            2 to (Pref(context).read("hide_2_star", "false") == "true"),
            3 to (Pref(context).read("hide_3_star", "false") == "true"),
            4 to (Pref(context).read("hide_4_star", "false") == "true"),
            5 to false,
            6 to false
        )
        val showOnlyFourStar: Boolean = Pref(context).read("only_over_4_star", "false") == "true"

        for (tags in tagTable) {

            if (tags.isEmpty()) {
                continue
            }

            for (char in chars) {
                // Level-6 characters are only considered for subsets that include tag id 11.
                if (!tags.contains(11) && char.level == 6) {
                    continue
                }

                val charTags = char.tags
                if (!charTags.containsAll(tags)) continue
                val tagKey = this@AmiyaDetector.tags.filter { tags.contains(it.value.id) }.values.joinToString(":")

                charsByKey.put(tagKey, char)


                if (!tagsByKey.containsKey(tagKey)) {
                    // Ids missing from the loaded tags map are left out of the group's tag list.
                    tagsByKey[tagKey] = ArrayList<Tag>().apply {
                        tags.forEach { ti ->
                            this@AmiyaDetector.tags[ti]?.let { ti2 ->
                                this.add(ti2)
                            }
                        }
                    }
                }
            }
        }


        val list = ArrayList<MatchData>()
        val opAsc = Pref(context).read("op_asc", "false") == "true"
        for ((tagKey, groupChars) in charsByKey.asMap()) {
            val groupTags = tagsByKey[tagKey] ?: continue

            // True when no character in the group is below level 4, counting hidden characters
            // too.
            val onlyFourStar = groupChars.count { it.level < 4 } == 0

            // only save 4 stars
            if (showOnlyFourStar && !onlyFourStar) {
                continue
            }

            // Levels 5 and 6 are never hidden. A level missing from levelHidden yields null and is
            // dropped too.
            val shownChars = groupChars.filter {
                levelHidden[it.level] == false
            }

            if (shownChars.isNotEmpty()) {
                list.add(
                    MatchData(
                        groupTags, (if (opAsc) {
                            shownChars.sortedBy { it.level }
                        } else {
                            shownChars.sortedByDescending { it.level }
                        }).toMutableList(), shownChars.sumBy { it.level }.toDouble() / shownChars.size - groupTags.size / 10.0 - groupChars.size / 12.0 + (if (onlyFourStar) {
                            1000
                        } else {
                            0
                        }), onlyFourStar
                    )
                )
            }
        }

        // Higher score comes first. On equal scores, the group with fewer tags comes first.
        list.sortWith(Comparator { o1, o2 ->
            when {
                o1.score > o2.score -> -1
                o1.score < o2.score || o1.tags.size > o2.tags.size -> 1
                o1.tags.size < o2.tags.size -> -1
                else -> 0
            }
        })
        return list
    }


    fun updateVocabulary() {
        vocabulary.update()
    }

    /**
     * Resets the feature fields, so re-adding a tag rebuilds its words. The template image is
     * released afterwards, and a tag with the same id replaces the earlier one.
     */
    fun addTag(tag: Tag) {
        tag.keyPoints = MatOfKeyPoint()
        tag.descriptors = Mat()
        tag.words = HashMap()
        extractor.detectAndCompute(
            tag.image,
            Mat(),
            tag.keyPoints,
            tag.descriptors
        )
        tag.words = vocabulary.addWords(tag.descriptors, tag.id)
        tag.image.release()
        tags[tag.id] = tag
    }

    private fun loadDrawableResourceIdByName(name: String): Int {
        val res = context.resources.getIdentifier(name, "drawable", packageName)
        Log.e("AMIYA", String.format("load drawable %s - id:%d", name, res))
        return res
    }

    @Throws(IOException::class)
    private fun loadMatFromResource(id: Int): Mat {
        // "KR" uses unprefixed names. Any other code is lowercased with an underscore, so "EN" and
        // id 7 give "en_tag_template_7".
        val server = Pref(context).read("server", "KR")

        // If changed new server, add case...
        val prefix = when (server) {
            "KR" -> ""
            else -> String.format("%s_", server.toLowerCase(Locale.KOREA))
        }

        val resourceId = loadDrawableResourceIdByName(String.format("%stag_template_%d", prefix, id))

        // getIdentifier returns 0 when no drawable matches. The empty Mat makes the callers skip
        // this tag.
        if (resourceId == 0) {
            return Mat()
        }

        val mat = Utils.loadResource(context, resourceId)
        // The loaded image is converted to single-channel 8-bit for SIFT.
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2GRAY)
        mat.convertTo(mat, CvType.CV_8U)

        return mat
    }

    @Throws(IOException::class)
    fun loadTagsFrom(json: String) {
        val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()

        // Tags whose template drawable is missing are not added.
        gson.fromJson<Collection<Tag>>(json).forEach { tag ->
            val mat = loadMatFromResource(tag.id)
            tag.image = mat
            if (!mat.empty()) {
                addTag(tag)
            }
        }
    }

    fun loadTagsFromFile(jsonFileName: String) {
        val i = context.resources.assets.open(jsonFileName)
        val json = InputStreamReader(i)
        val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()

        // use closes the reader after parsing, before templates are loaded.
        json.use { gson.fromJson<Collection<Tag>>(it) }.forEach { tag ->
            val mat = loadMatFromResource(tag.id)
            tag.image = mat
            if (!mat.empty()) {
                addTag(tag)
            }
        }
    }

    fun loadCharsFromFile(jsonFileName: String) {
        val i = context.resources.assets.open(jsonFileName)
        val json = InputStreamReader(i)
        val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()

        // Each character receives the detector's tags map through createTagDatas before it joins
        // chars.
        json.use { gson.fromJson<Collection<CharacterData>>(it) }.forEach { it1 ->
            it1.createTagDatas(tags)
            chars.add(it1)
        }
    }
}
