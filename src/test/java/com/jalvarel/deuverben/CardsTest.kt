/*
 * Robolectric tests of the flashcard stack on the cards tab. Each test sets up the app state,
 * either through preferences given to relaunchWith or through the first-run defaults of startApp.
 * It then drives CardsFragment by clicks, by made-up touch events or by the stack view's own
 * swipe, and idles the main looper after each step. Results are read from four places: the
 * adapter's verbCards, the fragment's visibleCardIndex, the top card's views, and the stored
 * KnownVerbs and FavoriteVerbs sets.
 */
package com.jalvarel.deuverben

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalvarel.deuverben.model.VerbModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CardsTest {
    /**
     * These are the ids that the app stores in KnownVerbs and FavoriteVerbs for these verbs.
     */
    private val helfen = "helfen + Dat."
    private val freuen = "freuen sichAkk auf + Akk."

    @Test
    fun stackHoldsVisibleVerbsThatAreNotKnown() {
        val cards = relaunchWith {
            putStringSet("VisibleSets", setOf("verbs_2"))
            putStringSet("KnownVerbs", setOf(helfen))
        }.get().cards()
        // verbs_2 has six verbs; with helfen known, the other five are left. They are compared as
        // a set because the order of the stack is not checked.
        assertEquals(setOf("erinnern", "vergessen", "bringen", "denken", "üben"),
            cards.cardStackAdapter.verbCards.map { it.rawInfinitive }.toSet())
    }

    @Test
    fun cardShowsInfinitiveFormsAndTranslationOnTap() {
        val cards = relaunchWith {
            putStringSet("VisibleSets", setOf("favorites"))
            putStringSet("FavoriteVerbs", setOf(freuen))
            putBoolean("ShowFormsForRegular", true)
            putBoolean("ShowPrateritum", false)
        }.get().cards()
        // The reflexive pronoun with its case moves in front of the infinitive on the card.
        assertEquals("sichAkk freuen auf + Akk.", cards.topText(R.id.card_verb_infinitive))
        // ShowFormsForRegular on and ShowPrateritum off leave the present and perfect forms,
        // joined by " • ".
        assertEquals("freut sich • hat sich gefreut", cards.topText(R.id.card_verb_forms))
        // The translation stays hidden behind the button text until the card is tapped.
        assertEquals(context.getString(R.string.button_show_translation), cards.topText(R.id.card_verb_translation))

        cards.clickOnTop(R.id.card_show_translation)
        assertEquals("to look forward to", cards.topText(R.id.card_verb_translation))
    }

    @Test
    fun aWiderViewCentresTheCardAgain() {
        val cards = startApp().get().cards()
        val helper = cards.view!!.findViewById<View>(R.id.view_size_helper)
        val width = helper.measuredWidth + 400
        helper.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(helper.measuredHeight, View.MeasureSpec.EXACTLY))
        // The stack is padded so that a 300 dp card sits in the middle of the helper's width.
        // Measuring the helper 400 px wider must reset that padding at once.
        assertEquals((width - 300.dp) / 2, cards.cardStackView.paddingLeft)
    }

    @Test
    fun swipingShowsTheNextCard() {
        val cards = startApp().get().cards()
        val second = cards.cardStackAdapter.verbCards[1].rawInfinitive
        // A drag of half the stack's width followed by a release counts as a swipe.
        drag(cards, 0.5f)
        assertEquals(1, cards.visibleCardIndex)
        // The check uses contains because the top text can carry more than the raw infinitive, as
        // with the reflexive freuen above.
        assertTrue(cards.topText(R.id.card_verb_infinitive).contains(second))
    }

    @Test
    fun knowItMarksTheTopVerbAndUndoTakesItBack() {
        val activity = startApp().get()
        val cards = activity.cards()
        val verb = cards.topId()
        activity.click(R.id.know_button)
        assertTrue(prefs().getStringSet("KnownVerbs", setOf())!!.contains(verb))
        // Know it moves the stack on by one card. Undo in the snackbar then takes the verb out of
        // KnownVerbs again.
        assertEquals(1, cards.visibleCardIndex)

        activity.click(R.id.snackbar_action)
        assertFalse(prefs().getStringSet("KnownVerbs", setOf())!!.contains(verb))
    }

    @Test
    fun holdingTheCardOverTheRingMarksItKnownWithoutASwipe() {
        val cards = startApp().get().cards()
        val verb = cards.topId()
        val stack = cards.cardStackView
        val ring = cards.progressView
        val x = stack.width / 2f
        val y = stack.height / 2f
        // The first move at the same point starts the drag. The second brings the card over the
        // centre of the progress ring.
        touch(stack, MotionEvent.ACTION_DOWN, x, y)
        touch(stack, MotionEvent.ACTION_MOVE, x, y)
        touch(stack, MotionEvent.ACTION_MOVE, (ring.left + ring.right) / 2f, (ring.top + ring.bottom) / 2f)
        assertEquals(View.VISIBLE, ring.visibility)
        // Holding there for 600 ms of looper time marks the verb as known. The index stays at 0
        // and the top view is made invisible, since no swipe took place.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)

        assertTrue(prefs().getStringSet("KnownVerbs", setOf())!!.contains(verb))
        assertEquals(0, cards.visibleCardIndex)
        assertEquals(View.INVISIBLE, cards.cardStackLayoutManager.topView.visibility)
    }

    @Test
    fun lastKnownCardLeadsToTheRunOutCardAndItsButtonToCardSets() {
        val activity = relaunchWith { putStringSet("VisibleSets", setOf("favorites")); putStringSet("FavoriteVerbs", setOf(helfen)) }.get()
        val cards = activity.cards()
        activity.click(R.id.know_button)
        // With its only card known, the stack shows the run-out card. That card's translation
        // button leads to the card sets tab.
        assertEquals(context.getString(R.string.cards_run_out), cards.topText(R.id.card_verb_infinitive))

        cards.clickOnTop(R.id.card_show_translation)
        assertEquals(R.id.navigation_card_sets, activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
    }

    @Test
    fun swipingPastTheEndStartsAgainAtAValidIndex() {
        val controller = relaunchWith { putStringSet("VisibleSets", setOf("verbs_2")) }
        val cards = controller.get().cards()
        // Six swipes over the six cards of verbs_2 go past the end. The fragment's index and
        // FlashcardView's static currentTopIndex both come back to 0, and the stack still holds
        // six cards.
        repeat(6) { cards.cardStackView.swipe(); idle() }
        assertEquals(0, cards.visibleCardIndex)
        assertEquals(6, cards.cardStackAdapter.verbCards.size)
        assertEquals(0, FlashcardView.currentTopIndex)
        // Recreating in this state must go through without an error.
        controller.recreate()
    }

    @Test
    fun seenVerbsGoToTheEndWhenTheStackIsRebuilt() {
        val activity = startApp().get()
        val cards = activity.cards()
        val seen = cards.cardStackAdapter.verbCards[1].rawInfinitive
        // After two swipes, cards 0 and 1 have been seen and card 2 is on top.
        repeat(2) { cards.cardStackView.swipe(); idle() }
        val top = cards.cardStackAdapter.verbCards[2].rawInfinitive

        // Marking the visible verbs as changed and switching tabs makes the fragment rebuild its
        // stack. Unseen cards come first, and the seen cards move to the end in their old order,
        // so card 1 ends up last.
        VerbModel.getInstance().updateVisibleVerbs()
        activity.click(R.id.navigation_dict)
        activity.click(R.id.navigation_cards)
        val rebuilt = cards.cardStackAdapter.verbCards.map { it.rawInfinitive }
        assertEquals(top, rebuilt.first())
        assertEquals(seen, rebuilt.last())
    }

    @Test
    fun favouriteButtonTogglesTheTopVerb() {
        val activity = startApp().get()
        val verb = activity.cards().topId()
        activity.click(R.id.favorites_button)
        assertTrue(prefs().getStringSet("FavoriteVerbs", setOf())!!.contains(verb))
        // The favourite button's background changes to the filled icon while the verb is a
        // favourite.
        assertEquals(R.drawable.ic_favorite_on, shadowOf(activity.findViewById<android.widget.ImageButton>(R.id.favorites_button_background).drawable).createdFromResId)
        activity.click(R.id.favorites_button)
        assertFalse(prefs().getStringSet("FavoriteVerbs", setOf())!!.contains(verb))
    }

    @Test
    fun tooltipNamesTheFormsAndPronounceSpeaksThem() {
        val cards = relaunchWith { putStringSet("VisibleSets", setOf("favorites")); putStringSet("FavoriteVerbs", setOf(helfen)) }.get().cards()
        cards.clickOnTop(R.id.card_tooltip_button)
        assertEquals("Präsens • Präteritum • Perfekt", cards.topText(R.id.infinitiv_forms_tooltip_text))
        assertEquals(View.VISIBLE, cards.cardStackLayoutManager.topView.findViewById<View>(R.id.infinitiv_tooltip).visibility)

        cards.clickOnTop(R.id.card_pronounce_button)
        // The app's text to speech engine is static. NewProcess clears it before each test, so the
        // last spoken text belongs to this test alone.
        assertEquals("helfen, • ,hilft, • ,half, • ,hat geholfen", shadowOf(DeuVerbenApp.tts).lastSpokenText)
    }

    @Test
    fun themeButtonSwitchesToTheDarkTheme() {
        val controller = startApp()
        controller.get().click(R.id.theme_switch_button)
        assertEquals(R.style.AppTheme_Dark, DeuVerbenApp.themeId())
        // After the switch, the activity's cardBorderColor attribute resolves to the dark colour.
        assertEquals(R.color.cardBorderDark, controller.get().getAttributeResource(R.attr.cardBorderColor))
    }

    @Test
    fun recreationKeepsTheActiveTabAndTheTopCard() {
        val controller = startApp()
        controller.get().cards().cardStackView.swipe()
        idle()
        val top = controller.get().cards().topId()
        controller.get().click(R.id.navigation_dict)

        controller.recreate()
        idle()
        val activity = controller.get()
        // After recreation the dictionary tab is still the one on show and the cards fragment
        // stays hidden. The top card is still the one that came after the swipe.
        assertNotEquals(View.GONE, activity.supportFragmentManager.findFragmentByTag("DICTIONARY_TAG")!!.view!!.visibility)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("CARDS_TAG")!!.isHidden)
        assertEquals(top, activity.cards().topId())
    }

    /**
     * Presses at the centre of the stack, moves by ratioX of its width, then releases at that
     * point.
     */
    private fun drag(cards: CardsFragment, ratioX: Float) {
        val stack = cards.cardStackView
        val x = stack.width / 2f
        val y = stack.height / 2f
        touch(stack, MotionEvent.ACTION_DOWN, x, y)
        touch(stack, MotionEvent.ACTION_MOVE, x + stack.width * ratioX, y)
        touch(stack, MotionEvent.ACTION_UP, x + stack.width * ratioX, y)
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        // Down time and event time are both 0. The idle after each event runs whatever the event
        // posted before the next event comes.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        idle()
    }
}
