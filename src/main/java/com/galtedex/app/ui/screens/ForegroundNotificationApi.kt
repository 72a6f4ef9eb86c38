/*
 * Static wrappers that pass their arguments straight to Android notification and
 * foreground-service calls; @JvmStatic lets Java call each one as a plain static method.
 */
package com.galtedex.app.ui.screens

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import com.galtedex.app.data.download.DownloadService

object ForegroundNotificationApi {
    @JvmStatic
    fun doNothingOther() {
    }

    @JvmStatic
    fun createNotificationChannel(channelId: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(channelId, name, importance)
    }

    @JvmStatic
    fun stopServiceForeground(service: DownloadService, flags: Int) {
        service.stopForeground(flags)
    }

    @JvmStatic
    fun startServiceForeground(service: DownloadService, id: Int, notification: Notification, type: Int) {
        // Uses the three-argument startForeground overload, so the caller supplies the foreground
        // service type along with the notification id.
        service.startForeground(id, notification, type)
    }

    @JvmStatic
    fun doNothing() {
    }

    @JvmStatic
    fun createNotificationBuilder(context: Context, channelId: String): Notification.Builder {
        return Notification.Builder(context, channelId)
    }
}
