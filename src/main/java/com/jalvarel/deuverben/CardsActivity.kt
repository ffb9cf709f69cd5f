/*
 * Hosts the app's four main screens as fragments in one container and switches among them from a
 * bottom navigation bar. All four fragments are added once on first creation and are afterwards
 * only shown or hidden, so each keeps its state. activeFragment tracks the visible one, and its
 * tag is saved so it can be found again after recreation. Switching to the cards or dictionary tab
 * reloads content only when flags on the shared VerbModel singleton mark it stale, then clears
 * those flags. onCreate also asks for analytics consent once, may show a rating prompt, and puts a
 * count of unseen card sets on the card sets tab badge.
 */
package com.jalvarel.deuverben

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.jalvarel.deuverben.model.VerbModel
import hotchemi.android.rate.AppRate

class CardsActivity : AppCompatActivity() {
    /**
     * When a child activity finishes with the card set result code, the user goes to the card sets
     * tab through the same listener a tap would run.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Constants.CARD_SET_ACTIVITY_RESULT) {
            goToCardSets()
        }
    }

    companion object {
        private const val CARDS_TAG = "CARDS_TAG"
        private const val DICTIONARY_TAG = "DICTIONARY_TAG"
        private const val CARD_SETS_TAG = "CARD_SETS_TAG"
        private const val SETTINGS_TAG = "SETTINGS_TAG"

        private const val ACTIVE_FRAGMENT_KEY = "ACTIVE_FRAGMENT_KEY"
    }

    /**
     * The fragment currently shown. Every tab switch hides it before showing the new one, so it
     * must be set before the first selection.
     */
    private lateinit var activeFragment: Fragment

    private lateinit var cardFragment: CardsFragment
    private lateinit var dictionaryFragment: DictionaryFragment
    private lateinit var cardSetsFragment: CardSetsFragment
    private lateinit var settingsFragment: SettingsFragment

    private lateinit var navigation: BottomNavigationView
    /**
     * Set only in onCreate when the card sets badge is shown, and nothing here sets it back to
     * false.
     */
    private var needShowBadge: Boolean = false

    /**
     * Returns true for the four known item ids, which lets the bar mark the tapped item as
     * selected; any other id falls through to false.
     */
    private val onNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_cards -> {
                    // commitAllowingStateLoss lets the switch go through even after state has been
                    // saved, at the cost of losing the change if the activity is then recreated.
                    supportFragmentManager
                        .beginTransaction()
                        .hide(activeFragment)
                        .show(cardFragment)
                        .commitAllowingStateLoss()
                    // Leaving the card sets tab gives that fragment a chance to update its own
                    // badge state. The dictionary and settings branches make the same check.
                    if (activeFragment === cardSetsFragment) {
                        cardSetsFragment.hideBadgeIfNecessary()
                    }
                    activeFragment = cardFragment

                    // Each flag is cleared right after its reload, so later visits skip the work
                    // until something sets the flag again.
                    if (VerbModel.getInstance().needReloadVisibleVerbs) {
                        cardFragment.reloadCardStack()
                        VerbModel.getInstance().needReloadVisibleVerbs = false
                    }
                    if (VerbModel.getInstance().needUpdateTranslationOrForm) {
                        cardFragment.reloadCurrentCard()
                        VerbModel.getInstance().needUpdateTranslationOrForm = false
                    }
                    return@OnNavigationItemSelectedListener true
                }

                R.id.navigation_dict -> {
                    supportFragmentManager
                        .beginTransaction()
                        .hide(activeFragment)
                        .show(dictionaryFragment)
                        .commitAllowingStateLoss()
                    if (activeFragment === cardSetsFragment) {
                        cardSetsFragment.hideBadgeIfNecessary()
                    }
                    activeFragment = dictionaryFragment

                    // Same pattern as the cards tab: the dictionary reloads only when the model
                    // marks it stale.
                    if (VerbModel.getInstance().needUpdateDictionary) {
                        dictionaryFragment.reloadDictionary()
                        VerbModel.getInstance().needUpdateDictionary = false
                    }
                    return@OnNavigationItemSelectedListener true
                }

