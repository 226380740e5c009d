/*
 * Runs the settings screen. On creation it asks for screen capture and, where needed, overlay
 * permission, then binds each control to a stored preference. Permission results arrive in
 * onActivityResult, which sets isAllowedOverlay, isAllowedRecord and mpData. The start button
 * reads those flags and launches AmiyaAssistService only once both are true. Every preference is
 * stored through Pref as a string and restored into its control before the listener that saves it
 * is attached.
 */
package kr.cytelor.amiya

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

class AmiyaAssist : AppCompatActivity() {

    var isAllowedOverlay = false
    /**
     * Nothing here sets this back to false, so a capture grant counts for the rest of the
     * activity's life.
     */
    var isAllowedRecord = false
    /**
     * Result intent from the screen capture prompt; it stays null until the user accepts.
     */
    var mpData : Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_amiya_activity)

        findViewById<TextView>(R.id.tvAppName).text = String.format("당끼 v%s", "1.4.1")

        // Admob
        MobileAds.initialize(this) {
            // The ad is requested inside the initialization callback, so loading waits until the
            // ads SDK reports it is ready.
            val adRequest = AdRequest.Builder().build()
            findViewById<AdView>(R.id.adView).loadAd(adRequest)
        }

        // MediaProjection
        val mpm = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val intent = mpm.createScreenCaptureIntent()
        // This runs before the overlay request, so both system prompts can be pending at once;
        // request code 2 is matched in onActivityResult.
        startActivityForResult(intent, 2)

        // Permissions
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Overlay permission is a runtime grant only from API 23, so older versions treat it
            // as granted. Request code 1 opens this app's own overlay settings page.
            if(!Settings.canDrawOverlays(this)) {
                val intent2 = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                isAllowedOverlay = false
                startActivityForResult(intent2, 1)
            } else {
                isAllowedOverlay = true
            }
        } else {
            isAllowedOverlay = true
        }

        findViewById<LinearLayout>(R.id.btnStartService).setOnClickListener {
            // If either grant is missing, a toast asks for the required permissions and nothing
            // starts.
            if(isAllowedOverlay && isAllowedRecord) {
                this.startService()
            } else {
                Toast.makeText(this, "독타. 필수 권한은 허용해야 사용할 수 있어요. 계속 뜬다면 재설치해보세요.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
        }

        // SeekBar
        findViewById<SeekBar>(R.id.seekBar).progress = Pref(this).read("min_inlier", "12").toInt()
        // The label shows the restored min_inlier value, which is stored as text with default 12;
        // a stored value that is not an integer makes the toInt above throw.
        findViewById<TextView>(R.id.tvSeekBarVal).text = String.format("%s", findViewById<SeekBar>(R.id.seekBar).progress)

        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.tvSeekBarVal).text = String.format("%s", progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Saving only when the drag ends writes one value per gesture: sliding from 12 to
                // 20 stores just 20.
                Pref(applicationContext).save("min_inlier", seekBar!!.progress.toString())
            }
        })

        // filters 1,2,3,4 star
        val hideListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            val star = when(buttonView.id) {
                // Any id other than the first three maps to 4, which is how cbHide4Star is
                // covered; the key then becomes hide_4_star.
                R.id.cbHide1Star -> 1
                R.id.cbHide2Star -> 2
                R.id.cbHide3Star -> 3
                else -> 4
            }
            // Booleans are saved as the strings true or false, matching the == "true" checks used
            // when restoring.
            Pref(this).save(String.format("hide_%d_star", star), if(isChecked) "true" else "false")
        }

        // States are restored before the listeners are attached, so restoring does not fire
        // hideListener and write the same values back.
        findViewById<CheckBox>(R.id.cbHide1Star).isChecked = Pref(this).read("hide_1_star", "false") == "true"
        findViewById<CheckBox>(R.id.cbHide2Star).isChecked = Pref(this).read("hide_2_star", "false") == "true"
        findViewById<CheckBox>(R.id.cbHide3Star).isChecked = Pref(this).read("hide_3_star", "false") == "true"
        findViewById<CheckBox>(R.id.cbHide4Star).isChecked = Pref(this).read("hide_4_star", "false") == "true"
        findViewById<CheckBox>(R.id.cbHide1Star).setOnCheckedChangeListener(hideListener)
        findViewById<CheckBox>(R.id.cbHide2Star).setOnCheckedChangeListener(hideListener)
        findViewById<CheckBox>(R.id.cbHide3Star).setOnCheckedChangeListener(hideListener)
        findViewById<CheckBox>(R.id.cbHide4Star).setOnCheckedChangeListener(hideListener)

        // With nothing stored the server is KR; an unknown stored value leaves all three buttons
        // unchecked.
        findViewById<RadioButton>(R.id.rdServerKR).isChecked = Pref(this).read("server", "KR") == "KR"
        findViewById<RadioButton>(R.id.rdServerJP).isChecked = Pref(this).read("server", "KR") == "JP"
        findViewById<RadioButton>(R.id.rdServerCN).isChecked = Pref(this).read("server", "KR") == "CN"
        // Any unrecognised checked id is saved as CN.
        findViewById<RadioGroup>(R.id.rdServerGroup).setOnCheckedChangeListener { radioGroup: RadioGroup, checkedId: Int ->
            val server = when (checkedId) {
                R.id.rdServerKR -> "KR"
                R.id.rdServerJP -> "JP"
                R.id.rdServerCN -> "CN"
                else -> "CN"
            }
            Pref(this).save("server", server)
        }

        findViewById<CheckBox>(R.id.cbOver4Star).isChecked = Pref(this).read("only_over_4_star", "false") == "true"
        findViewById<CheckBox>(R.id.cbOver4Star).setOnCheckedChangeListener { buttonView, isChecked ->
            Pref(this).save("only_over_4_star", if(isChecked) "true" else "false")
        }

        findViewById<CheckBox>(R.id.cbHideOpName).isChecked = Pref(this).read("hide_op_name", "false") == "true"
        findViewById<CheckBox>(R.id.cbHideOpName).setOnCheckedChangeListener { buttonView, isChecked ->
            Pref(this).save("hide_op_name", if(isChecked) "true" else "false")
        }

        findViewById<CheckBox>(R.id.cbAscOp).isChecked = Pref(this).read("op_asc", "false") == "true"
        findViewById<CheckBox>(R.id.cbAscOp).setOnCheckedChangeListener { buttonView, isChecked ->
            Pref(this).save("op_asc", if(isChecked) "true" else "false")
        }
    }

    fun testApp() {
        val ad = AmiyaDetector(this@AmiyaAssist)
        ad.loadTagsFromFile("recruitment_tags.json")
        ad.loadCharsFromFile("recruitment_data.json")

        var arr = arrayListOf(6,7,11,21)
        for(res in ad.searchChars(arr)) {
            Log.e("RES", res.tags.joinToString(",") { it -> it.name })
            Log.e("TAG", res.chars.joinToString(","){ it -> it.name })
        }
    }
    // 서비스가 실행 중인지 확인
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        // Scans every service the system reports, with no upper limit, and compares fully
        // qualified class names.
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    private fun startService() {
        // mpData is non-null here because the click handler checks isAllowedRecord before calling
        // this.
        val intent = Intent(applicationContext, AmiyaAssistService::class.java)
        intent.action = "start"
        intent.putExtra("mp_data", mpData)
        // From API 26 the service must be started as a foreground service, and it is then expected
        // to call startForeground promptly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent)
        else
            startService(intent)
        this.finish()
    }

    fun sttopService() {
        stopService(Intent(applicationContext, AmiyaAssistService::class.java))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == 1) {
            // The result code of the overlay settings screen is ignored; the permission itself is
            // queried again.
            if(Settings.canDrawOverlays(this))
                isAllowedOverlay = true
        } else if(requestCode == 2) {
            // Only an accepted prompt that returns data counts. A denial leaves isAllowedRecord
            // false, so the start button keeps refusing.
            if(resultCode == Activity.RESULT_OK && data != null) {
                isAllowedRecord = true
                mpData = data
            }
        }
    }
}
