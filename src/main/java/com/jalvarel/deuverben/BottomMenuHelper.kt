/*
 * Shows and removes a text badge on one item of a BottomNavigationView. showBadge first calls
 * removeBadge, so a repeated call replaces the badge instead of stacking a second one. It then
 * inflates the new_badge layout, sets its text and appends it to the item view.
 */
package com.jalvarel.deuverben

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.annotation.IdRes
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView

class BottomMenuHelper {
    companion object {
        fun showBadge(context: Context, bottomNavigationView: BottomNavigationView, itemId: Int, value: String) {
            removeBadge(bottomNavigationView, itemId)
            val itemView = bottomNavigationView.findViewById<BottomNavigationItemView>(itemId)
            // The badge is inflated with the navigation view as parent for layout params but is
            // not attached to it. It is then added to the item view as its last child, the
            // position removeBadge checks.
            val badge = LayoutInflater.from(context).inflate(R.layout.new_badge, bottomNavigationView, false)
            val textView = badge.findViewById<TextView>(R.id.badge_text_view)
            textView.text = value
            itemView.addView(badge)
        }

        // The badge, when present, is the item view's third child.
        fun removeBadge(bottomNavigationView: BottomNavigationView, @IdRes itemId: Int) {
            val itemView = bottomNavigationView.findViewById<BottomNavigationItemView>(itemId)
            if (itemView.childCount == 3) {
                itemView.removeViewAt(2)
            }
        }
    }
}
