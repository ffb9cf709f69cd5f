/*
 * Starts the app as the launcher would and checks the seven card sets that VerbModel holds, in
 * order. It then clicks each bottom navigation tab and checks that the tab's content is shown.
 */
package com.jalvarel.deuverben

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalvarel.deuverben.model.VerbModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsWithItsSetsAndEachTabOpens() {
        val activity = startApp().get()
        assertEquals(listOf("favorites", "verbs", "verbs_2", "verbs_b1", "verbs_b2", "irregular", "verbs_ref"),
            VerbModel.getInstance().sets.map { it.name })

        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        // Each tab item maps to the view it shows. The visibility check is on that view's parent,
        // and idle() lets each tab switch finish first.
        val tabs = mapOf(R.id.navigation_dict to R.id.dictionary_recycler_view, R.id.navigation_card_sets to R.id.card_set_recycler_view,
            R.id.navigation_settings to R.id.settings_recycler_view, R.id.navigation_cards to R.id.card_stack_view)
        for ((item, content) in tabs) {
            navigation.findViewById<View>(item).performClick()
            idle()
            assertEquals(View.VISIBLE, (activity.findViewById<View>(content).parent as View).visibility)
        }
    }
}
