/*
 * Handles a press and hold on a row in the favorites list. It shows a Snackbar naming the verb,
 * whose Remove action is a RemoveFavoriteActionListener given this listener and the plain
 * infinitive.
 */
package com.jalvarel.deuverben

import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.jalvarel.deuverben.databinding.RecyclerItemVerbEntryBinding

internal class RemoveFavoriteLongClickListener(private val adapter: DictionaryFragment.VerbAdapter,
                                              val fragment: DictionaryFragment,
                                              private val binding: RecyclerItemVerbEntryBinding) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        val description = binding.verbDictionaryEntry ?: return false
        val verbInfinitive = adapter.getVerbInfinitive(description)
        val snackbar = Snackbar.make(fragment.view!!,
                fragment.getString(R.string.toast_remove_fav, verbInfinitive.infinitive), Snackbar.LENGTH_LONG)
        snackbar.setActionTextColor(ContextCompat.getColor(fragment.context!!, R.color.darkDialogText))
        snackbar.setAction(R.string.remove, RemoveFavoriteActionListener(this, verbInfinitive))
        snackbar.show()
        // Unlike the add case there is no membership check, so the long press is consumed whenever
        // the row has an entry.
        return true
    }
}
