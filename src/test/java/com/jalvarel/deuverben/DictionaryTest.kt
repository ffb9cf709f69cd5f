/*
 * Robolectric tests of the dictionary list, on the main screen's tab and in VerbsetActivity, read
 * through AppHost's dictionary and row helpers. The adapter's entries mix letter headers, whose
 * rawInfinitive is the letter, with verb rows; search text, touches and the long-press snackbar
 * each change the stored preferences or that list. openSet builds the set screen's intent by hand,
 * without going through the card sets tab.
 */
package com.jalvarel.deuverben

import android.content.Intent
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView
import com.jalvarel.deuverben.model.VerbModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DictionaryTest {
    private val helfen = "helfen + Dat."

    @Test
    fun everyVerbOnceUnderItsLetter() {
        val activity = startApp().get()
        activity.click(R.id.navigation_dict)
        val entries = activity.dictionary().entries
        val letters = entries.filter { it.isHeader }.map { it.rawInfinitive }
        // The headers are exactly the model's letter keys in sorted order.
        assertEquals(VerbModel.getInstance().verbs.keys.sorted(), letters)
        val verbs = entries.filter { !it.isHeader }.map { it.rawInfinitive }
        // 39 verbs, one row each: gehen, which stands in two sets, shows once.
        assertEquals(39, verbs.size)
        assertEquals(1, verbs.count { it == "gehen" })
        // üben is filed under its own letter Ü, not folded into U.
        assertEquals("Ü", entries[entries.indexOfFirst { it.rawInfinitive == "üben" } - 1].rawInfinitive)
    }

    @Test
    fun searchNarrowsTheListAndMarksTheMatch() {
        val activity = startApp().get()
        activity.click(R.id.navigation_dict)
        activity.findViewById<EditText>(R.id.dictionary_search).setText("UBEN")
        idle()
        val entries = activity.dictionary().entries
        // The search "UBEN" finds üben whatever the case or the umlaut. Only the matching verb and
        // its header are left.
        assertEquals(listOf("Ü", "üben"), entries.map { it.rawInfinitive })
        // The entry marks the match with bold tags, while the row's text shows no tags.
        assertEquals("<b>üben</b>", entries[1].infinitive.infinitive)
        assertEquals("üben", activity.row("üben").findViewById<TextView>(R.id.verb_entry_infinitive).text.toString())

        activity.findViewById<EditText>(R.id.dictionary_search).setText("wait")
        idle()
        // Search matches the English translation as well and marks the match there.
        assertEquals("to <b>wait</b> for", activity.dictionary().entries[1].translation.english)
    }

    @Test
    fun pressAndHoldShowsTheDetailsAndReleaseClosesThem() {
        val activity = startApp().get()
        activity.click(R.id.navigation_dict)
        val row = activity.row("helfen")
        // Pressing on a row opens the details dialog at once, and releasing closes it.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("dialog_word_details")!!
        assertEquals("hilft", dialog.view!!.findViewById<TextView>(R.id.prasens_form).text.toString())
        assertEquals(context.getString(R.string.mark_text_irregular), dialog.view!!.findViewById<TextView>(R.id.regularity_mark).text)

        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("dialog_word_details"))
    }

    @Test
    fun knownToggleAndAddFavouriteFromARow() {
        // An explicit empty set lets handedOut below be the very set that the preferences return.
        val activity = relaunchWith { putStringSet("KnownVerbs", setOf()) }.get()
        val handedOut = prefs().getStringSet("KnownVerbs", null)!!
        activity.click(R.id.navigation_dict)
        activity.click(R.id.dictionary_status_button)
        activity.row("helfen").findViewById<android.view.View>(R.id.verb_entry_known_button).performClick()
        assertTrue(prefs().getStringSet("KnownVerbs", setOf())!!.contains(helfen))
        // The set that the preferences handed out is theirs: the tap writes a changed copy.
        assertEquals(setOf<String>(), handedOut)
        // Marking a verb as known in the dictionary flags the model to rebuild its visible verbs.
        assertTrue(VerbModel.getInstance().needReloadVisibleVerbs)

        // A long press shows a snackbar whose action adds the verb to the favourites.
        activity.row("helfen").performLongClick()
        idle()
        activity.click(R.id.snackbar_action)
        assertTrue(prefs().getStringSet("FavoriteVerbs", setOf())!!.contains(helfen))
    }

    @Test
    fun setScreenListsItsSetAndRemovesFavourites() {
        val b1 = openSet("verbs_b1").dictionary().entries.filter { !it.isHeader }.map { it.rawInfinitive }
        assertEquals(listOf("beschweren", "bewerben", "entscheiden", "kümmern", "verlangen", "vorschlagen"), b1)

        prefs().edit().putStringSet("FavoriteVerbs", setOf(helfen)).commit()
        // openSet does not relaunch the app, so the model's favourites are updated by hand to
        // match the preference.
        VerbModel.getInstance().updateFavorites(setOf(helfen))
        val favorites = openSet("favorites")
        favorites.click(R.id.dictionary_status_button)
        favorites.row("helfen").performLongClick()
        idle()
        favorites.click(R.id.snackbar_action)
        // The snackbar action on the favourites screen removes the verb from the stored set and
        // from the model, then reloads the list.
        assertEquals(setOf<String>(), prefs().getStringSet("FavoriteVerbs", null))
        // With no favourites left, the list has no entries at all, headers included.
        assertEquals(listOf<Any>(), favorites.dictionary().entries)
    }

    /**
     * The set's name goes into both extras.
     */
    private fun openSet(name: String) = openVerbset(
        Intent(context, VerbsetActivity::class.java).putExtra("CardSetIntentNameExtra", name).putExtra("CardSetIntentResExtra", name))
}
