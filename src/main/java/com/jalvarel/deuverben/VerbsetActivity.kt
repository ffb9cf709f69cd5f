/*
 * Shows one named verb set inside a DictionaryFragment under a toolbar with an up button. The set
 * name and title come from intent extras. A new fragment is added on first creation and found
 * again by tag after recreation. The name is assigned to the fragment on every creation.
 */
package com.jalvarel.deuverben

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class VerbsetActivity : AppCompatActivity() {

    companion object {
        private const val DICTIONARY_TAG = "VERBSET_DICTIONARY_TAG"
    }

    private lateinit var dictionaryFragment: DictionaryFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme and orientation are set before super.onCreate, so they apply before the window and
        // views are created. Phones are locked to portrait.
        setTheme(DeuVerbenApp.themeId())
        if (!DeuVerbenApp.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_verbset)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Setting the result this early means any way of leaving the activity reports
        // CARD_SET_ACTIVITY_RESULT.
        setResult(Constants.CARD_SET_ACTIVITY_RESULT)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val cardSetName = intent.extras?.getString(Constants.CARD_SET_INTENT_NAME_EXTRA)
        // Without a set name, no fragment is added and dictionaryFragment stays unassigned.
        if (cardSetName.isNullOrEmpty()) {
            return
        }

        supportActionBar?.title = intent.extras?.getString(Constants.CARD_SET_INTENT_RES_EXTRA)

        // A null bundle means first creation. Otherwise the FragmentManager has already restored
        // the fragment, and adding another one would duplicate it.
        if (savedInstanceState == null) {
            dictionaryFragment = DictionaryFragment.newInstance().also {
                it.verbSetName = cardSetName

                supportFragmentManager
                    .beginTransaction()
                    .add(R.id.verbset_container, it, DICTIONARY_TAG)
                    .show(it)
                    .commitAllowingStateLoss()
            }
        } else {
            // This non-null cast throws if no fragment with DICTIONARY_TAG was restored.
            dictionaryFragment = supportFragmentManager
                .findFragmentByTag(DICTIONARY_TAG) as DictionaryFragment
            dictionaryFragment.verbSetName = cardSetName
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The up button sets the same result code, this time with an empty Intent, and
                // then leaves through the normal back path.
                setResult(Constants.CARD_SET_ACTIVITY_RESULT, Intent())
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super.onBackPressed so that the custom animation replaces the default
        // finish transition.
        overridePendingTransition(R.anim.right_to_left_enter, R.anim.right_to_left_exit)
    }

}
