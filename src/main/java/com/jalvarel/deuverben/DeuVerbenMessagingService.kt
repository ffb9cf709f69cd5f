/*
 * Receives Firebase Cloud Messaging events and turns a message's notification payload into a
 * system notification. onMessageReceived acts only when the notification has a body, then
 * sendNotification builds a notification that opens CardsActivity and posts it on the app_name
 * channel. onNewToken only logs the refresh; the token is neither stored nor sent here.
 */
package com.jalvarel.deuverben

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class DeuVerbenMessagingService : FirebaseMessagingService() {

    companion object {
        const val TAG = "DeuVerbenMsgService"
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        if (data.isNotEmpty()) {

        }

        // Messages without a notification body show nothing; a missing title is passed on as null
        // and replaced by the app name below.
        remoteMessage.notification?.body?.let {
            sendNotification(remoteMessage.notification!!.title, it)
        }
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token received")
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(messageTitle: String?, messageBody: String) {
        val intent = Intent(this, CardsActivity::class.java)
        // CLEAR_TOP brings an existing CardsActivity forward and closes the activities above it;
        // FLAG_ONE_SHOT lets the pending intent fire once.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_ONE_SHOT)

        val channelId = getString(R.string.app_name)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(messageTitle ?: getString(R.string.app_name))
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If DeuVerbenApp has already created this id with low importance, this call leaves
            // that importance unchanged.
            val channel = NotificationChannel(channelId,
                channelId,
                NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager.createNotificationChannel(channel)
        }

        // Id 0 is used for every message, so each new notification replaces the one before instead
        // of adding another.
        notificationManager.notify(0, notificationBuilder.build())
    }
}
