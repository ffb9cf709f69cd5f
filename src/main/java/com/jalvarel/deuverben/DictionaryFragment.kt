/*
 * Shows a searchable list of verbs grouped under first-letter header rows, drawn from the whole
 * model, the known verbs or one named set. Each edit in the search box stores the text in query
 * and calls reloadDictionary, which rebuilds every row, marks matches in bold and hands the list
 * to the fragment's one VerbAdapter. The adapter reads verbSetName and showStatus at bind time, so
 * both should be set before the view is created; showStatus also seeds the status toggle.
 */
package com.jalvarel.deuverben

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.ToggleButton

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalvarel.deuverben.databinding.RecyclerItemVerbEntryBinding
import com.jalvarel.deuverben.model.SearchProcessor
import com.jalvarel.deuverben.model.Verb
import com.jalvarel.deuverben.model.VerbModel
import com.jalvarel.deuverben.stickyheader.StickyViewHolder
import com.jalvarel.deuverben.uidata.EntryType
import com.jalvarel.deuverben.uidata.VerbDataForms
import com.jalvarel.deuverben.uidata.VerbDataInfinitive
import com.jalvarel.deuverben.uidata.VerbDataTranslation
import com.jalvarel.deuverben.uidata.VerbDictionaryEntry

/**
 * The tag of the word details dialog; VerbTouchListener looks the dialog up by it.
 */
const val TAG_WORD_DETAILS = "dialog_word_details"

class DictionaryFragment : Fragment() {

    companion object {
        /**
         * The EntryType ordinals double as the adapter's view types: headers get a sticky holder,
         * verbs a bound verb row.
         */
        val HEADER_TYPE = EntryType.HEADER.ordinal
        val VERB_TYPE = EntryType.VERB.ordinal

        fun newInstance(): DictionaryFragment = DictionaryFragment()
    }

