/*
 * Runs a foreground service that mirrors the screen into an ImageReader through a MediaProjection
 * and, on request, turns one frame into a grayscale OpenCV matrix cropped to the middle third of
 * its width. That crop goes to AmiyaDetector, which returns tag ids. A floating window calls back
 * through onAction. Detected or tapped tag ids flow into processSelectedTag, which reorders the
 * tag chips and refills the matched list from searchChars. The projection grant must arrive under
 * "mp_data" with a "start" command. The detector exists only after the OpenCV loader reports
 * success, and capture and tag handling depend on it.
 */
package kr.cytelor.amiya

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.Reader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

/**
 * Serves as a bound service through LocalBinder and as the action receiver that the FloatingAmiya
 * window calls.
 */
class AmiyaAssistService : Service(), FloatingAmiya.ViewAction {
    /**
     * The same binder goes back from every onBind, so each client reaches this one service
     * instance.
     */
    private var mBinder = LocalBinder()
    /**
     * These three are filled by updateDeviceSize in pixels and dpi. They size both the ImageReader
     * and the virtual display, and startCapture uses displayWidth to compute row padding.
     */
    private var screenDensity: Int = 0
    private var displayWidth: Int = 0
    private var displayHeight: Int = 0

    private var mpManager: MediaProjectionManager? = null
    private var mProjection: MediaProjection? = null
    /**
     * The grant Intent from a "start" command; later commands without "start" reuse it.
     */
    private var mpData: Intent? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null

    private var notificationManager: NotificationManager? = null
    /**
     * Assigned only in the loader callback on SUCCESS; startCapture and processSelectedTag throw
     * if they run before that.
     */
    private lateinit var amiyaDetector: AmiyaDetector

    lateinit var floatingHeadWindow: FloatingAmiya

    /**
     * A TypeToken subclass keeps the type argument that erasure would drop, so a generic type such
     * as a list can be read from a Reader without passing a Type.
     */
    inline fun <reified T> Gson.fromJson(json: Reader): T =
            this.fromJson<T>(json, object : TypeToken<T>() {}.type)

    override fun onBind(intent: Intent?): IBinder? {
        return mBinder
    }

    inner class LocalBinder : Binder() {
        fun getService(): AmiyaAssistService = this@AmiyaAssistService
    }

