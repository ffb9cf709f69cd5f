package com.jalvarel.deuverben

import android.view.View
import com.jalvarel.deuverben.model.VerbModel
import com.jalvarel.deuverben.uidata.VerbDataInfinitive
import java.util.LinkedHashSet

/**
 * The snackbar action of RemoveFavoriteLongClickListener: takes the verb out of the stored
 * favorites and the model's favorites set, and reloads the list that shows them.
 */
internal class RemoveFavoriteActionListener(private val listener: RemoveFavoriteLongClickListener,
                                           private val verbInfinitive: VerbDataInfinitive) : View.OnClickListener {
    override fun onClick(view: View) {
        val sp = DeuVerbenApp.sharedPreferences()
        val favoriteVerbs = LinkedHashSet(sp.getStringSet(Constants.FAVORITE_VERBS, LinkedHashSet())!!)
        favoriteVerbs.remove(getVerbUniqueId(verbInfinitive))
        sp.edit().remove(Constants.FAVORITE_VERBS).apply()
        sp.edit().putStringSet(Constants.FAVORITE_VERBS, favoriteVerbs).apply()

        VerbModel.getInstance().updateFavorites(favoriteVerbs)
        VerbModel.getInstance().updateVisibleVerbs()
        listener.fragment.reloadDictionary()
    }
}
