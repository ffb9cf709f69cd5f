/*
 * Drives the settings screen of CardsActivity under Robolectric and checks what each settings row
 * changes: card texts, the translation language, stored preferences, the theme, and the dialogs
 * and intents that rows open. Most tests start through startWithFavorite. Posted work is run with
 * idle() before assertions. Preference reads pass a default opposite to the expected value, so a
 * key that was never written fails.
 */
package com.jalvarel.deuverben

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The row at position in the settings list; the tests use rows 0 to 7, each holding the
     * control that test clicks.
     */
    private fun CardsActivity.setting(position: Int) = row(R.id.settings_recycler_view, position)

    /**
     * Only the favourites set is visible and it holds just verb, so that verb is the card the
     * tests read.
     */
    private fun startWithFavorite(verb: String) = relaunchWith {
        putBoolean("ConsentShown", true)
        putStringSet("VisibleSets", setOf("favorites"))
        putStringSet("FavoriteVerbs", setOf(verb))
    }.get().also { it.click(R.id.navigation_settings) }

    @Test
    fun formSettingsChangeTheCardWhenItIsShownAgain() {
        val activity = startWithFavorite("machen")
        // Taken before leaving the cards tab and read again after returning to it.
        val cards = activity.cards()
        // Three toggles: the perfect checkbox in row 0 and the switches in rows 2 and 1; the
        // expected texts below follow from all three together.
        activity.setting(0).findViewById<CheckBox>(R.id.checkbox_setting_show_perfect).performClick()
        activity.setting(2).findViewById<SwitchCompat>(R.id.switch_setting_common).performClick()
        activity.setting(1).findViewById<SwitchCompat>(R.id.switch_setting_common).performClick()
        activity.click(R.id.navigation_cards)
        assertEquals("macht • machte", cards.topText(R.id.card_verb_forms))
        assertEquals("to make; to do", cards.topText(R.id.card_verb_translation))
        cards.clickOnTop(R.id.card_tooltip_button)
        assertEquals("Präsens • Präteritum", cards.topText(R.id.infinitiv_forms_tooltip_text))
    }

    @Test
    fun translationLanguageChangesTheCardsAndTheDictionary() {
        val activity = startWithFavorite("helfen + Dat.")
        // Spinner entry 2 is the one that stores ru.
        activity.setting(3).findViewById<AppCompatSpinner>(R.id.spinner_setting_translation).setSelection(2)
        // The spinner's selection callback can wait for a layout pass, so idle() comes before the
        // preference is read.
        idle()
        assertEquals("ru", prefs().getString("TranslationLanguage", null))

        // The dictionary row and the card translation must both follow the new language.
        activity.click(R.id.navigation_dict)
        assertEquals("помогать", activity.row("helfen").findViewById<TextView>(R.id.verb_entry_translation).text.toString())
        activity.click(R.id.navigation_cards)
        // The card's translation is read only after its show-translation button is clicked.
        activity.cards().clickOnTop(R.id.card_show_translation)
        assertEquals("помогать", activity.cards().topText(R.id.card_verb_translation))
    }

    @Test
    fun analyticsSwitchWarnsWhenTurnedOff() {
        val activity = startWithFavorite("machen")
        val switch = activity.setting(4).findViewById<SwitchCompat>(R.id.switch_setting_common)
        switch.performClick()
        assertTrue(prefs().getBoolean("EnableAnalytics", false))
        // Turning analytics off stores false and shows a warning dialog, which is checked after
        // idle().
        switch.performClick()
        idle()
        assertFalse(prefs().getBoolean("EnableAnalytics", true))
        assertEquals(context.getString(R.string.analytics_setting_warning),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun darkThemeSwitchRecreatesInTheDarkTheme() {
        // The activity is fetched again from controller at each step rather than held in a
        // variable.
        val controller = relaunchWith { putBoolean("ConsentShown", true) }
        controller.get().click(R.id.navigation_settings)
        controller.get().setting(5).findViewById<SwitchCompat>(R.id.switch_setting_common).performClick()
        idle()
        // The app-wide theme id and the card border attribute both resolve to their dark variants.
        assertEquals(R.style.AppTheme_Dark, DeuVerbenApp.themeId())
        assertEquals(R.color.cardBorderDark, controller.get().getAttributeResource(R.attr.cardBorderColor))
    }

    @Test
    fun rateTheAppStoresTheVersionAndOpensTheStore() {
        val activity = startWithFavorite("machen")
        activity.setting(6).findViewById<Button>(R.id.button_setting).performClick()
        // The click stores the version, and the started intent opens the app's store page.
        assertEquals("1.4.0", prefs().getString("LastReviewedVersion", null))
        assertEquals("https://play.google.com/store/apps/details?id=com.jalvarel.deuverben",
            shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun feedbackDialogSendsAnEmailWithTheVersion() {
        // A mail activity answering ACTION_SENDTO with mailto data is registered, so the package
        // manager finds a handler for the feedback intent.
        val mail = ComponentName("org.example.mail", "org.example.mail.Compose")
        shadowOf(context.packageManager).addActivityIfNotPresent(mail)
        shadowOf(context.packageManager).addIntentFilterForActivity(mail,
            IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        val activity = startWithFavorite("machen")
        activity.setting(7).findViewById<Button>(R.id.button_setting).performClick()
        // Lets the feedback dialog show before its positive button is pressed.
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val email = shadowOf(activity).nextStartedActivity
        assertEquals("mailto:feedback@mail.example", email.dataString)
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("1.4.0"))
    }

    @Test
    fun rateDialogFromTheFifthLaunchStoresTheVersion() {
        // The counter seeded at 4 becomes 5 on this launch, and this launch shows the rate dialog.
        val activity = relaunchWith { putBoolean("ConsentShown", true); putInt("LaunchCounter", 4) }.get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(context.getString(R.string.my_rate_dialog_title), shadowOf(dialog).title)
        // Declining still stores the version.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("1.4.0", prefs().getString("LastReviewedVersion", null))
        assertEquals(5, prefs().getInt("LaunchCounter", 0))
        activity.finish()
    }

    @Test
    fun launchCounterStartsAgainWhenTheVersionChanges() {
        // The stored version 1.3.9 differs from 1.4.0, so the counter restarts at 1 instead of 7 +
        // 1, and the stored version is removed.
        relaunchWith { putInt("LaunchCounter", 7); putString("LastReviewedVersion", "1.3.9") }
        assertEquals(1, prefs().getInt("LaunchCounter", 0))
        assertNull(prefs().getString("LastReviewedVersion", null))

        // 1.5.0 also restarts the counter, but this time the stored version is kept.
        relaunchWith { putInt("LaunchCounter", 7); putString("LastReviewedVersion", "1.5.0") }
        assertEquals(1, prefs().getInt("LaunchCounter", 0))
        assertEquals("1.5.0", prefs().getString("LastReviewedVersion", null))

        // Only a matching version lets the counter go on: 7 + 1 = 8.
        relaunchWith { putInt("LaunchCounter", 7); putString("LastReviewedVersion", "1.4.0") }
        assertEquals(8, prefs().getInt("LaunchCounter", 0))
    }
}
