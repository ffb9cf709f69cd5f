/*
 * Shows a verb's infinitive, translation, three tense forms and marks in a fixed-height dialog.
 * The arguments carry the entry and an optional vertical position. onCreate reads the arguments,
 * onCreateView places the window, onViewCreated binds the text and onStart fixes the window
 * height.
 */
package com.jalvarel.deuverben

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.jalvarel.deuverben.uidata.VerbDictionaryEntry

/**
 * Argument key for an optional WordDetailsDialogPosition.
 */
const val KEY_COORD = "coord"
/**
 * Argument key for the required serializable VerbDictionaryEntry.
 */
const val KEY_WORD_DATA = "word_data"

class WordDetailsDialogFragment: DialogFragment() {

    private var dialogPosition: WordDetailsDialogPosition? = null
    private lateinit var verbDictionaryEntry: VerbDictionaryEntry

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogTheme)
        dialogPosition = arguments?.getParcelable(KEY_COORD)
        // The cast is non-nullable, so missing or mismatched KEY_WORD_DATA arguments throw here.
        verbDictionaryEntry = arguments?.getSerializable(KEY_WORD_DATA) as VerbDictionaryEntry
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_dict_word_details, container, false)

        // The title feature must be requested before the dialog's content view is set, which is
        // why this happens during onCreateView.
        val window = dialog!!.window!!
        window.requestFeature(Window.FEATURE_NO_TITLE)

        // Without a position, the dialog keeps the window's default placement.
        dialogPosition?.let { windowPosition ->
            window.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.TOP)
            val wlp = window.attributes
            // With TOP gravity, y is an offset from the top. showOnTop shifts the window up by its
            // height so that its bottom edge meets the coordinate. For example, coordinate 900
            // with height 300 gives y 600, spanning 600 to 900. This relies on onStart setting the
            // same height.
            wlp.y = if (windowPosition.showOnTop) {
                windowPosition.coordinate - resources.getDimensionPixelSize(R.dimen.word_details_height)
            } else {
                windowPosition.coordinate
            }
            window.attributes = wlp
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val infinitiveView = view.findViewById<TextView>(R.id.infinitive)
        val translationView = view.findViewById<TextView>(R.id.translation)
        val prasensView = view.findViewById<TextView>(R.id.prasens_form)
        val prateritumView = view.findViewById<TextView>(R.id.prateritum_form)
        val perfectView = view.findViewById<TextView>(R.id.perfect_form)
        val regularityView = view.findViewById<TextView>(R.id.regularity_mark)
        val reflexivityView = view.findViewById<TextView>(R.id.reflexivity_mark)

        DataBindingAdapters.setText(infinitiveView, verbDictionaryEntry.infinitive)
        DataBindingAdapters.setHtmlText(translationView, verbDictionaryEntry.translation.buildTranslationWithFlags(resources))
        DataBindingAdapters.setHtmlText(prasensView, verbDictionaryEntry.forms.prasens)
        DataBindingAdapters.setHtmlText(prateritumView, verbDictionaryEntry.forms.prateritum)
        DataBindingAdapters.setHtmlText(perfectView, verbDictionaryEntry.forms.perfect)
        // The label and blue background are only set for irregular verbs; regular verbs keep the
        // layout's defaults.
        if (verbDictionaryEntry.forms.isIrregular) {
            regularityView.text = getString(R.string.mark_text_irregular)
            regularityView.background =
                resources.getDrawable(R.drawable.mark_background_blue, context!!.theme)
        }
        reflexivityView.visibility = if (verbDictionaryEntry.infinitive.isReflexive) View.VISIBLE else View.GONE
    }

    override fun onStart() {
        super.onStart()
        // Sets the window height again once the dialog is started, giving it a fixed height with a
        // width that wraps its content.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            resources.getDimensionPixelSize(R.dimen.word_details_height))
    }
}
