/*
 * Matches recruitment tag template images against a bundled sample screenshot using OpenCV SIFT
 * features, and starts a separate service when asked. Once onResume finds the OpenCV library
 * ready, the loader callback calls compare, which runs compareSift. compareSift reads tag metadata
 * from an asset JSON, loads each tag's grayscale template and indexes its SIFT descriptors in a
 * Vocabulary. It then searches that index with the screenshot's descriptors and checks each tag's
 * matches with a RANSAC homography. compare_surf is a single-template brute-force version that
 * draws the located outline. gameTagMap, tagMatData, dox and resId are shared state written by the
 * UI handlers and data loading and read by the matching methods.
 */
package kr.cytelor.amiya

import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import com.google.common.collect.HashMultimap
import com.google.common.collect.Multimap
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.InputStreamReader
import java.io.Reader
import java.util.Date
import java.util.Vector
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.calib3d.Calib3d
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.DMatch
import org.opencv.core.Mat
import org.opencv.core.MatOfDMatch
import org.opencv.core.MatOfKeyPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.features2d.DescriptorMatcher
import org.opencv.imgproc.Imgproc
import org.opencv.xfeatures2d.SIFT

class MainActivity : AppCompatActivity() {

    /**
     * Working record for one tag in compareSift. image is the grayscale template, and
     * detectAndCompute fills keyPoints and descriptors in place. words is replaced by the result
     * of Vocabulary.addWords, and its values are later used as indices into keyPoints.
     */
    data class UIObject(
            var id: Int,
    var image: Mat,
    var keyPoints: MatOfKeyPoint = MatOfKeyPoint(),
    var descriptors: Mat = Mat(),
    var words: HashMap<Int, Int> = HashMap()
    )

