/*
 * Tests MainActivity, which matches tag templates against the sample screen example4 on resume and
 * logs each tag it finds. The tests also cover its outline drawing and its start of AmiyaService,
 * which an alarm starts again after the task is removed. Logs are cleared before each action, so
 * found() counts only the finds of that action.
 */
package kr.cytelor.amiya

import android.app.AlarmManager
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.RadioButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The names of the tags that compareSift logged as found. */
    private fun found() = ShadowLog.getLogsForTag("hel").map { it.msg }.filter { it.startsWith("okok") }.map { it.substringAfterLast("/ ") }

    @Test
    fun resumeFindsTheSampleTagsAndTheRadioPicksTheTemplate() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Resuming alone runs the search, and five names are expected from the sample.
        assertEquals(setOf("캐스터", "스페셜리스트", "고급특별채용", "범위공격", "근거리"), found().toSet())
        assertEquals(R.drawable.example4, shadowOf(activity.findViewById<ImageView>(R.id.imageView).drawable).createdFromResId)

        ShadowLog.clear()
        activity.findViewById<RadioButton>(R.id.rdTypeVan).performClick()
        // The radio choice sets resId to that template, which imageView2 then shows, and the
        // search runs again with five finds.
        assertEquals(R.drawable.tag_template_8, activity.resId)
        assertEquals(R.drawable.tag_template_8, shadowOf(activity.findViewById<ImageView>(R.id.imageView2).drawable).createdFromResId)
        assertEquals(5, found().size)

        ShadowLog.clear()
        activity.findViewById<android.view.View>(R.id.button).performClick()
        // After the button click, dox reads 1.01 and the search has run once more.
        assertEquals(1.01, activity.dox, 1e-9)
        assertEquals(5, found().size)
    }

    @Test
    fun compareSurfOutlinesTheTemplateInTheSampleScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.compare_surf()
        val bitmap = (activity.findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable).bitmap
        // The drawn result keeps the sample screen's width of 1280.
        assertEquals(1280, bitmap.width)
        // example2 holds tag_template_22 at (250, 300); the outline is drawn black over its corner.
        assertEquals(0xFF000000.toInt(), bitmap.getPixel(250, 300))
        // Away from the outline the pixel stays at 0x3A, which is gray level 58.
        assertEquals(0xFF3A3A3A.toInt(), bitmap.getPixel(100, 100))
    }

    @Test
    fun callAmiyaKeepsAmiyaServiceAlive() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.callAmiya).performClick()
        val intent = shadowOf(app).nextStartedService
        assertEquals(AmiyaService::class.java.name, intent.component!!.className)

        val controller = Robolectric.buildService(AmiyaService::class.java, intent).create()
        // The service runs in the foreground under notification id 1.
        assertEquals(1, shadowOf(controller.get()).lastForegroundNotificationId)
        val alarmManager = app.getSystemService(AlarmManager::class.java)
        controller.get().onTaskRemoved(intent)
        // Removing the task schedules an RTC_WAKEUP alarm at a future time, and sending its
        // PendingIntent starts AmiyaService again.
        val alarm = shadowOf(alarmManager).nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
        alarm.operation!!.send()
        assertEquals(AmiyaService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        controller.destroy()
        // Destroying the service also leaves an alarm whose intent targets AmiyaService.
        assertEquals(AmiyaService::class.java.name, shadowOf(shadowOf(alarmManager).nextScheduledAlarm!!.operation).savedIntent.component!!.className)
    }
}
