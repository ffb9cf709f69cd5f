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
        val knownVerbs = sp.getStringSet("KnownVerbs", LinkedHashSet())!!
        if (knownVerbs.contains(verbId)) {
            knownVerbs.remove(verbId)
        } else {
            knownVerbs.add(verbId)
        }
        adapter.updateKnownButtonImage(knownButton, knownVerbs, verbId)
        // Removing the key first makes the following put count as a change even if knownVerbs is
        // the same set object the preferences hold.
        sp.edit().remove("KnownVerbs").apply()
        sp.edit().putStringSet("KnownVerbs", knownVerbs).apply()
        // The flag is set after the preference write is queued.
        VerbModel.getInstance().needReloadVisibleVerbs = true
    }
}
