package com.jalvarel.deuverben.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.jalvarel.deuverben.DataBindingAdapters
import com.jalvarel.deuverben.R
import com.jalvarel.deuverben.uidata.VerbDictionaryEntry

/**
 * The binding that data binding would generate from layout recycler_item_verb_entry, written by
 * hand since no data binding compiler runs in this build. Setting verbDictionaryEntry binds its
 * texts through DataBindingAdapters' "android:text" adapters.
 */
class RecyclerItemVerbEntryBinding private constructor(val root: View) {
    val infinitive: TextView = root.findViewById(R.id.verb_entry_infinitive)
    val forms: TextView = root.findViewById(R.id.verb_entry_forms)
    val translation: TextView = root.findViewById(R.id.verb_entry_translation)
    val knownButton: ImageButton = root.findViewById(R.id.verb_entry_known_button)

    var verbDictionaryEntry: VerbDictionaryEntry? = null
        set(value) {
            field = value
            if (value != null) {
                DataBindingAdapters.setText(infinitive, value.infinitive)
                DataBindingAdapters.setText(forms, value.forms)
                DataBindingAdapters.setText(translation, value.translation)
            }
        }

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            RecyclerItemVerbEntryBinding(inflater.inflate(R.layout.recycler_item_verb_entry, parent, attachToParent))
    }
}