    /**
     * After a rotation, width and height swap. The device is measured again and the window
     * re-placed, then the reader and display are rebuilt so frames match the displayWidth that
     * startCapture uses.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        updateDeviceSize()
        floatingHeadWindow.screenChanged()

        setUpVirtualDisplay()
    }

    @Suppress("IMPLICIT_CAST_TO_ANY")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Channels exist only from Android O; the notification built in init refers to the
        // "amiya_chan" id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels()
        }

        // "kill" comes from the notification tap and stops the service without init. A null intent
        // or any other action falls through to init with whatever mpData is already stored.
        when (intent?.action) {
            "kill" -> {
                stopSelf()
                return super.onStartCommand(intent, flags, startId)
            }
            "start" -> mpData = intent.getParcelableExtra("mp_data")
        }

        // Runs on every non-kill command: the window is made once, the notification, projection
        // check and OpenCV load repeat.
        init()

        return super.onStartCommand(intent, flags, startId)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannels() {
        // create android channel
        val androidChannel = NotificationChannel("amiya_chan",
                "amiya_chan", NotificationManager.IMPORTANCE_LOW)
        // Creating a channel again with the same id is allowed by the platform, so calling this on
        // every start command does not pile up channels.
        getManager().createNotificationChannel(androidChannel)
    }

    /**
     * Fetches the system NotificationManager on first use and caches it.
     */
    private fun getManager(): NotificationManager {
        if (notificationManager == null) {
            notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return notificationManager!!
    }

    /**
     * Both are set inside init; processSelectedTag calls viewAdapter.notifyDataSetChanged, so it
     * must run after init.
     */
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: RecyclerView.Adapter<*>

    fun init() {
        // This guard keeps a single floating window across repeated start commands.
        if (!this::floatingHeadWindow.isInitialized) {
            // Inside apply, `this` is the FloatingAmiya, so create, createLayoutParams, mView and
            // show belong to it, while viewManager and viewAdapter are service fields.
            floatingHeadWindow = FloatingAmiya(applicationContext, this@AmiyaAssistService).apply {
                create()

                createLayoutParams()

                viewManager = LinearLayoutManager(applicationContext)
                // The adapter holds matchedDataList itself, so processSelectedTag changes that
                // list in place and then notifies.
                viewAdapter = MatchAdapter(matchedDataList)

                mView.findViewById<RecyclerView>(R.id.rvMatched).apply {
                    setHasFixedSize(true)
                    layoutManager = viewManager
                    adapter = viewAdapter
                }

                // A horizontal chip row whose adapter shares the userSelectedTags list.
                mView.findViewById<RecyclerView>(R.id.rvTags).apply {
                    layoutManager = LinearLayoutManager(
                            context, LinearLayoutManager.HORIZONTAL, false).apply {
                        initialPrefetchItemCount = 10
                    }
                    adapter = userTagAdapter
                }

                mView.findViewById<FrameLayout>(R.id.btnHide).setOnClickListener { compactView() }

                show()
            }
        }

        // create foreground service and notification
        val lIntent = Intent(this, AmiyaAssistService::class.java).apply {
            action = "kill"
        }
        // Tapping the notification sends the "kill" action back to this service's onStartCommand.
        val pIntent = PendingIntent.getService(this, 0, lIntent, 0)

        val builder =
                NotificationCompat.Builder(this, "amiya_chan")
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentText("여기 눌러서 당끼 퇴근시키기")
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setContentIntent(pIntent)

        // Makes the service foreground under notification id 1, with the tap-to-kill notification
        // shown.
        startForeground(1, builder.build())

        // Measured before the projection is set up, so the reader and display get the real size.
        updateDeviceSize()

        mpManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        if (mpManager == null) {
            Toast.makeText(this, "권한이 허용되지 않았어요.", Toast.LENGTH_LONG).show()
            stopSelf()
        }

        if (this.mpData == null) {
            Toast.makeText(this, "권한이 허용되지 않았어요.", Toast.LENGTH_LONG).show()
            stopSelf()
        } else {
            setUpMediaProjection(mpData!!)
        }

        // initDebug tries the bundled OpenCV libraries. If that fails, the async loader calls back
        // later; otherwise the callback runs right here, so the detector is ready before init
        // returns.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("4.1.2", this, baseLoaderCallback)
        } else {
            baseLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }

        Toast.makeText(this, "당끼 출근했어요. 퇴근은 알림창에서 시킬 수 있어요.", Toast.LENGTH_LONG).show()
    }

