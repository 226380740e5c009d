/*
 * Drives AmiyaAssistService under Robolectric through its overlay window. Each test starts the
 * service with action start and an empty Intent as mp_data, then acts on the window's view through
 * taps, swipes or direct adapter binding. It then checks the toasts, the visibility of views, the
 * tag chips and match rows, the window's layout position and the virtual displays named
 * ScreenCapture. DeviceScreen.png is set before each start and is the screen image that a tap on
 * the bubble recognises. Touch sends the gestures and pumps the main looper until recognition
 * posts its result back.
 */
package kr.cytelor.amiya

import android.content.Intent
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.ByteArrayOutputStream
import java.awt.image.BufferedImage
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class AmiyaAssistServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ServiceController<AmiyaAssistService>
    private lateinit var service: AmiyaAssistService
    /**
     * This is a getter rather than a stored value, so each use reads the FloatingAmiya of the
     * service that start() last created.
     */
    private val window get() = service.floatingHeadWindow
    /**
     * These are the views Robolectric's window manager shadow holds as added: show() on
     * FloatingAmiya adds mView here and hide() removes it.
     */
    private val overlayViews get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    /**
     * Only displays named ScreenCapture count, so the device's own display never enters the counts
     * and size checks.
     */
    private val captureDisplays get() = app.getSystemService(DisplayManager::class.java).displays.filter { it.name == "ScreenCapture" }

    @Before
    fun start() {
        // This is set before the start command, so example4 is the screen every tap recognises
        // unless a test replaces it.
        DeviceScreen.png = app.resources.openRawResource(R.drawable.example4).use { it.readBytes() }
        // Action start with an mp_data Intent is the same shape AmiyaAssist sends once capture
        // consent is granted (see AmiyaAssistTest).
        val intent = Intent(app, AmiyaAssistService::class.java).setAction("start").putExtra("mp_data", Intent())
        // startId 1 marks the first start; startShowsBubbleCapturesAndFillsChips repeats the
        // command with startId 2.
        controller = Robolectric.buildService(AmiyaAssistService::class.java, intent).create().startCommand(0, 1)
        service = controller.get()
    }

    /**
     * This is true only for VISIBLE, so INVISIBLE and GONE both count as hidden.
     */
    private fun visible(id: Int) = window.mView.findViewById<View>(id).visibility == View.VISIBLE

    private fun tapBubbleAndWait() {
        Touch.tap(window.mView)
        // The spinner going away marks the end of recognition, whether tags were found or not, so
        // failing screens use this too.
        Touch.idleUntil { !visible(R.id.pbSpinner) }
    }

    /** Binds row [position] of the panel as the screen would and gives its tag labels and characters' name views. */
    private fun panelRow(position: Int): Pair<List<String>, List<View>> {
        val list = window.mView.findViewById<RecyclerView>(R.id.rvMatched)
        val adapter = list.adapter as MatchAdapter
        // createViewHolder followed by bindViewHolder fills one row directly, whatever the list
        // itself has laid out.
        val row = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, position) }
        // Only visible labels are kept, so empty tag slots drop out; tvConfirmTag is read along
        // with the five tag slots.
        val tags = listOf(R.id.tvTag1, R.id.tvTag2, R.id.tvTag3, R.id.tvTag4, R.id.tvTag5, R.id.tvConfirmTag)
                .map { row.itemView.findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
        @Suppress("UNCHECKED_CAST")
        val chars = row.rvCharList.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Each character is bound into its own fresh holder, giving one itemView per character in
        // adapter order.
        val names = (0 until chars.itemCount).map { i -> chars.createViewHolder(row.rvCharList, 0).also { chars.bindViewHolder(it, i) }.itemView }
        return tags to names
    }

    @Test
    fun startShowsBubbleCapturesAndFillsChips() {
        val notification = shadowOf(service).lastForegroundNotification
        // The notification's content intent carries action kill, the same action
        // killRemovesTheOverlayAndReleasesTheDisplay uses to stop the service.
        assertEquals("kill", shadowOf(notification.contentIntent).savedIntent.action)
        assertEquals(listOf<View>(window.mView), overlayViews)
        assertTrue(visible(R.id.smallLayout))
        assertFalse(visible(R.id.expandLayout))
        assertEquals(1, captureDisplays.size)
        // There are 28 chips, the same count of tags AmiyaDetectorTest loads for each server.
        assertEquals(28, window.mView.findViewById<RecyclerView>(R.id.rvTags).adapter!!.itemCount)
        assertEquals("당끼 출근했어요. 퇴근은 알림창에서 시킬 수 있어요.", ShadowToast.getTextOfLatestToast())

        // A second start, as when the app is opened again, keeps one capture and one chip a tag.
        controller.startCommand(0, 2)
        assertEquals(1, captureDisplays.size)
        // userSelectedTags backs the chip list, so its size equals the chip count checked above.
        assertEquals(28, service.userSelectedTags.size)
    }

    @Test
    fun tappingChipsListsMatchesSelectedFirst() {
        // hide_op_name is expected to hide every character's name, checked below as tvCharName
        // being GONE.
        Pref(app).save("hide_op_name", "true")
        val chips = window.mView.findViewById<RecyclerView>(R.id.rvTags)
        val adapter = service.userTagAdapter
        fun tapChip(id: Int) {
            val holder = adapter.createViewHolder(chips, 0)
            // The position is looked up by id on every tap, because selecting a chip reorders
            // userSelectedTags and positions shift.
            adapter.bindViewHolder(holder, service.userSelectedTags.indexOfFirst { it.id == id })
            holder.itemView.performClick()
        }
        tapChip(6)
        tapChip(21)
        // Selected tags move to the front: after 6 and 21 are tapped they fill places 0 and 1, in
        // either order.
        assertEquals(setOf(6, 21), service.userSelectedTags.take(2).map { it.id }.toSet())
        assertTrue(service.userSelectedTags.drop(2).none { it.selected })
        val first = adapter.createViewHolder(chips, 0).also { adapter.bindViewHolder(it, 0) }.itemView
        assertEquals(R.drawable.tag_active_button, shadowOf(first.background).createdFromResId)

        val (tags, chars) = panelRow(0)
        // Every visible label on the top row must be one of the two given names, so no unselected
        // tag appears there.
        assertTrue(tags.isNotEmpty() && tags.all { it == "캐스터" || it == "범위공격" })
        assertTrue(chars.isNotEmpty())
        assertTrue(chars.all { it.findViewById<TextView>(R.id.tvCharName).visibility == View.GONE })
        assertTrue(chars.all { shadowOf(it.findViewById<View>(R.id.botColor).background).createdFromResId != 0 })
        // The character images arrive later, so the looper is pumped until each ImageView holds a
        // drawable.
        Touch.idleUntil { chars.all { it.findViewById<ImageView>(R.id.ivChar).drawable != null } }

        tapChip(21)
        assertEquals(listOf(6), service.userSelectedTags.filter { it.selected }.map { it.id })
        // After 21 is deselected, only 6 leads, and the unselected chips that follow it are in
        // name order, checked here on places 1 and 2.
        assertTrue(service.userSelectedTags[1].name <= service.userSelectedTags[2].name)
    }

    @Test
    fun tapOnBubbleRecognisesTheScreenAndOpensThePanel() {
        tapBubbleAndWait()
        assertEquals("5 개의 태그가 인식됐어요.", ShadowToast.getTextOfLatestToast())
        // Recognition selects the found tags as if their chips had been tapped.
        assertEquals(setOf(6, 7, 9, 11, 21), service.userSelectedTags.filter { it.selected }.map { it.id }.toSet())
        assertTrue(visible(R.id.expandLayout))
        assertFalse(visible(R.id.smallLayout))
        assertTrue(panelRow(0).first.contains("4성 이상 확정"))

        // A tap on the open panel, beside the hide button, goes back to the bubble without capturing.
        val hide = window.mView.findViewById<View>(R.id.btnHide)
        // The touch lands at the view's right edge at half the hide button's height, so it hits
        // the open panel but not the button itself.
        Touch.tap(window.mView, window.mView.width - 1f, hide.bottom / 2f)
        assertTrue(visible(R.id.smallLayout))
        // With no spinner shown, the tap started no capture.
        assertFalse(visible(R.id.pbSpinner))
    }

    @Test
    fun screenWithoutTagsIsNotRecognised() {
        // This encodes an AWT image as PNG bytes, the form DeviceScreen.png takes.
        fun png(image: BufferedImage) = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        // A new TYPE_INT_RGB image is all black, so it has no features to match.
        val blank = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val sample = ImageIO.read(app.resources.openRawResource(R.drawable.example4))
        // Drawing the sample 500 pixels to the left on a 1280x720 canvas moves its tags toward the
        // left edge.
        val tagsOnTheLeft = BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB).also { it.createGraphics().drawImage(sample, -500, 0, null) }
        // A blank screen, a screen whose tags lie outside the middle third, and no new frame at all.
        for (png in listOf(png(blank), png(tagsOnTheLeft), null)) {
            DeviceScreen.png = png
            tapBubbleAndWait()
            assertEquals("인식할 수 없어요...", ShadowToast.getTextOfLatestToast())
            // Each failing case gives the same toast and leaves the bubble showing.
            assertTrue(visible(R.id.smallLayout))
        }
    }

    @Test
    fun hideSlidesThePanelAndDragMovesTheWindow() {
        // viewCollapse(false) opens the panel, where the hide button lives.
        service.viewCollapse(false)
        val right = window.rect.right
        val hide = window.mView.findViewById<View>(R.id.btnHide)
        hide.performClick()
        // One second of looper time is enough for the slide to finish before the position is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // The first click leaves 32dp of the window on screen from the right edge.
        assertEquals(right - window.dp2px(32), window.mLayoutParams.x)
        assertTrue(hide.animation is RotateAnimation)
        hide.performClick()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // A second click brings the window back to mid screen: x = right - right/2, for example
        // 1080 - 540 = 540.
        assertEquals(right - right / 2, window.mLayoutParams.x)

        service.viewCollapse(true)
        val x = window.mLayoutParams.x
        val y = window.mLayoutParams.y
        // This swipe goes 30 left and 40 down. onDrag adds each delta to the layout's x and y, so
        // the window moves by the same amounts.
        Touch.swipe(window.mView, 100f, 100f, 70f, 140f)
        assertEquals(x - 30, window.mLayoutParams.x)
        assertEquals(y + 40, window.mLayoutParams.y)
        // A drag does not count as a tap, so the panel stays closed.
        assertTrue(visible(R.id.smallLayout))
    }

    @Test
    fun rotationRebuildsTheCaptureAtTheNewSize() {
        // 360x640dp at xhdpi, twice the base density, is 720x1280 pixels in portrait.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port-xhdpi")
        service.onConfigurationChanged(app.resources.configuration)
        assertEquals(720, window.rect.right)
        assertEquals(1280, window.rect.bottom)
        // Exactly one ScreenCapture display remains after the change, and it is already at the new
        // width of 720.
        assertEquals(listOf(720), captureDisplays.map { DisplayMetrics().also { m -> it.getRealMetrics(m) }.widthPixels })
    }

    @Test
    fun killRemovesTheOverlayAndReleasesTheDisplay() {
        // Sending kill as a start command makes the service stop itself; only destroy() afterwards
        // removes the overlay and the display.
        controller.withIntent(Intent(app, AmiyaAssistService::class.java).setAction("kill")).startCommand(0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        controller.destroy()
        assertTrue(overlayViews.isEmpty())
        assertTrue(captureDisplays.isEmpty())
    }
}
