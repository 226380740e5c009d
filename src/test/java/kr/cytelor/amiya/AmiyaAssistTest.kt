/*
 * Checks the AmiyaAssist activity under Robolectric. It checks that its settings controls are read
 * from Pref and written back, and that the start button starts AmiyaAssistService only once both
 * the overlay permission and screen-capture consent are granted. It also checks that sttopService
 * stops that service and that testApp logs rows of tags and characters. Each test builds the
 * activity afresh with setup(), which runs it up to resumed, so the requests it sends on start are
 * already queued when a test reads them.
 */
package kr.cytelor.amiya

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.android.OpenCVLoader
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AmiyaAssistTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pref = Pref(app)

    private fun launch() = Robolectric.buildActivity(AmiyaAssist::class.java).setup().get()

    @Test
    fun settingsAreRestoredAndSaved() {
        // These are saved before launch, so the controls must show them as soon as the activity is
        // created.
        pref.save("min_inlier", "20")
        pref.save("hide_2_star", "true")
        pref.save("server", "JP")
        pref.save("op_asc", "true")
        val activity = launch()

        assertEquals("당끼 v1.4.1", activity.findViewById<TextView>(R.id.tvAppName).text.toString())
        assertNotNull(activity.findViewById<AdView>(R.id.adView).request)
        val seekBar = activity.findViewById<SeekBar>(R.id.seekBar)
        // The seek bar shows min_inlier as its progress, and tvSeekBarVal shows the same number as
        // text.
        assertEquals(20, seekBar.progress)
        assertEquals("20", activity.findViewById<TextView>(R.id.tvSeekBarVal).text.toString())
        assertTrue(activity.findViewById<CheckBox>(R.id.cbHide2Star).isChecked)
        assertFalse(activity.findViewById<CheckBox>(R.id.cbHide1Star).isChecked)
        assertTrue(activity.findViewById<RadioButton>(R.id.rdServerJP).isChecked)
        assertFalse(activity.findViewById<RadioButton>(R.id.rdServerKR).isChecked)
        assertTrue(activity.findViewById<CheckBox>(R.id.cbAscOp).isChecked)

        seekBar.progress = 7
        // The label follows the progress at once, before any save.
        assertEquals("7", activity.findViewById<TextView>(R.id.tvSeekBarVal).text.toString())
        // onStopTrackingTouch is called by hand, as a lifted finger would call it, before
        // min_inlier is read back as 7.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        // Each click flips its box: hide_2_star and op_asc go from true to false, while the unset
        // options become true.
        activity.findViewById<CheckBox>(R.id.cbHide2Star).performClick()
        activity.findViewById<CheckBox>(R.id.cbHide4Star).performClick()
        activity.findViewById<RadioButton>(R.id.rdServerCN).performClick()
        activity.findViewById<CheckBox>(R.id.cbOver4Star).performClick()
        activity.findViewById<CheckBox>(R.id.cbHideOpName).performClick()
        activity.findViewById<CheckBox>(R.id.cbAscOp).performClick()

        assertEquals("7", pref.read("min_inlier", "12"))
        assertEquals("false", pref.read("hide_2_star", ""))
        assertEquals("true", pref.read("hide_4_star", ""))
        assertEquals("CN", pref.read("server", ""))
        assertEquals("true", pref.read("only_over_4_star", ""))
        assertEquals("true", pref.read("hide_op_name", ""))
        assertEquals("false", pref.read("op_asc", ""))
    }

    @Test
    fun startNeedsCaptureConsentAndOverlayPermission() {
        val activity = launch()
        // Two results are requested on start; keying them by request code makes the checks
        // independent of their order.
        val requests = List(2) { shadowOf(activity).nextStartedActivityForResult }.associateBy { it.requestCode }
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, requests.getValue(1).intent.action)

        activity.findViewById<View>(R.id.btnStartService).performClick()
        // With nothing granted, the button only shows this toast and starts no service.
        assertEquals("독타. 필수 권한은 허용해야 사용할 수 있어요. 계속 뜬다면 재설치해보세요.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)

        // A denied capture keeps the button closed even with the overlay allowed.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(activity).receiveResult(requests.getValue(1).intent, Activity.RESULT_CANCELED, null)
        shadowOf(activity).receiveResult(requests.getValue(2).intent, Activity.RESULT_CANCELED, Intent())
        activity.findViewById<View>(R.id.btnStartService).performClick()
        assertNull(shadowOf(app).nextStartedService)

        val grant = Intent("grant")
        // Capture is granted with an Intent whose action is grant, which must reach the service as
        // its mp_data extra.
        shadowOf(activity).receiveResult(requests.getValue(2).intent, Activity.RESULT_OK, grant)
        activity.findViewById<View>(R.id.btnStartService).performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(AmiyaAssistService::class.java.name, started.component!!.className)
        assertEquals("start", started.action)
        assertEquals("grant", started.getParcelableExtra<Intent>("mp_data")!!.action)
        // Starting the service also finishes the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun stopServiceAsksToStopTheAssistService() {
        launch().sttopService()
        assertEquals(AmiyaAssistService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun testAppLogsTheRowsForItsTags() {
        // OpenCV is loaded first, as testApp runs its detection on it.
        OpenCVLoader.initDebug()
        launch().testApp()
        val tagRows = ShadowLog.getLogsForTag("RES").map { it.msg.split(",") }
        val charRows = ShadowLog.getLogsForTag("TAG")
        assertTrue(tagRows.isNotEmpty())
        // Each RES entry is one comma-separated row of tag names, and each has a TAG entry beside
        // it, so the counts match.
        assertEquals(tagRows.size, charRows.size)
        assertTrue(tagRows.flatten().all { it in listOf("캐스터", "스페셜리스트", "고급특별채용", "범위공격") })
        // One of the rows holds that single tag alone.
        assertTrue(tagRows.contains(listOf("고급특별채용")))
    }
}
