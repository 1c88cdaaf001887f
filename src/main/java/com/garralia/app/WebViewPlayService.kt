/*
 * An unbound started service that promotes itself to the foreground with a low-importance
 * notification each time it is started. It returns START_STICKY, which asks the system to restart
 * it if it is killed.
 */
package com.garralia.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

// 前台服务，使网页中的音视频在后台继续播放
class WebViewPlayService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification channels exist only from Android O; on older versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.icon)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("正在后台播放")
            .build()
        // Repeated starts reuse the same id, so the one notification is updated rather than
        // duplicated.
        startForeground(NOTIFICATION_ID, notification)
        return START_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "play"
        private const val NOTIFICATION_ID = 1
    }
}