    private fun updateDeviceSize() {
        val metrics = DisplayMetrics()

        val defaultDisplay =
                (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

        // widthPixels and heightPixels follow the current orientation, which
        // onConfigurationChanged relies on.
        defaultDisplay.getMetrics(metrics)

        screenDensity = metrics.densityDpi
        displayWidth = metrics.widthPixels
        displayHeight = metrics.heightPixels
    }

    private fun setUpMediaProjection(intent: Intent) {
        // An existing projection is kept, so later start commands only rebuild the virtual
        // display.
        if (mProjection == null) {
            try {
                // The result code is fixed to RESULT_OK because only the saved grant Intent is
                // passed in. An IllegalStateException here ends the service.
                mProjection = mpManager!!.getMediaProjection(Activity.RESULT_OK, intent)
            } catch (e: IllegalStateException) {
                Toast.makeText(this, "앱을 다시 실행해주세요.", Toast.LENGTH_LONG).show()
                stopSelf()
                return
            }
        }

        setUpVirtualDisplay()
    }

    private fun setUpVirtualDisplay() {
        // A later start command or a rotation comes here again. The old reader and display are
        // dropped before new ones are created; otherwise two mirrors of the screen would stay alive.
        imageReader?.close()
        virtualDisplay?.release()

        // RGBA_8888 gives four bytes per pixel, the same layout the ARGB_8888 bitmap copy in
        // startCapture expects; maxImages is 2.
        imageReader = ImageReader.newInstance(displayWidth, displayHeight, PixelFormat.RGBA_8888, 2)
        // AUTO_MIRROR makes the virtual display show the default display's content, and each frame
        // lands on the reader's surface.
        virtualDisplay = mProjection!!.createVirtualDisplay(
                "ScreenCapture",
                displayWidth, displayHeight, screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                imageReader?.surface, null, null)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (this::floatingHeadWindow.isInitialized) {
            floatingHeadWindow.hide()
        }
        // Releases the display before the reader it draws into, then stops the projection.
        // Cancelling the scope keeps pending captures from running afterwards.
        virtualDisplay?.release()
        imageReader?.close()
        mProjection?.stop()
        coroutineScope.cancel()
    }

    /**
     * lunchCapture launches on Main inside this scope and pushes the capture work to Default.
     */
    val coroutineScope = CoroutineScope(Dispatchers.Default)
    suspend fun startCapture(): ArrayList<Int> {
        // acquireLatestImage drops older queued frames and returns the newest; the reader is
        // created with room for two images. With no new frame since the last capture it gives null,
        // and nothing is detected.
        val image = imageReader!!.acquireLatestImage() ?: return ArrayList()
        // An RGBA image has a single plane holding all four channels.
        val planes: Array<Image.Plane> = image.planes
        val buffer = planes[0].buffer
        val pixelStride = planes[0].pixelStride
        val rowStride = planes[0].rowStride
        // Rows may be padded. With width 1080, pixelStride 4 and rowStride 4352, padding is 4352 −
        // 4320 = 32 bytes, so the bitmap is 1080 + 8 = 1088 pixels wide and copyPixelsFromBuffer
        // sees a matching byte layout.
        val rowPadding: Int = rowStride - pixelStride * displayWidth
        var bitmap = Bitmap.createBitmap(
                displayWidth + rowPadding/pixelStride, displayHeight, Bitmap.Config.ARGB_8888
        )

        bitmap.copyPixelsFromBuffer(buffer)

        // Closing the image frees a reader slot for the next frame.
        image.close()

        val mat = Mat()
        Utils.bitmapToMat(bitmap, mat)
        bitmap.recycle()

        mat.convertTo(mat, CvType.CV_8UC1)
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2GRAY)
        // This keeps all rows and the columns from cols/3 to cols/3*2. For 1088 columns that is
        // 362 to 724. The submatrix shares mat's data, so detect finishes before mat is released.
        val roi = mat.submat(0, mat.rows(), mat.cols()/3, mat.cols()/3*2)

        // lunch detecting
        val ret = amiyaDetector.detect(roi)

        mat.release()

        return ret
    }

    /**
     * Set while a capture is in flight; onAction checks it so a second "detect" does not start
     * another.
     */
    private var isDetecting = false
    fun detecting(trigger: Boolean) {
        isDetecting = trigger
        if (isDetecting) {
            floatingHeadWindow.mView.findViewById<ProgressBar>(R.id.pbSpinner).visibility = View.VISIBLE
            return
        }
        floatingHeadWindow.mView.findViewById<ProgressBar>(R.id.pbSpinner).visibility = View.GONE
    }

    /**
     * Starts true, so the first compactView flips it to false and moves the window to right minus
     * 32 dp.
     */
    var isCompacted = true
    fun compactView() {
        isCompacted = !isCompacted
        if (isCompacted) {
            // The compacted x is half the right edge. For rect.right 1080 the window goes to x
            // 540.
            floatingHeadWindow.animateTo(
                    floatingHeadWindow.rect.right - floatingHeadWindow.rect.right / 2,
                    floatingHeadWindow.mLayoutParams.y
            )
        } else {
            floatingHeadWindow.animateTo(
                    floatingHeadWindow.rect.right - floatingHeadWindow.dp2px(32),
                    floatingHeadWindow.mLayoutParams.y
            )
        }

        // Rotates from 180 to 0 degrees when compacting and from 0 to 180 otherwise, about the
        // button's centre. fillAfter holds the final angle.
        val animate = RotateAnimation(
                if (isCompacted) 180f else 0f,
                if (isCompacted) 0f else 180f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration = 1000
            fillAfter = true
            interpolator = OvershootInterpolator()
        }
        floatingHeadWindow.mView.findViewById<FrameLayout>(R.id.btnHide).startAnimation(animate)

        // Pushes the current mLayoutParams to the window manager.
        floatingHeadWindow.mWindowManager.updateViewLayout(
                floatingHeadWindow.mView, floatingHeadWindow.mLayoutParams
        )
    }