    /**
     * null lists every verb of the model, "KnownVerbs" the known ones, any other name that set.
     */
    var verbSetName: String? = null
    /**
     * While on, each row shows its verb's known status and press and hold passes through.
     */
    var showStatus = false
    /**
     * The search text as typed, written by the text watcher; empty means no filter, so every verb
     * of the chosen set is listed.
     */
    private var query = ""
    private val adapter = VerbAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.view_dictionary, container, false)

        val recyclerView = view.findViewById<RecyclerView>(R.id.dictionary_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        view.findViewById<EditText>(R.id.dictionary_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                query = s.toString()
                reloadDictionary()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }
        })

        val statusButton = view.findViewById<ToggleButton>(R.id.dictionary_status_button)
        statusButton.isChecked = showStatus
        // Flipping the toggle only rebinds the rows, which read showStatus again; the entries
        // themselves stay as they are.
        statusButton.setOnCheckedChangeListener { _, isChecked ->
            showStatus = isChecked
            adapter.notifyDataSetChanged()
        }

        reloadDictionary()
        return view
    }

    fun reloadDictionary() {
        val verbModel = VerbModel.getInstance()
        // A name that matches no set of the model yields an empty map, so the list comes out
        // empty.
        val verbs: Map<String, List<Verb>> = when (verbSetName) {
            null -> verbModel.verbs
            // getKnownVerbs is handed the saved known-verb ids, read again on each reload; a
            // missing key gives an empty set.
            Constants.KNOWN_VERBS -> verbModel.getKnownVerbs(DeuVerbenApp.sharedPreferences().getStringSet(Constants.KNOWN_VERBS, setOf())!!)
            else -> verbModel.sets.find { it.name == verbSetName }?.verbs ?: mapOf()
        }

        // A header row for each first letter that has a verb left after the search.
        val filter = SearchProcessor.filter(query)
        val entries = ArrayList<VerbDictionaryEntry>()
        // Letters and the verbs under each are sorted in plain string order, so with keys "b" and
        // "a" the rows come out as header a, its verbs, then header b, its verbs.
        for (letter in verbs.keys.sorted()) {
            val rows = verbs.getValue(letter).sortedBy { it.infinitive }
                .mapNotNull { buildEntry(it, filter) }
            if (rows.isNotEmpty()) {
                // The header's rawInfinitive holds the letter, which onBindViewHolder writes into
                // the header title.
                entries.add(VerbDictionaryEntry(true, VerbDataInfinitive(letter), rawInfinitive = letter))
                entries.addAll(rows)
            }
        }
        adapter.entries = entries
        adapter.notifyDataSetChanged()
    }

    /**
     * The row for a verb, with the search match marked in its infinitive and translations; null
     * when a search is typed and none of them matches.
     */
    private fun buildEntry(verb: Verb, filter: String): VerbDictionaryEntry? {
        val infinitive = markMatch(verb.infinitive, filter)
        val russian = markMatch(verb.russianTranslation, filter)
        val english = markMatch(verb.englishTranslation, filter)
        // With no search typed, markMatch returns null for every text, so the verb is kept and
        // shown unmarked.
        if (filter.isNotEmpty() && infinitive == null && russian == null && english == null) {
            return null
        }
        // Each part falls back to its unmarked text when it had no match, and the translation flag
        // is set when either language matched. rawInfinitive keeps the plain infinitive that
        // getVerbInfinitive later uses for the verb id.
        return VerbDictionaryEntry(false,
            VerbDataInfinitive(infinitive ?: verb.infinitive, infinitive != null, verb.isReflexive, verb.reflexiveCasus, verb.control),
            VerbDataForms(verb.perfectForm, verb.prateritumForm, verb.prasensForm, verb.isIrregular, true),
            VerbDataTranslation(russian ?: verb.russianTranslation, english ?: verb.englishTranslation, russian != null || english != null),
            verb.infinitive)
    }

    /**
     * SearchProcessor.filter keeps each letter in its place, so the match found in the folded text
     * is marked in bold at the same place in the original one.
     */
    private fun markMatch(text: String, filter: String): String? {
        // Only the first occurrence is marked. If the folded text is "laufen" and the folded query
        // is "auf", start is 1 and end is 4, giving "l<b>auf</b>en"; no occurrence, or an empty
        // filter, returns null.
        val start = if (filter.isEmpty()) -1 else SearchProcessor.filter(text).indexOf(filter)
        if (start < 0) {
            return null
        }
        val end = start + filter.length
        return "${text.substring(0, start)}<b>${text.substring(start, end)}</b>${text.substring(end)}"
    }

    /**
     * An inner class, so each bind reads the fragment's current showStatus, verbSetName, context
     * and fragment manager.
     */
    inner class VerbAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Replaced whole by reloadDictionary, which then notifies the adapter; headers and verb
         * rows are mixed in display order.
         */
        var entries: List<VerbDictionaryEntry> = listOf()

        override fun getItemCount(): Int = entries.size

        override fun getItemViewType(position: Int): Int =
            if (entries[position].isHeader) HEADER_TYPE else VERB_TYPE

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == HEADER_TYPE) {
                StickyViewHolder(inflater.inflate(R.layout.recycler_item_header_set_entry, parent, false), HEADER_TYPE)
            } else {
                VerbViewHolder(RecyclerItemVerbEntryBinding.inflate(inflater, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val entry = entries[position]
            // Any holder that is not a verb row is treated as a header and gets only its title
            // text.
            if (holder !is VerbViewHolder) {
                holder.itemView.findViewById<TextView>(R.id.header_title).text = entry.rawInfinitive
                return
            }

            val binding = holder.binding
            binding.verbDictionaryEntry = entry
            // Recycled holders get fresh listeners on every bind, each tied to this row's binding
            // and id. The known set is read from preferences each time, so the icon matches the
            // stored state.
            val verbId = getVerbUniqueId(getVerbInfinitive(entry))
            binding.knownButton.visibility = if (showStatus) View.VISIBLE else View.GONE
            updateKnownButtonImage(binding.knownButton, DeuVerbenApp.sharedPreferences().getStringSet(Constants.KNOWN_VERBS, setOf())!!, verbId)
            binding.knownButton.setOnClickListener(KnownVerbClickListener(this, verbId, binding.knownButton))
            binding.root.setOnTouchListener(VerbTouchListener(this, this@DictionaryFragment, binding))
            // Inside the favorites set a long press removes the verb; anywhere else it adds it.
            binding.root.setOnLongClickListener(
                if (verbSetName == Constants.FAVORITES) RemoveFavoriteLongClickListener(this, this@DictionaryFragment, binding)
                else AddFavoriteLongClickListener(this, this@DictionaryFragment, binding))
        }

        /**
         * The plain infinitive of a row, without search marks, as the verb ids need it.
         */
        fun getVerbInfinitive(entry: VerbDictionaryEntry) = VerbDataInfinitive(entry.rawInfinitive, false,
            entry.infinitive.isReflexive, entry.infinitive.reflexiveCasus, entry.infinitive.control)

        fun updateKnownButtonImage(button: ImageButton, knownVerbs: Set<String>, verbId: String) {
            val colorAttr = if (knownVerbs.contains(verbId)) R.attr.iconActiveColor else R.attr.iconInactiveColor
            // The tint is resolved through a theme attribute, so it follows the current theme; the
            // fragment must be attached, or context!! throws.
            button.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context!!, context!!.getAttributeResource(colorAttr)))
        }

        /**
         * Opens the details above the row when there is room for them there, else below it.
         */
        fun showWordDetails(binding: RecyclerItemVerbEntryBinding) {
            val entry = binding.verbDictionaryEntry ?: return
            val location = IntArray(2)
            binding.root.getLocationInWindow(location)
            // location[1] is the row's top in window pixels. With the top at 500 and a details
            // height of 300, the dialog goes above, anchored at 500. With the top at 100 and a row
            // height of 80, it goes below, anchored at 180.
            val showOnTop = location[1] >= resources.getDimensionPixelSize(R.dimen.word_details_height)
            val coordinate = if (showOnTop) location[1] else location[1] + binding.root.height

            val dialog = WordDetailsDialogFragment()
            dialog.arguments = Bundle().apply {
                putParcelable(KEY_COORD, WordDetailsDialogPosition(coordinate, showOnTop))
                putSerializable(KEY_WORD_DATA, entry)
            }
            // Shown through the fragment's own manager, the same one VerbTouchListener searches
            // when the finger lifts.
            dialog.show(fragmentManager!!, TAG_WORD_DETAILS)
        }

        /**
         * Keeps the data binding so that binding and the listeners can reach the row's views and
         * entry.
         */
        inner class VerbViewHolder(val binding: RecyclerItemVerbEntryBinding) : RecyclerView.ViewHolder(binding.root)
    }
}
