/*
 * RecyclerView view holder that also keeps an integer header view type alongside its view.
 */
package com.jalvarel.deuverben.stickyheader

import android.view.View

import androidx.recyclerview.widget.RecyclerView

open class StickyViewHolder(v: View, val headerViewType: Int) : RecyclerView.ViewHolder(v)