    /**
     * trigger true shows the small layout at wrap-content size, 64 dp from the right edge and
     * halfway down. false expands it. For a 1080×1920 rect the expanded window is 540×1536 at
     * (540, 192).
     */
    fun viewCollapse(trigger: Boolean) {
        floatingHeadWindow.mView.findViewById<FrameLayout>(R.id.smallLayout).visibility =
                if (trigger) View.VISIBLE else View.GONE

        floatingHeadWindow.mView.findViewById<LinearLayout>(R.id.expandLayout).visibility =
                if (trigger) View.GONE else View.VISIBLE

        if (trigger) {
            floatingHeadWindow.mLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
            floatingHeadWindow.mLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            floatingHeadWindow.moveTo(
                    floatingHeadWindow.rect.right - floatingHeadWindow.dp2px(64),
                    floatingHeadWindow.rect.bottom / 2
            )
        } else {
            floatingHeadWindow.mLayoutParams.width = floatingHeadWindow.rect.right / 2
            floatingHeadWindow.mLayoutParams.height = (floatingHeadWindow.rect.bottom * .8).toInt()
            floatingHeadWindow.moveTo(
                    floatingHeadWindow.rect.right - (floatingHeadWindow.rect.right / 2),
                    (floatingHeadWindow.rect.bottom * .1).toInt()
            )
        }
    }

    /**
     * The collapsed state is read from the small layout's visibility rather than kept in a field.
     */
    fun isViewCollapsed(): Boolean {
        val smallLayout = floatingHeadWindow.mView.findViewById<FrameLayout>(R.id.smallLayout)
        return smallLayout.visibility == View.VISIBLE
    }

    /**
     * The list that MatchAdapter shows.
     */
    private val matchedDataList: ArrayList<MatchData> = ArrayList()

