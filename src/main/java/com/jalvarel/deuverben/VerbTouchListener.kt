/*
 * Shows a verb's details dialog while a row is pressed and removes it, found by TAG_WORD_DETAILS
 * in the fragment's manager, when the finger lifts or the gesture is cancelled. It stands aside
 * while the fragment shows known status.
 */
package com.jalvarel.deuverben

import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import com.google.firebase.analytics.FirebaseAnalytics
import com.jalvarel.deuverben.databinding.RecyclerItemVerbEntryBinding

internal class VerbTouchListener(private val adapter: DictionaryFragment.VerbAdapter,
                                 private val fragment: DictionaryFragment,
                                 private val binding: RecyclerItemVerbEntryBinding) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        if (fragment.showStatus) return false
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (DeuVerbenApp.sharedPreferences().getBoolean(Constants.ENABLE_ANALYTICS, false)) {
                FirebaseAnalytics.getInstance(fragment.context!!).logEvent("show_verb_details", null)
            }
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            adapter.showWordDetails(binding)
            // Claiming the down event sends the rest of the gesture, its UP or CANCEL included, to
            // this listener, and the row's own touch handling never sees that down.
            return true
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            // commitAllowingStateLoss still removes the dialog after the state has been saved,
            // where commit() would throw.
            val fm = fragment.fragmentManager
            val prev = fm?.findFragmentByTag(TAG_WORD_DETAILS)
            if (prev != null) {
                fm!!.beginTransaction().remove(prev).commitAllowingStateLoss()
            }
        }
        return false
    }
}
