/*
 * Shows the verb card sets as a scrolling list in which each set can be opened, hidden or shown,
 * and marked with a one-time "new" badge. The list is built once in onCreateView from the sets in
 * VerbModel.instance, and each row reads shared preferences when it is bound. Row positions come
 * from fixed offsets: position 0 is the first set, position 1 is a known-verbs row, and two header
 * rows sit at DEFAULT_SETS_INDEX and PARTNER_SETS_INDEX. Clicks on a row write preferences, update
 * the model, or start VerbsetActivity for a result.
 */
package com.jalvarel.deuverben

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.content.res.ColorStateList

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.analytics.FirebaseAnalytics
import com.jalvarel.deuverben.model.VerbModel
import com.jalvarel.deuverben.uidata.CardSetEntry
import com.jalvarel.deuverben.uidata.EntryType

/**
 * The fragment owns the RecyclerView and its adapter; onCreateView must run before
 * hideBadgeIfNecessary, because recyclerView is lateinit.
 */
class CardSetsFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    /**
     * Null until onCreateView creates it; hideBadgeIfNecessary then reattaches this same instance.
     */
    private var adapter: CardSetAdapter? = null

    companion object {
        /**
         * The view types are the enum ordinals, so getItemViewType and onCreateViewHolder agree on
         * them without any other mapping.
         */
        val HEADER_TYPE = EntryType.HEADER.ordinal
        val VERB_SET_TYPE = EntryType.VERB.ordinal
        /**
         * These are list positions of the two header rows, not indexes into cardSets, and the
         * index arithmetic in onBindViewHolder depends on them.
         */
        var DEFAULT_SETS_INDEX = 2
            private set
        var PARTNER_SETS_INDEX = 8
            private set

        fun newInstance(): CardSetsFragment {
            return CardSetsFragment()
        }
    }

    /**
     * Any set name not listed here throws, so a new set in VerbModel without a matching case makes
     * onCreateView fail.
     */
    private fun getResourceBySetName(name: String): Int {
        return when (name) {
            Constants.FAVORITES -> R.string.favorites
            "verbs" -> R.string.verbs_title
            "verbs_2" -> R.string.verbs_2_title
            "verbs_b1" -> R.string.verbs_b1_title
            "irregular" -> R.string.irregular_title
            "verbs_b2" -> R.string.verbs_b2_title
            "verbs_ref" -> R.string.verbs_ref_title
            else -> throw RuntimeException("Unknown resource")
        }
    }

    /**
     * Reattaching and notifying makes every row bind again, and each bind reads the SHOW_NEW_SET
     * flag that the previous bind already stored as true, so the badges drop out.
     */
    fun hideBadgeIfNecessary() {
        recyclerView.adapter = adapter
        adapter?.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.view_card_sets, container, false)
        recyclerView = rootView.findViewById(R.id.card_set_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // The entries are added in the same order as VerbModel.instance.sets, and the click
        // handler later writes back to sets[index] assuming both lists line up.
        val cardSets: ArrayList<CardSetEntry> = ArrayList()
        for (set in VerbModel.instance.sets) {
            val resource = getResourceBySetName(set.name)
            cardSets.add(CardSetEntry(set.name, resource, set.isVisible))
        }
        adapter = CardSetAdapter()
        adapter!!.cardSets = cardSets
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        adapter!!.notifyDataSetChanged()
        return rootView
    }

    /**
     * The adapter maps list positions onto cardSets entries and builds each row's state from
     * shared preferences and VerbModel on every bind.
     */
    inner class CardSetAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var cardSets: ArrayList<CardSetEntry> = ArrayList()

        /**
         * Both header positions get the header layout, and every other view type gets the card set
         * row layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                HEADER_TYPE -> {
                    val view = layoutInflater.inflate(R.layout.recycler_item_header_set_entry, parent, false)
                    HeaderViewHolder(view)
                }
                else -> {
                    val itemView = LayoutInflater
                            .from(parent.context)
                            .inflate(R.layout.recycler_item_card_set, parent, false)
                    ViewHolder(itemView)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Header text is chosen by position; a header holder at any other position keeps
            // whatever text it already had.
            if (holder is HeaderViewHolder) {
                if (position == DEFAULT_SETS_INDEX) {
                    holder.textView.text = getString(R.string.default_verb_sets)
                } else if (position == PARTNER_SETS_INDEX) {
                    holder.textView.text = getString(R.string.partner_verb_sets)
                }
            } else if (holder is ViewHolder) {
                val verbModel = VerbModel.instance
                // Known verbs are loaded from preferences on every bind and summed over all map
                // entries for the known-verbs row's percentage.
                val knownVerbs = verbModel.getKnownVerbs(DeuVerbenApp.sharedPreferences().getStringSet(Constants.KNOWN_VERBS, setOf())!!)
                var knownVerbsCount = 0
                for (entry in knownVerbs) {
                    knownVerbsCount += entry.value.size
                }

                // Position 1 is the known-verbs row, which stands for no entry in cardSets.
                if (position == 1) {
                    holder.textName.text = getString(R.string.known_verbs_title)
                    holder.buttonVisibility.setImageResource(R.drawable.ic_know_it)
                    val colorId = context!!.getAttributeResource(R.attr.iconActiveColor)
                    holder.buttonVisibility.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context!!, colorId))

                    // Holders are recycled, so the partner button must be hidden here in case this
                    // holder last showed the row that had it.
                    holder.buttonPartner.visibility = View.GONE

                    // Confirming the dialog replaces the stored known verbs with an empty set and
                    // flags the model to reload its visible verbs.
                    holder.buttonVisibility.setOnClickListener {
                        if (context != null) {
                            val builder = AlertDialog.Builder(context!!)
                            builder.setTitle(getString(R.string.warning))
                            builder.setMessage(getString(R.string.show_all_hidden_warning))
                            builder.setPositiveButton(android.R.string.yes) { _, _ ->
                                val sharedPrefs = DeuVerbenApp.sharedPreferences()
                                sharedPrefs.edit().remove(Constants.KNOWN_VERBS).apply()
                                sharedPrefs.edit().putStringSet(Constants.KNOWN_VERBS, mutableSetOf<String>()).apply()
                                VerbModel.instance.needReloadVisibleVerbs = true
                            }
                            builder.setNegativeButton(android.R.string.no) { _, _ -> }
                            builder.show()
                        }
                    }
                    holder.itemView.setOnClickListener {
                        val intent = Intent(context, VerbsetActivity::class.java)
                        intent.putExtra(Constants.CARD_SET_INTENT_NAME_EXTRA, Constants.KNOWN_VERBS)
                        intent.putExtra(Constants.CARD_SET_INTENT_RES_EXTRA, getString(R.string.known_verbs_title))
                        startActivityForResult(intent, Constants.CARD_SET_ACTIVITY_RESULT)
                        activity!!.overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_exit)
                    }

                    // Both guards come before the division. A total of zero would divide by zero,
                    // and a known count above the total would exceed 100 percent. For 37 known of
                    // 150 verbs, 3700 / 150 gives 24 in integer division.
                    if (VerbModel.instance.verbsCount == 0 || knownVerbsCount > VerbModel.instance.verbsCount) {
                        holder.cardSetStats.visibility = View.GONE
                    } else {
                        val percent = knownVerbsCount * 100 / VerbModel.instance.verbsCount
                        holder.cardSetStats.visibility = View.VISIBLE
                        holder.cardSetStats.text = getString(R.string.card_set_progress, percent)
                    }
                } else {
                    // Map the list position to a card set index, skipping the known-verbs row and the headers
                    val index = if (position == 0) 0 else position - DEFAULT_SETS_INDEX - if (position > PARTNER_SETS_INDEX) 1 else 0
                    // With DEFAULT_SETS_INDEX 2 and PARTNER_SETS_INDEX 8, position 3 maps to 1,
                    // position 7 maps to 5, and position 9 maps to 9 - 2 - 1 = 6. getItemCount
                    // adds 3 to cardSets.size for the two headers and the known-verbs row.
                    val cardSetEntry = cardSets[index]
                    val isShown = DeuVerbenApp.sharedPreferences().getBoolean(Constants.SHOW_NEW_SET + cardSetEntry.name, false)
                    val setName = getString(cardSetEntry.nameResource)
                    holder.textName.text = setName
                    // The badge shows only on the first bind. The flag is stored right after, so
                    // later binds show the plain name.
                    if (!isShown) {
                        // The ImageSpan replaces the last of the two trailing spaces, so the badge
                        // image sits on a new line below the set name.
                        val nameWithBadge = "$setName\n  "
                        val builder = SpannableString(nameWithBadge)
                        val imageDrawable = context!!.getDrawable(R.drawable.ic_new_badge)!!
                        imageDrawable.setBounds(0, 0, imageDrawable.intrinsicWidth, imageDrawable.intrinsicHeight)
                        builder.setSpan(ImageSpan(imageDrawable, ImageSpan.ALIGN_BOTTOM), nameWithBadge.length - 1, nameWithBadge.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                        holder.textName.text = builder

                        DeuVerbenApp.sharedPreferences().edit().putBoolean(Constants.SHOW_NEW_SET + cardSetEntry.name, true).apply()
                    }

                    // Favorites uses its own on and off icons while the other sets use the eye
                    // icons. The tint follows the theme's active or inactive attribute in both
                    // cases.
                    val color: Int
                    if (cardSetEntry.isVisible) {
                        if (cardSetEntry.name == Constants.FAVORITES) {
                            holder.buttonVisibility.setImageResource(R.drawable.ic_favorite_on)
                        } else {
                            holder.buttonVisibility.setImageResource(R.drawable.ic_vis_on)
                        }
                        color = ContextCompat.getColor(context!!, context!!.getAttributeResource(R.attr.iconActiveColor))
                    } else {
                        if (cardSetEntry.name == Constants.FAVORITES) {
                            holder.buttonVisibility.setImageResource(R.drawable.ic_favorite_off)
                        } else {
                            holder.buttonVisibility.setImageResource(R.drawable.ic_vis_off)
                        }
                        color = ContextCompat.getColor(context!!, context!!.getAttributeResource(R.attr.iconInactiveColor))
                    }
                    holder.buttonVisibility.imageTintList = ColorStateList.valueOf(color)

                    // The entry at index 0 never shows progress. Other sets show it only when the
                    // model reports a nonzero total and a known count no greater than it, where
                    // first is the known count and second is the total.
                    if (index == 0) {
                        holder.cardSetStats.visibility = View.GONE
                    } else {
                        val knownCounter = VerbModel.instance.countKnownVerbsInSet(cardSets[index].name, knownVerbs)
                        if (knownCounter.second == 0 || knownCounter.first > knownCounter.second) {
                            holder.cardSetStats.visibility = View.GONE
                        } else {
                            holder.cardSetStats.visibility = View.VISIBLE
                            val percent = knownCounter.first * 100 / knownCounter.second
                            holder.cardSetStats.text = getString(R.string.card_set_progress, percent)
                        }
                    }

                    // Toggling flips the entry and adds its name to or removes it from a copy of
                    // VISIBLE_SETS. The set returned by getStringSet must not be changed in place,
                    // so a copy is needed.
                    holder.buttonVisibility.setOnClickListener {
                        cardSets[index].isVisible = !cardSets[index].isVisible
                        val sharedPrefs = DeuVerbenApp.sharedPreferences()
                        val visSet = sharedPrefs.getStringSet(Constants.VISIBLE_SETS, mutableSetOf())!!.toMutableSet()
                        if (visSet.contains(cardSets[index].name) && cardSets[index].isVisible == false) {
                            visSet.remove(cardSets[index].name)
                        }
                        if (visSet.contains(cardSets[index].name) == false && cardSets[index].isVisible) {
                            visSet.add(cardSets[index].name)
                        }
                        sharedPrefs.edit().remove(Constants.VISIBLE_SETS).apply()
                        sharedPrefs.edit().putStringSet(Constants.VISIBLE_SETS, visSet).apply()
                        // The visibility event is logged only when the user has turned analytics
                        // on, with the set name suffixed by _on or _off.
                        if (DeuVerbenApp.sharedPreferences().getBoolean(Constants.ENABLE_ANALYTICS, false)) {
                            val bundle = Bundle()
                            val onOffValue = if (cardSets[index].isVisible) "_on" else "_off"
                            bundle.putString("set", cardSets[index].name + onOffValue)
                            FirebaseAnalytics.getInstance(context!!).logEvent("card_set_visibility", bundle)
                        }
                        // The model's set at the same index gets the new flag and recomputes its
                        // visible verbs, and then only this row is rebound.
                        VerbModel.instance.sets[index].isVisible = cardSets[index].isVisible
                        VerbModel.instance.updateVisibleVerbs()
                        notifyItemChanged(position)
                    }

                    holder.itemView.setOnClickListener {
                        // For favorites, the model reloads the favorite verbs from preferences
                        // before the activity opens, so the screen shows the current list.
                        if (cardSets[index].name == Constants.FAVORITES) {
                            val verbs = DeuVerbenApp.sharedPreferences().getStringSet(Constants.FAVORITE_VERBS, setOf())!!
                            VerbModel.instance.updateFavorites(verbs)
                            VerbModel.instance.updateVisibleVerbs()
                        }

                        val intent = Intent(context, VerbsetActivity::class.java)
                        intent.putExtra(Constants.CARD_SET_INTENT_NAME_EXTRA, cardSets[index].name)
                        intent.putExtra(Constants.CARD_SET_INTENT_RES_EXTRA, getString(cardSets[index].nameResource))
                        startActivityForResult(intent, Constants.CARD_SET_ACTIVITY_RESULT)
                        activity!!.overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_exit)
                    }

                    // Only the set named verbs_ref has the partner button. Every other row hides
                    // it because holders are reused.
                    if (cardSetEntry.name == "verbs_ref") {
                        holder.buttonPartner.visibility = View.VISIBLE
                        holder.buttonPartner.setImageResource(R.drawable.ic_lussine)
                        holder.buttonPartner.setOnClickListener {
                            if (DeuVerbenApp.sharedPreferences().getBoolean(Constants.ENABLE_ANALYTICS, false)) {
                                FirebaseAnalytics.getInstance(context!!).logEvent("partner_click", null)
                            }

                            val uri = Uri.parse("https://instagram.com/example_partner")
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            // The intent is limited to this package when it is installed.
                            // Otherwise ACTION_VIEW lets any app that handles the link open it.
                            val packageName = "com.instagram.android"
                            val apps = context!!.packageManager.getInstalledApplications(0)
                            for (app in apps) {
                                if (app.packageName == packageName) {
                                    intent.setPackage(packageName)
                                    break
                                }
                            }
                            context!!.startActivity(intent)
                        }
                    } else {
                        holder.buttonPartner.visibility = View.GONE
                    }
                }
            }
        }

        /**
         * The count is every set plus the known-verbs row and the two header rows.
         */
        override fun getItemCount(): Int {
            return cardSets.size + 3
        }

        /**
         * Only the two fixed header positions are headers, and every other position is a card set
         * row, including position 1.
         */
        override fun getItemViewType(position: Int): Int {
            if (position == DEFAULT_SETS_INDEX || position == PARTNER_SETS_INDEX) {
                return HEADER_TYPE
            }
            return VERB_SET_TYPE
        }

        /**
         * Holds the views of one card set row, whose visibility and listeners are reset on every
         * bind.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val textName: AppCompatTextView = view.findViewById(R.id.card_set_name)
            var buttonVisibility: ImageButton = view.findViewById(R.id.card_set_visible_button)
            var buttonPartner: ImageButton = view.findViewById(R.id.card_set_partner_button)
            val cardSetStats: AppCompatTextView = view.findViewById(R.id.card_set_stats)
        }

        /**
         * Holds the title of a header row.
         */
        inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: TextView = itemView.findViewById(R.id.header_title)
        }
    }
}
