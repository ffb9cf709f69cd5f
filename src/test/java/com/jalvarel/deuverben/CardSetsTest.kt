/*
 * Robolectric tests of the card sets tab. Each test starts the app through startApp or
 * relaunchWith, then opens the tab by clicking its navigation item, then reads rows of the card
 * set list by adapter position. Taps on a row or its buttons are checked against three places: the
 * stored preferences, the VerbModel singleton, and the intents that the activity starts.
 * Preference keys such as "KnownVerbs", "VisibleSets" and "ShowSet_verbs_b1" are written here as
 * literal strings, so these tests must use the same names as the app.
 */
package com.jalvarel.deuverben

import android.content.DialogInterface
import android.content.Intent
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalvarel.deuverben.model.VerbModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CardSetsTest {
    /**
     * Goes through AppHost's row, which scrolls the position into view before it asks for its
     * holder, so rows below the first screen can be read too.
     */
    private fun CardsActivity.setRow(position: Int) = row(R.id.card_set_recycler_view, position)

    /**
     * Positions 2 and 8 are the section headers "Card sets" and "Partner sets", whose text sits in
     * header_title; every other row keeps its name in card_set_name.
     */
    private fun CardsActivity.setName(position: Int) = setRow(position).findViewById<TextView>(
        if (position == 2 || position == 8) R.id.header_title else R.id.card_set_name).text.toString()

    private fun CardsActivity.setStats(position: Int) = setRow(position).findViewById<TextView>(R.id.card_set_stats)

    private fun openSets() = startApp().get().also { it.click(R.id.navigation_card_sets) }

    @Test
    fun rowsStandInTheirOrder() {
        val activity = openSets()
        // The other tests rely on this order: positions 1, 4, 5, 7 and 9 are Known verbs, Everyday
        // verbs, Verbs B1, Irregular verbs and the partner set.
        assertEquals(listOf("Favourites", "Known verbs", "Card sets", "Basic verbs", "Everyday verbs", "Verbs B1",
            "Verbs B2", "Irregular verbs", "Partner sets", "Reflexive verbs"), (0..9).map { activity.setName(it) })
    }

    @Test
    fun visibilityToggleReachesTheModelAndTheCards() {
        val activity = openSets()
        // Row 7 is the irregular set, which a first run leaves hidden (see ModelTest); one tap on
        // its visible button stores the set and brings sein into the model's visible verbs
        // straight away.
        activity.setRow(7).findViewById<View>(R.id.card_set_visible_button).performClick()
        assertTrue(prefs().getStringSet("VisibleSets", setOf())!!.contains("irregular"))
        assertTrue(VerbModel.getInstance().visibleVerbs["S"]!!.any { it.infinitive == "sein" })

        activity.click(R.id.navigation_cards)
        assertTrue(activity.cards().cardStackAdapter.verbCards.any { it.rawInfinitive == "sein" })
        // gehen stands in the irregular set and in another visible set, yet it takes one card in
        // the stack.
        assertEquals(1, activity.cards().cardStackAdapter.verbCards.count { it.rawInfinitive == "gehen" })
    }

    @Test
    fun progressCountsKnownVerbsAndHidesPastTheWhole() {
        val activity = relaunchWith { putStringSet("KnownVerbs", setOf("helfen + Dat.")) }.get()
        activity.click(R.id.navigation_card_sets)
        // Only helfen is known: 1 of all 39 verbs is 2.56%, shown as "2% known".
        assertEquals("2% known", activity.setStats(1).text.toString())
        // Row 4 is verbs_2, whose six verbs include helfen: 1 of 6 is 16.67%, shown as 16%, so the
        // figure drops its fraction rather than rounding.
        assertEquals("16% known", activity.setStats(4).text.toString())
        assertEquals(View.GONE, activity.setStats(0).visibility)

        // gehen stands in two sets and counts once: all 8 irregular verbs known is the whole set.
        val irregular = VerbModel.getInstance().sets.first { it.name == "irregular" }.verbs.values.flatten()
        // This write skips the model, and the test relies on leaving the tab and coming back to
        // have the rows counted again.
        prefs().edit().putStringSet("KnownVerbs", irregular.map { getVerbUniqueId(it) }.toSet()).commit()
        activity.click(R.id.navigation_cards)
        activity.click(R.id.navigation_card_sets)
        assertEquals("100% known", activity.setStats(7).text.toString())
        // 8 known verbs out of 39 is 20.5%, shown as "20% known".
        assertEquals("20% known", activity.setStats(1).text.toString())
    }

    @Test
    fun resetKnownVerbsAfterTheWarning() {
        val activity = relaunchWith { putStringSet("KnownVerbs", setOf("helfen + Dat.")) }.get()
        activity.click(R.id.navigation_card_sets)
        // On the Known verbs row the visible button asks before it clears anything: the dialog
        // comes first, and only its positive button empties KnownVerbs.
        activity.setRow(1).findViewById<View>(R.id.card_set_visible_button).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The key keeps an empty set rather than being removed, and the model is flagged to
        // rebuild its visible verbs on next use.
        assertEquals(setOf<String>(), prefs().getStringSet("KnownVerbs", null))
        assertTrue(VerbModel.getInstance().needReloadVisibleVerbs)
    }

    @Test
    fun partnerButtonOpensItsLink() {
        val activity = openSets()
        // The partner button starts an ACTION_VIEW intent for the set's link. The shadow records
        // the intent instead of opening it.
        activity.setRow(9).findViewById<View>(R.id.card_set_partner_button).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://instagram.com/example_partner", intent.dataString)
    }

    @Test
    fun newSetIsCountedOnTheTabAndBadgedUntilSeen() {
        // Removing "ShowSet_verbs_b1" makes B1 count as a new set. Storing "ConsentShown" keeps
        // the welcome dialog of a fresh start from opening.
        val activity = relaunchWith { putBoolean("ConsentShown", true); remove("ShowSet_verbs_b1") }.get()
        val tab = activity.findViewById<BottomNavigationView>(R.id.navigation).findViewById<View>(R.id.navigation_card_sets)
        assertEquals("1", tab.findViewById<TextView>(R.id.badge_text_view).text.toString())

        activity.click(R.id.navigation_card_sets)
        // Opening the tab removes the badge view itself, not just its text.
        assertNull(tab.findViewById(R.id.badge_text_view))
        val name = activity.setRow(5).findViewById<TextView>(R.id.card_set_name).text as Spanned
        assertEquals(1, name.getSpans(0, name.length, ImageSpan::class.java).size)
        assertTrue(prefs().getBoolean("ShowSet_verbs_b1", false))
    }

    @Test
    fun aSetRowOpensItsScreenAndBackReturnsToCardSets() {
        val activity = openSets()
        activity.setRow(5).performClick()
        // A set row starts its screen for a result, so the intent is read from the
        // started-for-result record.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("verbs_b1", started.getStringExtra("CardSetIntentNameExtra"))

        // Robolectric does not start that screen itself, so the test builds it from the captured
        // intent.
        val verbset = openVerbset(started)
        assertEquals("Verbs B1", verbset.supportActionBar!!.title)
        assertEquals(6, verbset.dictionary().entries.count { !it.isHeader })
        shadowOf(verbset).clickMenuItem(android.R.id.home)
        assertTrue(verbset.isFinishing)
        // Home finishes the set screen with result code 10001, the code that CardsActivity gets
        // back below.
        assertEquals(10001, shadowOf(verbset).resultCode)

        activity.click(R.id.navigation_cards)
        // Delivered while the cards tab is showing, this result makes CardsActivity select the
        // card sets tab again.
        shadowOf(activity).receiveResult(started, 10001, Intent())
        idle()
        assertEquals(R.id.navigation_card_sets, activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
    }

    @Test
    fun knownVerbsRowOpensTheKnownVerbs() {
        val activity = relaunchWith { putStringSet("KnownVerbs", setOf("helfen + Dat.")) }.get()
        activity.click(R.id.navigation_card_sets)
        activity.setRow(1).performClick()
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        val verbset = openVerbset(started)
        // The Known verbs screen lists the known verbs only, each under its letter header.
        assertEquals(listOf("H", "helfen"), verbset.dictionary().entries.map { it.rawInfinitive })
    }
}
