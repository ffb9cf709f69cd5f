/*
 * Handles a press and hold on a dictionary row outside the favorites list. It offers, in a
 * Snackbar, to add the row's verb to the favorites id set in shared preferences, and does nothing
 * for a verb already in that set. The key is getVerbUniqueId of the row's plain infinitive.
 */
package com.jalvarel.deuverben

import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.jalvarel.deuverben.databinding.RecyclerItemVerbEntryBinding
import java.util.LinkedHashSet

internal class AddFavoriteLongClickListener(private val adapter: DictionaryFragment.VerbAdapter,
                                           private val fragment: DictionaryFragment,
                                           private val binding: RecyclerItemVerbEntryBinding) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        // A row with no bound entry returns false, so the long press is not consumed.
        val description = binding.verbDictionaryEntry ?: return false
        val verbInfinitive = adapter.getVerbInfinitive(description)
        val snackbar = Snackbar.make(fragment.view!!,
                fragment.getString(R.string.toast_add_fav, verbInfinitive.infinitive), Snackbar.LENGTH_LONG)
        snackbar.setActionTextColor(ContextCompat.getColor(fragment.context!!, R.color.darkDialogText))
        // The action reads the set again when it is tapped, so changes made while the Snackbar was
        // up are kept.
        snackbar.setAction(R.string.add, object : View.OnClickListener {
            override fun onClick(view: View) {
                val sp = DeuVerbenApp.sharedPreferences()
                // A copy: the set that the preferences hand out must not be changed.
                val favoriteVerbs = LinkedHashSet(sp.getStringSet(Constants.FAVORITE_VERBS, LinkedHashSet())!!)
                favoriteVerbs.add(getVerbUniqueId(verbInfinitive))
                // The key is removed in its own edit before the changed copy is put.
                sp.edit().remove(Constants.FAVORITE_VERBS).apply()
                sp.edit().putStringSet(Constants.FAVORITE_VERBS, favoriteVerbs).apply()
            }
        })
        val favoriteVerbs = DeuVerbenApp.sharedPreferences().getStringSet(Constants.FAVORITE_VERBS, LinkedHashSet())
        // The membership check runs at press time; false leaves the long press unconsumed.
        return if (!favoriteVerbs!!.contains(getVerbUniqueId(verbInfinitive))) {
            snackbar.show()
            true
        } else false
    }
}