    /**
     * Starts matching once OpenCV reports it is ready. onResume calls this directly when the
     * packaged library loads, and otherwise hands it to the async loader. Any status other than
     * SUCCESS goes to the base implementation.
     */
    private val baseLoaderCallback: BaseLoaderCallback = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    compare(1.0)
                }
                else -> {
                    super.onManagerConnected(status)
                }
            }
        }
    }

    /**
     * The reified type parameter lets the anonymous TypeToken subclass capture the full generic
     * type, such as a collection's element type, which erasure would otherwise drop.
     */
    inline fun <reified T> Gson.fromJson(json: Reader) =
    this.fromJson<T>(json, object: TypeToken<T>() {}.type)

    override fun onResume() {
        super.onResume()


        // initDebug tries the OpenCV library packaged with the app, and only if that fails is the
        // async loader asked for version 4.1.2. Both paths end in onManagerConnected, so matching
        // reruns every time the activity resumes.
        if(!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("4.1.2", this, baseLoaderCallback)
        } else {
            baseLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }

    }


    /**
     * Fills gameTagMap and tagMatData from the recruitment_tags.json asset. Tags with no
     * tag_template_<id> drawable are logged and left out of both maps, so the two maps share the
     * same keys. Calling it again overwrites entries by id.
     */
    private fun loadGameData() {
        val pkgName = packageName
        val res = resources
        val inputStream = res.assets.open("recruitment_tags.json")

        val reader = InputStreamReader(inputStream)
        // use closes the reader even when parsing throws.
        val tagList : Collection<AmiyaAssistService.TagData> = reader.use { Gson().fromJson(it, object : TypeToken<Collection<AmiyaAssistService.TagData>>() {}.type) }


        tagList.forEach { tag ->
            var resId = resources.getIdentifier("tag_template_" + tag.id , "drawable", pkgName)
            if (resId == 0) {
                Log.e("LOADGAMEDATA", String.format("no tag file for %s", tag.name))
            } else {
                tag.image = resId
                gameTagMap[tag.id] = tag
                var img = Utils.loadResource(this, resId)
                // Templates are stored as single-channel 8-bit images so they match the grayscale
                // scene that compareSift feeds to the same SIFT detector.
                Imgproc.cvtColor(img, img, Imgproc.COLOR_RGBA2GRAY)
                img.convertTo(img, CvType.CV_8U)

                tagMatData[tag.id] = img
            }
        }

        Log.e("TAG", GsonBuilder().setPrettyPrinting().create().toJson(gameTagMap))
    }

    /**
     * Each press of the main button raises this by 0.01, for example 1.0 to 1.01, and passes it to
     * compare as the scale.
     */
    public var dox = 1.0
    /**
     * The radio group sets this template drawable; compareSift shows it in imageView2 and
     * compare_surf matches against it.
     */
    public var resId = R.drawable.tag_template_22

    private val gameTagMap = HashMap<Int, AmiyaAssistService.TagData>()
    private val tagMatData = HashMap<Int, Mat>()


    /**
     * Runs on the calling thread, which is the UI thread for the loader callback and both UI
     * handlers. Each call reloads the tag data and recomputes every template's features.
     */
    fun compareSift () {

        loadGameData()
        var img1 = Utils.loadResource(this, R.drawable.example4)
        findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.example4)
        findViewById<ImageView>(R.id.imageView2).setImageResource(resId)


        img1.convertTo(img1, CvType.CV_8U)
        Imgproc.cvtColor(img1, img1, Imgproc.COLOR_RGBA2GRAY)

        val knnVocabulary = Vocabulary()
        val objUI = HashMap<Int, UIObject>()

        tagMatData.forEach { (tagId, mat) ->
            objUI.put(tagId, UIObject(tagId, mat))
        }

        // Arguments are feature count, octave layers, contrast threshold, edge threshold and
        // sigma; a feature count of 0 keeps every detected keypoint.
        val siftDetector = SIFT.create(0, 3, 0.04, 10.0, 1.6)
        objUI.forEach { (objId, obj) ->
        siftDetector.detectAndCompute(obj.image, Mat(), obj.keyPoints, obj.descriptors)
        }


        objUI.forEach { (objId, obj) ->
            obj.words = knnVocabulary.addWords(obj.descriptors, objId)
        }

        // update runs once, after all templates have been added and before search, so the index
        // covers every template's words.
        knnVocabulary.update()
        Log.e("vovovo", String.format("vocal size %d", knnVocabulary.size()))



        val matDesc = Mat()
        var matKeyPoints = MatOfKeyPoint()

        val foundMatches = HashMultimap.create<Int,Int>()
        val matchesPerObject = HashMap<Int, Multimap<Int, Int>>()

        objUI.keys.forEach { k -> matchesPerObject.put(k, HashMultimap.create()) }
        siftDetector.detectAndCompute(img1, Mat(), matKeyPoints, matDesc)


        if (knnVocabulary.size() > 0) {
            // Search runs only when the index is non-empty and the scene descriptors have the same
            // width and element type as the indexed ones; otherwise nothing is matched or logged.
            if (!knnVocabulary.indexedDescriptors.empty() && knnVocabulary.indexedDescriptors.cols() == matDesc.cols() && knnVocabulary.indexedDescriptors.type() == matDesc.type()) {
                // Asks for the two nearest words for each scene descriptor. result[0] holds word
                // indices and result[1] holds distances, one row per scene keypoint.
                val result = knnVocabulary.search(matDesc, 2)


                val indices = result[0]
                val dists = result[1]


                for (i in 0 until dists.rows()) {

                    // ratio test between the two nearest words
                    if (dists.get(i, 0)[0] <= dists.get(i, 1)[0] * 0.8) {
                        // Worked example: distances 120 and 200 pass because 120 <= 160, while 150
                        // and 180 fail because 150 > 144. Only the nearest word is kept.
                        val wordId = indices.get(i, 0)[0].toInt()
                        foundMatches.put(wordId, i)

                        knnVocabulary.wordToObjects.get(wordId).forEach { objId ->

                            // only use words that occur once for this object
                            val occurences = knnVocabulary.wordToObjects.get(wordId).count { it == objId }
                            if (occurences == 1) {
                                // Records a pair of template keypoint index and scene keypoint
                                // index i for each object that owns the word.
                                matchesPerObject.get(objId)?.put(objUI[objId]!!.words.get(wordId), i);
                            }
                        }
                    }
                }

                // Each tag is verified on its own. objIndices and sceneIndices stay in the same
                // order as the point lists, so each mask row maps back to its keypoint pair.
                matchesPerObject.forEach { (objId, pairs) ->
                    val objPoints = ArrayList<Point>()
                    val scenePoints = ArrayList<Point>()
            val obj = objUI[objId]

            val objKeyPoints = obj!!.keyPoints.toArray()
            val queryKeyPoints = matKeyPoints.toArray()



            val objIndices = Vector<Int>()
            val sceneIndices = Vector<Int>()


            pairs.entries().forEach { pair ->
                val objIndex = pair.key
                val sceneIndex = pair.value
                objPoints.add(objKeyPoints[objIndex].pt)
                objIndices.add(objIndex)
                scenePoints.add(queryKeyPoints[sceneIndex].pt)
                sceneIndices.add(sceneIndex)
            }
                    val mask = Mat()
                    var inliers = HashMultimap.create<Int,Int>()
                    var outliers = HashMultimap.create<Int,Int>()
                    // Tags with fewer than 10 correspondences skip RANSAC; a homography needs at
                    // least 4.
                    if (objPoints.size >= 10) {
                        val objMat = MatOfPoint2f()
                        val sceneMat = MatOfPoint2f()
                        objMat.fromList(objPoints)
                        sceneMat.fromList(scenePoints)

                        // Uses a 3-pixel reprojection threshold, up to 2000 iterations and 0.99
                        // confidence. The mask gets one row per pair, nonzero for inliers; if the
                        // mask is empty, every pair is counted as an outlier.
                        Calib3d.findHomography(objMat, sceneMat, Calib3d.FM_RANSAC, 3.0, mask, 2000, 0.99)

                        // split matches into homography inliers and outliers
                        mask.let {maskMat ->
                            objMat.toList().withIndex().forEach { (index, pointF) ->
                                if (maskMat.rows() > 0 && maskMat.get(index, 0)[0] > 0) {
                                    inliers.put(objIndices[index], sceneIndices[index])
                                } else {
                                    outliers.put(objIndices[index], sceneIndices[index])
                                }
                            }
                        }

                        // A tag is reported only with at least 13 inliers, a stricter bar than the
                        // 10-pair entry check.
                        if (inliers.size() >= 13) {
                            Log.e("hel", String.format("okok id : %d / in %d out %d / %s", objUI[objId]?.id , inliers.size(), outliers.size(), gameTagMap[objId]?.name ))
                        }
                    } else {
                        Log.e("hel", "to loow matches")
                    }

        }
            }

        }

    }

    /**
     * Matches the resId template against the example2 drawable with brute-force kNN, fits a
     * homography and draws the template's projected outline on the scene in imageView.
     */
    fun compare_surf() {

        var img1 = Utils.loadResource(this, R.drawable.example2)
        val mask = Mat()
        var img2 = Utils.loadResource(this, resId)
        // Both images are reduced to single-channel grayscale before SIFT runs.
        img1.convertTo(img1, CvType.CV_8UC3)
        img2.convertTo(img2, CvType.CV_8UC3)

        Imgproc.cvtColor(img1, img1, Imgproc.COLOR_RGBA2GRAY)
        Imgproc.cvtColor(img2, img2, Imgproc.COLOR_RGBA2GRAY)

        val siftDetector = SIFT.create(0, 3, 0.04, 10.0)

        // detecting keypoints and extracting descriptors
        var sceneKeyPoints = MatOfKeyPoint()
        var objKeyPoints = MatOfKeyPoint()
        val matches: MutableList<MatOfDMatch> = ArrayList()
        var objDesc = Mat()
        var sceneDesc = Mat()

        // BRUTEFORCE compares every scene descriptor with every template descriptor using L2
        // distance.
        val matcher = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE)


        for (i in 1..1) {
            // Template descriptors go into objDesc and scene descriptors into sceneDesc. The
            // scene is the query side of knnMatch below.
            siftDetector.detectAndCompute(img2, Mat(), objKeyPoints, objDesc)
            siftDetector.detectAndCompute(img1, Mat(), sceneKeyPoints, sceneDesc)

            matcher.knnMatch(sceneDesc, objDesc, matches, 2)
        }

        val dmatches = ArrayList<DMatch>()


        // ratio test on the two nearest matches
        matches.forEach { mt ->

            if (mt.rows() > 1) {
            // Only rows with two neighbours reach this point, since the ratio test needs both
            // distances.
            val matA = mt.toArray()


            if (matA[0].distance < matA[1].distance * 0.8f) {
                dmatches.add(matA[0])
                }
            }
        }

        var objPoints = ArrayList<Point>()
        var scPoints = ArrayList<Point>()
        var objKeyPointList = objKeyPoints.toList()
        var sceneKeyPointList = sceneKeyPoints.toList()

        for (i in 0 until dmatches.size ) {
            // queryIdx indexes the scene keypoints and trainIdx the template keypoints, following
            // the argument order of knnMatch.
            objPoints.add(objKeyPointList[dmatches[i].trainIdx].pt)
            scPoints.add(sceneKeyPointList[dmatches[i].queryIdx].pt)
        }

        val objMat = MatOfPoint2f()
        val sceneMat = MatOfPoint2f()
        objMat.fromList(objPoints)
        sceneMat.fromList(scPoints)
        Log.e("ATAG", String.format("objMat: %d, sceneMat: %d / total : %d", objPoints.size, scPoints.size, objKeyPointList.size));

        val size = objPoints.size


        // No homography is attempted with fewer than 10 matches.
        if (size < 10) {
            Log.e("A", "######## NOTFOUMD #################");
            return
        }

        val homographyMat = Calib3d.findHomography(objMat, sceneMat, Calib3d.FM_RANSAC, 3.0, mask, 2000, 0.995)

        Log.e("TATATA", String.format("outMask.size(): %d , objMat.size() : %d",objMat.rows(), mask.rows()));

        val list = ArrayList<Double>()


        // Collects the nonzero mask values, one for each inlier pair.
        for(it in 0..mask.rows()) {
            var point = mask.get(it, 0)

            if (point != null && point[0] > 0) {
                list.add(point[0])
            }
        }

        // Drawing requires at least 11 inliers and a non-empty homography.
        if (list.size < 11 || homographyMat.empty()) {
            Log.e("A", "######## NOTFOUMD HZZZZZZZZ #################");
            return
        }


        // corners of the template image
        val objCorners = Mat(4, 1, CvType.CV_32FC2)
        val sceneCorners = Mat()


        val corners = FloatArray((objCorners.total() * objCorners.channels()).toInt())
        objCorners.get(0, 0, corners)
        // Corners run clockwise from top-left as x,y pairs; a 100x40 template gives (0,0),
        // (100,0), (100,40) and (0,40).
        corners[0] = 0f
        corners[1] = 0f
        corners[2] = img2.cols().toFloat()
        corners[3] = 0f
        corners[4] = img2.cols().toFloat()
        corners[5] = img2.rows().toFloat()
        corners[6] = 0f
        corners[7] = img2.rows().toFloat()




        objCorners.put(0,0, corners)

        // Maps the template corners into scene coordinates with the fitted homography.
        Core.perspectiveTransform(objCorners, sceneCorners, homographyMat)

        val scenePoints: FloatArray = FloatArray((sceneCorners.total() * sceneCorners.channels()).toInt())
        sceneCorners.get(0, 0, scenePoints)


        // These four calls draw the projected quadrilateral's edges 20 pixels wide, closing back
        // to the first corner.
        Imgproc.line(img1, Point(scenePoints[0].toDouble(), scenePoints[1].toDouble()), Point(scenePoints[2].toDouble(), scenePoints[3].toDouble()), Scalar(0.0, 255.0, 0.0), 20)
        Imgproc.line(img1, Point(scenePoints[2].toDouble(), scenePoints[3].toDouble()), Point(scenePoints[4].toDouble(), scenePoints[5].toDouble()), Scalar(0.0, 255.0, 0.0), 20)
        Imgproc.line(img1, Point(scenePoints[4].toDouble(), scenePoints[5].toDouble()), Point(scenePoints[6].toDouble(), scenePoints[7].toDouble()), Scalar(0.0, 255.0, 0.0), 20)
        Imgproc.line(img1, Point(scenePoints[6].toDouble(), scenePoints[7].toDouble()), Point(scenePoints[0].toDouble(), scenePoints[1].toDouble()), Scalar(0.0, 255.0, 0.0), 20)
        // matToBitmap expects 8-bit input for an ARGB_8888 bitmap.
        img1.convertTo(img1, CvType.CV_8UC4)
        var bitmap: Bitmap = Bitmap.createBitmap(img1.cols(), img1.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(img1, bitmap)
        findViewById<ImageView>(R.id.imageView).setImageBitmap(bitmap)
        findViewById<ImageView>(R.id.imageView2).setImageResource(resId)

    }


    /**
     * Every trigger routes here, including the loader callback, the button and the radio group,
     * and it runs compareSift.
     */
    fun compare(scale: Double) {

        Date().time
        compareSift()

    }



    /**
     * Wires three controls: the button and the radio group rerun matching synchronously, and
     * callAmiya starts AmiyaService.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val button: Button = findViewById(R.id.button)
        button.setOnClickListener(object: View.OnClickListener {



            override fun onClick(v: View?) {

                dox = dox + 0.01;
                compare(dox)
            }

        })

        val typeButton: RadioGroup = findViewById(R.id.rdgType)
        typeButton.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // Any unlisted id, including the -1 a cleared RadioGroup reports, falls back to
                // tag_template_22, which is also the initial value.
                resId = when (checkedId) {
                    R.id.rdTypeVan -> R.drawable.tag_template_8
                    R.id.rdTypeDef -> R.drawable.tag_template_6
                    R.id.rdTypeGurP -> R.drawable.tag_template_1
                    R.id.rdTypeGur -> R.drawable.tag_template_11
                    R.id.rdTypeSupp -> R.drawable.tag_template_5
                    else -> {
                        R.drawable.tag_template_22
                    }
                }


                compare(dox)
            }
        })


        val amiya_button: Button = findViewById(R.id.callAmiya)
        amiya_button.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                var intent = Intent(this@MainActivity, kr.cytelor.amiya.AmiyaService::class.java)

                // From Android O on, a service started this way must be started as a foreground
                // service and must call startForeground soon after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }

        })

    }
}