    /**
     * On SUCCESS the detector is built, loads its two JSON files and updates its vocabulary. Any
     * other status goes to the base class's default handling.
     */
    private val baseLoaderCallback: BaseLoaderCallback = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    amiyaDetector = AmiyaDetector(this.mAppContext)
                    amiyaDetector.loadTagsFromFile("recruitment_tags.json")
                    amiyaDetector.loadCharsFromFile("recruitment_data.json")
                    amiyaDetector.updateVocabulary()
                    // A later start command reloads the detector, and the chips, already filled with
                    // the same tags, stay as they are.
                    if (userSelectedTags.isEmpty()) amiyaDetector.tags.forEach {
                        userSelectedTags.add(
                                SelectedTag(it.key, it.value.name, false)
                        )
                    }
                }
                else -> {
                    super.onManagerConnected(status)
                }
            }
        }
    }

    /**
     * Flips the chip whose id was tapped, gathers all selected ids, and hands them to
     * processSelectedTag, which then treats that list as the full selection.
     */
    val onTagSelect: OnTagClickListener = object : OnTagClickListener {
        override fun onClick(tagId: Int) {
            userSelectedTags.forEach {
                if (it.id == tagId) {
                    it.selected = !it.selected
                }
            }

            val selected = userSelectedTags.filter { tag -> tag.selected }
                    .map { tagData ->  tagData.id} as ArrayList<Int>

            processSelectedTag(selected)
        }

    }
    val userSelectedTags: ArrayList<SelectedTag> = ArrayList()
    /**
     * The chip adapter shares userSelectedTags and routes taps to onTagSelect.
     */
    val userTagAdapter: TagAdapter = TagAdapter(userSelectedTags, onTagSelect)

    /**
     * ret is the whole selection: every tag is marked by whether its id is in ret, and ids with no
     * matching tag are ignored.
     */
    fun processSelectedTag(ret: ArrayList<Int>) {
        userSelectedTags.forEach {
            it.selected = ret.contains(it.id)
        }

        // Selected tags come first, each group ordered by name. Selected "B" with unselected "C"
        // and "A" sorts to B, A, C.
        userSelectedTags.sortWith(Comparator { a1: SelectedTag, a2: SelectedTag ->
            when {
                a1.selected && !a2.selected -> {
                    -1
                }
                !a1.selected && a2.selected -> {
                    1
                }
                else -> {
                    a1.name.compareTo(a2.name)
                }
            }
        })

        userTagAdapter.notifyDataSetChanged()

        // The matches are searched from ret, the same ids just marked as selected.
        val matchData = amiyaDetector.searchChars(ret)

        // The option counts as on only when the stored string is exactly "true"; the default is
        // "false".
        val hideName = Pref(applicationContext).read("hide_op_name", "false") == "true"

        matchData.forEach { data ->
            data.chars.forEach {
                it.hideCharName = hideName
            }
        }

        // Clearing and refilling keeps the same list instance that MatchAdapter holds.
        matchedDataList.clear()
        matchedDataList.addAll(matchData)

        viewAdapter.notifyDataSetChanged()
    }

    fun lunchCapture() {
        // Toasts and view changes run on Main, and the capture itself runs on Default through
        // async.
        coroutineScope.launch(Dispatchers.Main) {
            val ret = coroutineScope.async(Dispatchers.Default) {
                startCapture()
            }.await()

            // An empty list covers both no new frame and nothing detected.
            if (ret.size < 1) {
                Toast.makeText(
                        applicationContext,
                        "인식할 수 없어요...",
                        Toast.LENGTH_SHORT
                ).show()
            } else {
                // detect success
                Toast.makeText(
                        applicationContext,
                        "${ret.size} 개의 태그가 인식됐어요.",
                        Toast.LENGTH_LONG
                ).show()
                processSelectedTag(ret)

                // Expands the window so the matched results can be seen.
                viewCollapse(false)
            }

            // The spinner is hidden and isDetecting is cleared in both outcomes, which allows the
            // next capture.
            detecting(false)
        }
    }

    /**
     * A "detect" action collapses an expanded window. On a collapsed, idle window it starts a
     * capture. Other actions are ignored.
     */
    override fun onAction(action: String, data: String?) {
        when(action) {
            "detect" -> {
                if (!isViewCollapsed()) {
                    viewCollapse(true)
                } else if (!isDetecting){
                    detecting(true)
                    lunchCapture()
                }
            }
        }
    }

    /**
     * selected is a var, changed in place by the tap handler and by processSelectedTag.
     */
    data class SelectedTag(
            val id: Int,
            val name: String,
            var selected: Boolean
    )

    data class TagData(
            val id: Int,
            val name: String,
            var image: Int = 0
    )

    /**
     * Binds each SelectedTag to a row_tag chip and hands taps to the given listener.
     */
    class TagAdapter(private val dataSet: ArrayList<SelectedTag>, private val onClickListener: OnTagClickListener)
        : RecyclerView.Adapter<TagAdapter.TagViewHolder>() {

        /**
         * Provide a reference to the type of views that you are using
         * (custom ViewHolder)
         */
        class TagViewHolder(view: View, private val onClickListener: OnTagClickListener) : RecyclerView.ViewHolder(view) {
            val tagName: TextView = view.findViewById(R.id.tvTagName)

            /**
             * Picks the active or inactive background from selected. The click passes the tag id
             * rather than the adapter position, so it stays correct after sorting.
             */
            fun bind(tag: SelectedTag) {
                tagName.text = tag.name

                if (tag.selected) {
                    tagName.setBackgroundResource(R.drawable.tag_active_button)
                } else {
                    tagName.setBackgroundResource(R.drawable.tag_inactive_button)
                }

                tagName.setOnClickListener { onClickListener.onClick(tag.id) }
            }

        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup,
                                        viewType: Int): TagAdapter.TagViewHolder {
            // create a new view
            val adapterLayout = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_tag, parent, false)

            return TagViewHolder(adapterLayout, onClickListener)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
            holder.bind(dataSet[position])
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = dataSet.size

    }

    /**
     * Receives the id of a tapped tag chip.
     */
    interface OnTagClickListener {
        fun onClick(tagId: Int)
    }
}
