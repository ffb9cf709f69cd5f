/*
 * Robolectric tests of the welcome consent dialog and of the app's messaging service.
 * answerWelcome starts the app and presses one button of the dialog that a fresh start shows; the
 * checks then read the stored consent, Firebase Messaging's auto-init setting and the notification
 * channel. receive finds the service through the manifest's MESSAGING_EVENT filter and hands it a
 * RemoteMessage built from key and value pairs.
 */
package com.jalvarel.deuverben

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FirebaseTest {
    /**
     * Looked up from the test application on each use, so it belongs to the current test.
     */
    private val manager get() = context.getSystemService(NotificationManager::class.java)
    private val notifications get() = shadowOf(manager)

    private fun answerWelcome(button: Int) = startApp().get().also {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    @Test
    fun yesTurnsAnalyticsOn() {
        val activity = answerWelcome(DialogInterface.BUTTON_POSITIVE)
        assertTrue(prefs().getBoolean("ConsentShown", false))
        assertTrue(prefs().getBoolean("EnableAnalytics", false))
        // Yes also turns on auto-init for Firebase Messaging and creates the app's notification
        // channel.
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled)
        assertEquals("DeuVerben", manager.getNotificationChannel("DeuVerben")!!.name)
        // With analytics on, the app's events are logged along the way.
        activity.click(R.id.theme_switch_button)
        // The theme switch still works with analytics logging on.
        assertEquals(R.style.AppTheme_Dark, DeuVerbenApp.themeId())
    }

    @Test
    fun noLeavesAnalyticsOff() {
        answerWelcome(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(prefs().getBoolean("ConsentShown", false))
        assertFalse(prefs().getBoolean("EnableAnalytics", true))
        // No leaves analytics off, and no notification channel is created.
        assertNull(manager.getNotificationChannel("DeuVerben"))
    }

    private fun receive(vararg data: Pair<String, String>) {
        val service = context.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName), 0).single().serviceInfo
        assertEquals(DeuVerbenMessagingService::class.java.name, service.name)
        val bundle = Bundle().apply { data.forEach { putString(it.first, it.second) } }
        // setupService creates the service through Robolectric, and the message is passed straight
        // to onMessageReceived.
        Robolectric.setupService(DeuVerbenMessagingService::class.java).onMessageReceived(RemoteMessage(bundle))
    }

    @Test
    fun messageWithABodyBecomesANotificationThatOpensTheCards() {
        // With "gcm.n.e" set to "1", RemoteMessage treats the gcm.n keys as a notification, so its
        // body is the text given here.
        receive("gcm.n.e" to "1", "gcm.n.body" to "New verbs are here")
        val notification = notifications.allNotifications.single()
        assertEquals("DeuVerben", notification.channelId)
        assertEquals("DeuVerben", shadowOf(notification).contentTitle)
        assertEquals("New verbs are here", shadowOf(notification).contentText)
        assertEquals(CardsActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun messageWithoutABodyPostsNothing() {
        receive("gcm.n.e" to "1", "gcm.n.title" to "Title only", "note" to "data")
        // A title without a body posts no notification, and neither does plain data.
        assertEquals(0, notifications.allNotifications.size)
    }
}
