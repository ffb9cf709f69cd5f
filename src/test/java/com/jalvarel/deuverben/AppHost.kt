package com.jalvarel.deuverben

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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

/** Starts the set screen from the intent that the card sets tab sends. */
fun openVerbset(intent: Intent): VerbsetActivity =
    Robolectric.buildActivity(VerbsetActivity::class.java, intent).setup().get().also { idle() }

fun prefs(): SharedPreferences = DeuVerbenApp.sharedPreferences()

/** Stores what earlier runs of the app left in the preferences, then starts the app again. */
fun relaunchWith(edit: SharedPreferences.Editor.() -> Unit): ActivityController<CardsActivity> {
    prefs().edit().apply(edit).commit()
    (context as DeuVerbenApp).onCreate()
    return startApp()
}

fun CardsActivity.cards() = supportFragmentManager.findFragmentByTag("CARDS_TAG") as CardsFragment

fun CardsFragment.topText(id: Int): String = cardStackLayoutManager.topView.findViewById<TextView>(id).text.toString()

fun CardsFragment.topId() = getVerbUniqueId(cardStackAdapter.verbCards[visibleCardIndex].infinitive)

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

fun CardsFragment.clickOnTop(id: Int) {
    cardStackLayoutManager.topView.findViewById<View>(id).performClick()
    idle()
}

/** The dictionary's list after its tab, or the set screen, is shown. */
fun Activity.dictionary(): DictionaryFragment.VerbAdapter =
    findViewById<RecyclerView>(R.id.dictionary_recycler_view).adapter as DictionaryFragment.VerbAdapter

/** The row view that shows the verb with this raw infinitive. */
fun Activity.row(infinitive: String): View =
    row(R.id.dictionary_recycler_view, dictionary().entries.indexOfFirst { !it.isHeader && it.rawInfinitive == infinitive })

/** The row at position of the list with this id, scrolled into view. */
fun Activity.row(listId: Int, position: Int): View {
    val list = findViewById<RecyclerView>(listId)
    list.scrollToPosition(position)
    idle()
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}
