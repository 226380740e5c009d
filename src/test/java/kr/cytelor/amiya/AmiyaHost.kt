package kr.cytelor.amiya

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app in its host, Robolectric, as the launcher and the system would: opens AmiyaAssist,
 * grants both permission requests, presses the start button, lets the screen show the PNG given by
 * -Dscreen (default: the sample screen example4), taps the bubble once and prints the toasts and
 * the panel's rows. Run: mvn -q test -Dtest=AmiyaHost [-Dscreen=path/to/screen.png]
 */
@RunWith(RobolectricTestRunner::class)
class AmiyaHost {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(AmiyaAssist::class.java).setup().get()
        // Request 1 asks for the overlay permission, request 2 for screen-capture consent.
        val requests = List(2) { shadowOf(activity).nextStartedActivityForResult }.associateBy { it.requestCode }
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(activity).receiveResult(requests.getValue(1).intent, Activity.RESULT_OK, null)
        shadowOf(activity).receiveResult(requests.getValue(2).intent, Activity.RESULT_OK, Intent())
        activity.findViewById<View>(R.id.btnStartService).performClick()

        DeviceScreen.png = System.getProperty("screen")?.let { File(it).readBytes() }
                ?: app.resources.openRawResource(R.drawable.example4).use { it.readBytes() }
        val service = Robolectric.buildService(AmiyaAssistService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1).get()
        println("toast: " + ShadowToast.getTextOfLatestToast())

        val view = service.floatingHeadWindow.mView
        Touch.tap(view)
        Touch.idleUntil { view.findViewById<ProgressBar>(R.id.pbSpinner).visibility == View.GONE }
        println("toast: " + ShadowToast.getTextOfLatestToast())

        val rows = view.findViewById<RecyclerView>(R.id.rvMatched)
        val adapter = rows.adapter as MatchAdapter
        for (position in 0 until adapter.itemCount) {
            val row = adapter.createViewHolder(rows, 0).also { adapter.bindViewHolder(it, position) }
            val tags = listOf(R.id.tvTag1, R.id.tvTag2, R.id.tvTag3, R.id.tvTag4, R.id.tvTag5, R.id.tvConfirmTag)
                    .map { row.itemView.findViewById<TextView>(it) }.filter { it.visibility == View.VISIBLE }
            val chars = row.rvCharList.adapter!!
            val names = (0 until chars.itemCount).map { i ->
                val holder = chars.createViewHolder(row.rvCharList, 0)
                @Suppress("UNCHECKED_CAST")
                (chars as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, i)
                holder.itemView.findViewById<TextView>(R.id.tvCharName).text
            }
            println(tags.joinToString(" ") { "[${it.text}]" } + ": " + names.joinToString(", "))
        }
    }
}
