/*
 * Keeps a foreground service running with a notification and schedules its own restart. onCreate
 * creates the notification channel where needed and calls startForeground. Both onDestroy and
 * onTaskRemoved call reserveStart, so stopping the service or removing its task brings it back.
 */
package kr.cytelor.amiya

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import java.util.Calendar

class AmiyaService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        val NOTIFICATION_CHANNEL_ID = "amiya"
        // Channels exist only from API 26; older versions still get the channel id in the builder,
        // where it is ignored.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = "help_amiya"
            val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT)
            (getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(notificationChannel)
        }

        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setContentText("여기 눌러서 당끼 퇴근시키기")
            .setContentTitle("당끼")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        startForeground(1, notification.build())
    }

    private fun reserveStart() {
        // intent 설정
        val startTime = Calendar.getInstance()
        // Sets a one-shot wake-up alarm three seconds from now that starts this service again.
        // Request code 0 with the same intent means repeated calls reuse one PendingIntent.
        startTime.timeInMillis = System.currentTimeMillis()
        startTime.add(Calendar.SECOND, 3)

        val serviceIntent = Intent(this, AmiyaService::class.java)
        val pIntent = PendingIntent.getService(this, 0, serviceIntent, 0)
        val alarmManager = this.getSystemService(ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC_WAKEUP, startTime.timeInMillis, pIntent)
    }

    override fun onDestroy() {
        super.onDestroy()
        reserveStart()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        reserveStart()
    }
}
