package com.jalvarel.deuverben

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowLooper

/**
 * Runs before each test's DeuVerbenApp is made. Robolectric keeps static fields from one test to
 * the next, where Android would start a new process: the app's preferences handle, its text to
 * speech engine are dropped, so each test's app opens its own (Firebase's apps: in startApp).
 */
class NewProcess : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        DeuVerbenApp::class.java.getDeclaredField("preferences").apply { isAccessible = true }.set(null, null)
        DeuVerbenApp.tts = null
    }
}

val context: Context get() = RuntimeEnvironment.getApplication()

/**
 * Starts the app as Android does from the launcher: the host's part that Robolectric leaves out is
 * the manifest's FirebaseInitProvider; then CardsActivity from the launch intent.
 */
fun startApp(): ActivityController<CardsActivity> {
    FirebaseApp.clearInstancesForTest()
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.jalvarel.deuverben.firebaseinitprovider")
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    return Robolectric.buildActivity(CardsActivity::class.java, intent).setup().also { idle() }
}

fun idle() = ShadowLooper.idleMainLooper()
