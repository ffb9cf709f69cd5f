package com.jalvarel.deuverben

import android.view.View
import android.widget.ImageButton
import com.jalvarel.deuverben.model.VerbModel
import java.util.LinkedHashSet

/**
 * Toggles this verb's id in the "KnownVerbs" preference set and flags the visible verb list for
 * reload.
 */
internal class KnownVerbClickListener(private val adapter: DictionaryFragment.VerbAdapter,
                                     private val verbId: String,
                                     private val knownButton: ImageButton) : View.OnClickListener {
    override fun onClick(view: View) {
        val sp = DeuVerbenApp.sharedPreferences()
        // A copy: the set that the preferences hand out must not be changed.
        val knownVerbs = LinkedHashSet(sp.getStringSet(Constants.KNOWN_VERBS, LinkedHashSet())!!)
        if (knownVerbs.contains(verbId)) {
            knownVerbs.remove(verbId)
        } else {
            knownVerbs.add(verbId)
        }
        adapter.updateKnownButtonImage(knownButton, knownVerbs, verbId)
        // The key is removed in its own edit before the changed copy is put.
        sp.edit().remove(Constants.KNOWN_VERBS).apply()
        sp.edit().putStringSet(Constants.KNOWN_VERBS, knownVerbs).apply()
        // The flag is set after the preference write is queued.
        VerbModel.getInstance().needReloadVisibleVerbs = true
    }
}
