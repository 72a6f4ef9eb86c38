/*
 * Runs in the foreground while any download is active and posts the progress notification on a
 * low-importance channel. The companion keeps the live instance in running and the last keep-awake
 * choice in keep. setActive uses them to skip starting a service that is already running, and
 * onStartCommand uses them to apply a setting sent before the service existed. update refreshes
 * the notification and turns the wake lock on or off in the live instance.
 */
package com.galtedex.app.data.download

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import com.galtedex.app.ui.screens.ForegroundNotificationApi

/**
 * Foreground service that keeps downloads alive and shows their progress notification. It holds a
 * partial wake lock while "keep downloading when locked" is on. [DownloadManager] starts it when a
 * task runs and stops it when none runs.
 */
class DownloadService : Service() {
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Going foreground needs a notification; percent -1 shows an indeterminate bar until
        // update posts real figures.
        val n = build(this, "正在下载", "", -1)
        if (Build.VERSION.SDK_INT >= 29) {
            ForegroundNotificationApi.startServiceForeground(this, NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
        // Applies the keep setting stored by an update call that came before the service was
        // created.
        keepAwake(keep)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        keepAwake(false)
        ForegroundNotificationApi.stopServiceForeground(this, STOP_FOREGROUND_REMOVE)
        running = null
        super.onDestroy()
    }

    @Synchronized
    private fun keepAwake(on: Boolean) {
        // Acquires only when no lock is held, so repeated update calls do not stack locks;
        // acquire() without a timeout holds until release.
        if (on && wakeLock == null) {
            wakeLock = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "galtedex:download").apply { acquire() }
        } else if (!on) {
            wakeLock?.release()
            wakeLock = null
        }
    }

    companion object {
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL = "download"
        /**
         * Set in onCreate and cleared in onDestroy; setActive treats a non-null value as already
         * started.
         */
        @Volatile private var running: DownloadService? = null
        @Volatile private var keep = false

        fun setActive(context: Context, active: Boolean) {
            val intent = Intent(context, DownloadService::class.java)
            when {
                // Also cancels the notification, since update may have posted one under the same
                // id.
                !active -> {
                    context.stopService(intent)
                    nm(context).cancel(NOTIFICATION_ID)
                }
                // Already running: no new start intent, so onStartCommand does not post the
                // initial notification over the current progress.
                running != null -> Unit
                // From API 26, startForegroundService requires the service to call startForeground
                // soon after; onStartCommand does this.
                Build.VERSION.SDK_INT >= 26 -> context.startForegroundService(intent)
                else -> context.startService(intent)
            }
        }

        /** Shows [title]/[text] with [percent] (-1: unknown) and applies the keep-awake setting. */
        fun update(context: Context, title: String, text: String, percent: Int, keepAwake: Boolean) {
            // Stored first, so a service created later picks the setting up in onStartCommand.
            keep = keepAwake
            running?.keepAwake(keepAwake)
            nm(context)
                .notify(NOTIFICATION_ID, build(context, title, text, percent))
        }

        private fun nm(context: Context) = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        private fun build(context: Context, title: String, text: String, percent: Int): Notification {
            // The channel is created on every build. Creating an existing channel again does not
            // change its importance.
            val builder = if (Build.VERSION.SDK_INT >= 26) {
                nm(context).createNotificationChannel(
                    ForegroundNotificationApi.createNotificationChannel(CHANNEL, "下载", NotificationManager.IMPORTANCE_LOW)
                )
                ForegroundNotificationApi.createNotificationBuilder(context, CHANNEL)
            } else {
                @Suppress("DEPRECATION") Notification.Builder(context)
            }
            // A negative percent shows an indeterminate bar with progress 0.
            return builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, percent.coerceAtLeast(0), percent < 0)
                .build()
        }
    }
}