                R.id.navigation_card_sets -> {
                    // The badge is removed on the first visit. needShowBadge stays true, so later
                    // visits call removeBadge again, which does nothing once the item has no third
                    // child.
                    if (needShowBadge) {
                        BottomMenuHelper.removeBadge(navigation, R.id.navigation_card_sets)
                    }

                    supportFragmentManager
                        .beginTransaction()
                        .hide(activeFragment)
                        .show(cardSetsFragment)
                        .commitAllowingStateLoss()
                    activeFragment = cardSetsFragment
                    return@OnNavigationItemSelectedListener true
                }

                R.id.navigation_settings -> {
                    supportFragmentManager
                        .beginTransaction()
                        .hide(activeFragment)
                        .show(settingsFragment)
                        .commitAllowingStateLoss()
                    if (activeFragment === cardSetsFragment) {
                        cardSetsFragment.hideBadgeIfNecessary()
                    }
                    activeFragment = settingsFragment
                    return@OnNavigationItemSelectedListener true
                }
            }
            false
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme and orientation are set before super.onCreate so the first layout uses them. On
        // tablets the orientation is not locked.
        setTheme(DeuVerbenApp.themeId())
        // While this activity is in front, the hardware volume keys adjust the music stream.
        volumeControlStream = AudioManager.STREAM_MUSIC
        if (!DeuVerbenApp.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cards)

        navigation = findViewById(R.id.navigation)

        val preferences = DeuVerbenApp.sharedPreferences()
        // The consent dialog keeps appearing until the user answers it. Either button stores
        // CONSENT_SHOWN, and only the positive one turns analytics on. Cancelling the dialog
        // another way leaves the flag unset, so the question comes back on the next creation.
        if (!preferences.getBoolean(Constants.CONSENT_SHOWN, false)) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.welcome_title))
            builder.setMessage(getString(R.string.welcome_desc))
            builder.setPositiveButton(android.R.string.yes) { _, _ ->
                DeuVerbenApp.enableAnalytics()
                val editor = DeuVerbenApp.sharedPreferences().edit()
                editor.putBoolean(Constants.ENABLE_ANALYTICS, true)
                editor.putBoolean(Constants.CONSENT_SHOWN, true)
                editor.apply()
            }
            builder.setNegativeButton(android.R.string.no) { _, _ ->
                val editor = DeuVerbenApp.sharedPreferences().edit()
                editor.putBoolean(Constants.ENABLE_ANALYTICS, false)
                editor.putBoolean(Constants.CONSENT_SHOWN, true)
                editor.apply()
            }
            builder.show()
        }

        // On a fresh start all four fragments are added under fixed tags, and every one except the
        // cards fragment is hidden, so the cards tab opens first.
        if (savedInstanceState == null) {
            cardFragment = CardsFragment.newInstance()
            supportFragmentManager
                .beginTransaction()
                .add(R.id.main_container, cardFragment, CARDS_TAG)
                .commitAllowingStateLoss()
            activeFragment = cardFragment

            dictionaryFragment = DictionaryFragment.newInstance()
            supportFragmentManager
                .beginTransaction()
                .add(R.id.main_container, dictionaryFragment, DICTIONARY_TAG)
                .hide(dictionaryFragment)
                .commitAllowingStateLoss()

            cardSetsFragment = CardSetsFragment.newInstance()
            supportFragmentManager
                .beginTransaction()
                .add(R.id.main_container, cardSetsFragment, CARD_SETS_TAG)
                .hide(cardSetsFragment)
                .commitAllowingStateLoss()

            settingsFragment = SettingsFragment.newInstance()
            supportFragmentManager
                .beginTransaction()
                .add(R.id.main_container, settingsFragment, SETTINGS_TAG)
                .hide(settingsFragment)
                .commitAllowingStateLoss()
        } else {
            // After recreation the fragment manager has already restored the fragments. They are
            // looked up by tag instead of being created, and the saved tag decides which one is
            // active.
            val activeFragmentTag = savedInstanceState.getString(ACTIVE_FRAGMENT_KEY)
            cardFragment = supportFragmentManager
                .findFragmentByTag(CARDS_TAG) as CardsFragment
            if (CARDS_TAG == activeFragmentTag) {
                activeFragment = cardFragment
            }
            dictionaryFragment = supportFragmentManager
                .findFragmentByTag(DICTIONARY_TAG) as DictionaryFragment
            if (DICTIONARY_TAG == activeFragmentTag) {
                activeFragment = dictionaryFragment
            }
            cardSetsFragment = supportFragmentManager
                .findFragmentByTag(CARD_SETS_TAG) as CardSetsFragment
            if (CARD_SETS_TAG == activeFragmentTag) {
                activeFragment = cardSetsFragment
            }
            settingsFragment = supportFragmentManager
                .findFragmentByTag(SETTINGS_TAG) as SettingsFragment
            if (SETTINGS_TAG == activeFragmentTag) {
                activeFragment = settingsFragment
            }
        }

        navigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        // The rating prompt is considered only once the stored counter reaches 5; an absent
        // counter reads as 1.
        val launchCounter = preferences.getInt(Constants.LAUNCH_COUNTER, 1)
        if (launchCounter >= 5) {
            var curVersion = ""
            try {
                // If the package lookup fails, curVersion keeps its initial value, and that value
                // is what later gets stored as the reviewed version.
                val pInfo = DeuVerbenApp.applicationContext()
                    .packageManager.getPackageInfo(packageName, 0)
                curVersion = pInfo.versionName
            } catch (e: PackageManager.NameNotFoundException) {
            }

            val prevVersion =
                preferences.getString(Constants.LAST_REVIEWED_VERSION, null)
            // The dialog is offered only while no reviewed version is stored. Any button press
            // stores one, so after the user answers once this branch is skipped.
            if (prevVersion == null) {
                // Analytics events are logged only when the stored preference says the user agreed
                // to analytics.
                if (DeuVerbenApp.sharedPreferences().getBoolean(Constants.ENABLE_ANALYTICS, false)) {
                    val bundle = Bundle()
                    bundle.putString("auto", "true")
                    FirebaseAnalytics.getInstance(applicationContext).logEvent("review_controller_shown", bundle)
                }

                AppRate.with(this)
                    .setShowLaterButton(false)
                    .setTitle(R.string.my_rate_dialog_title)
                    .setMessage(R.string.my_rate_dialog_message)
                    .setTextRateNow(R.string.my_rate_dialog_ok)
                    .setTextNever(R.string.no_thanks)
                    .setOnClickButtonListener { which ->
                        if (which == DialogInterface.BUTTON_POSITIVE &&
                            DeuVerbenApp.sharedPreferences().getBoolean(Constants.ENABLE_ANALYTICS, false)) {
                            val bundle = Bundle()
                            bundle.putString("source", "dialog")
                            FirebaseAnalytics.getInstance(applicationContext).logEvent("store_redirection", bundle)
                        }
                        // This runs for every button, not only the rate button, so declining also
                        // stops future prompts.
                        DeuVerbenApp.sharedPreferences().edit()
                            .putString(Constants.LAST_REVIEWED_VERSION, curVersion).apply()
                    }
                    .showRateDialog(this)
            }
        }
        // Sets not yet marked as shown are counted on the badge.
        var openedSetsCount = VerbModel.getInstance().sets.count {
            !preferences.getBoolean(Constants.SHOW_NEW_SET + it.name, false)
        }
        // The badge text is the count: for example, three unseen sets show "3". With zero, no
        // badge is added and needShowBadge stays false.
        if (openedSetsCount > 0) {
            BottomMenuHelper.showBadge(this, navigation, R.id.navigation_card_sets, openedSetsCount.toString())
            needShowBadge = true
        }
    }

    override fun onDestroy() {
        // DeuVerbenApp.destroyTts runs on every destroy, including when the activity is recreated
        // after a configuration change.
        DeuVerbenApp.destroyTts()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onCreate matches the tag saved here against the four fragment tags to pick the active
        // fragment after recreation.
        outState.putString(ACTIVE_FRAGMENT_KEY, activeFragment.tag)
    }

    fun goToCardSets() {
        // Setting the selected id runs the navigation listener, so this does the same fragment
        // switch and badge handling as tapping the tab.
        navigation.selectedItemId = R.id.navigation_card_sets
    }
}
