/*
 * Builds display strings from verb data and puts them on TextViews through data binding. Shared
 * preferences are read on every call, so changes to tenses, translation language or theme apply at
 * the next bind. The three android:text adapters at the end call buildText or buildInfinitive and
 * parse the result as HTML when the data or the built markup needs it. hasPrasensForm and
 * hasPrateritumForm gate the forms in the text, the tooltip labels and the pronounced string, so
 * all three list tenses in the same order.
 */
package com.jalvarel.deuverben

import android.os.Build
import android.text.Html
import android.widget.TextView

import androidx.databinding.BindingAdapter

import com.jalvarel.deuverben.uidata.VerbDataForms
import com.jalvarel.deuverben.uidata.VerbDataInfinitive
import com.jalvarel.deuverben.uidata.VerbDataTranslation

import java.util.Locale

object DataBindingAdapters {

    /**
     * Regular verbs (isIrregular false) report no Präteritum unless SHOW_FORMS_FOR_REGULAR is on
     * (default off); otherwise the form counts only when its string is non-empty.
     */
    @JvmStatic
    fun hasPrateritumForm(data: VerbDataForms): Boolean {
        val sp = DeuVerbenApp.sharedPreferences()
        val showFormsForRegular = sp.getBoolean(Constants.SHOW_FORMS_FOR_REGULAR, false)
        if (!data.isIrregular && !showFormsForRegular) {
            return false
        }
        return data.prateritum.isNotEmpty()
    }

    /**
     * Same rule as hasPrateritumForm, applied to the Präsens string.
     */
    @JvmStatic
    fun hasPrasensForm(data: VerbDataForms): Boolean {
        val sp = DeuVerbenApp.sharedPreferences()
        val showFormsForRegular = sp.getBoolean(Constants.SHOW_FORMS_FOR_REGULAR, false)
        if (!data.isIrregular && !showFormsForRegular) {
            return false
        }
        return data.prasens.isNotEmpty()
    }

    @JvmStatic
    fun buildText(data: VerbDataForms): String {
        val prefs = DeuVerbenApp.sharedPreferences()
        var perfect = ""
        // The short form ignores the SHOW_* tense preferences and always ends with the perfect;
        // only the two form checks decide whether Präsens and Präteritum come before it.
        if (data.shortForm) {
            // The short form drops the leading "hat" (and a following "sich") from the perfect.
            val parts = data.perfect.split(" ")
            if (parts.size > 1 && parts[0] == "hat") {
                // For "hat gemacht", start is 1 and perfect becomes "gemacht"; a perfect of three
                // or more words whose second word equals SICH starts at index 2, dropping both
                // words.
                val start = if (parts.size > 2 && parts[1] == SICH) 2 else 1
                for (i in start until parts.size) {
                    perfect += parts[i]
                    if (i != parts.size - 1) {
                        perfect += " "
                    }
                }
            } else {
                // A perfect that is one word or does not begin with "hat" is kept whole.
                perfect = data.perfect
            }
            val result = mutableListOf<String>()
            if (hasPrasensForm(data)) {
                result.add(data.prasens)
            }
            if (hasPrateritumForm(data)) {
                result.add(data.prateritum)
            }
            result.add(perfect)
            return result.joinToString(" • ")
        } else {
            val result = mutableListOf<String>()
            // Long form: each tense needs its preference (default true), and Präsens and
            // Präteritum also need their form check; the perfect needs only its preference.
            if (prefs.getBoolean(Constants.SHOW_PRASENS, true) && hasPrasensForm(data)) {
                result.add(data.prasens)
            }
            if (prefs.getBoolean(Constants.SHOW_PRATERITUM, true) && hasPrateritumForm(data)) {
                result.add(data.prateritum)
            }
            if (prefs.getBoolean(Constants.SHOW_PERFECT, true)) {
                result.add(data.perfect)
            }
            if (result.isEmpty()) {
                return ""
            } else {
                return result.joinToString(" • ")
            }
        }
    }

    @JvmStatic
    fun buildInfinitive(data: VerbDataInfinitive): String {
        // The theme decides the colour of the "sich" markup only.
        val isDarkTheme = DeuVerbenApp.themeId() == R.style.AppTheme_Dark

        // Only reflexive verbs or verbs with control text get HTML markup; otherwise the
        // infinitive is returned as it is, so setText below must parse the first case as HTML.
        return if (data.isReflexive || data.control.isNotEmpty()) {
            val result = StringBuilder()

            if (data.isReflexive) {
                val color = if (isDarkTheme) "#9399A7" else "#171B1E"
                result.append("<font color='$color'>")
                result.append("<i>")
                result.append(SICH)
                // The case of the reflexive pronoun is shown as a small superscript inside the
                // italic, coloured span.
                if (data.reflexiveCasus.isNotEmpty()) {
                    result.append(
                        "<sup><small>" +
                                data.reflexiveCasus +
                                "</small></sup>"
                    )
                }
                result.append("</i></font> ")
            }

            result.append(data.infinitive)

            // Control text is appended in italics directly after the infinitive, with no space
            // added here.
            if (data.control.isNotEmpty()) {
                result.append("<i>")
                result.append(data.control)
                result.append("</i>")
            }

            result.toString()
        } else {
            data.infinitive
        }
    }

    /**
     * Labels use the same conditions and order as the long form of buildText, so each label lines
     * up with the form it names.
     */
    @JvmStatic
    fun formatFormsTooltipText(data: VerbDataForms): String {
        val prefs = DeuVerbenApp.sharedPreferences()
        val result = mutableListOf<String>()
        if (prefs.getBoolean(Constants.SHOW_PRASENS, true) && hasPrasensForm(data)) {
            result.add("Präsens")
        }
        if (prefs.getBoolean(Constants.SHOW_PRATERITUM, true) && hasPrateritumForm(data)) {
            result.add("Präteritum")
        }
        if (prefs.getBoolean(Constants.SHOW_PERFECT, true)) {
            result.add("Perfekt")
        }
        if (result.isEmpty()) {
            return ""
        } else {
            return result.joinToString(" • ")
        }
    }

    @JvmStatic
    fun formatFormsPronounce(infinitive: String, data: VerbDataForms): String {
        val prefs = DeuVerbenApp.sharedPreferences()
        // The infinitive is always the first entry, ahead of whichever tenses pass the same checks
        // as the long form.
        val result = mutableListOf<String>(infinitive)
        if (prefs.getBoolean(Constants.SHOW_PRASENS, true) && hasPrasensForm(data)) {
            result.add(data.prasens)
        }
        if (prefs.getBoolean(Constants.SHOW_PRATERITUM, true) && hasPrateritumForm(data)) {
            result.add(data.prateritum)
        }
        if (prefs.getBoolean(Constants.SHOW_PERFECT, true)) {
            result.add(data.perfect)
        }
        if (result.isEmpty()) {
            return ""
        } else {
            // Entries are joined with ", • ," rather than the " • " used for display.
            return result.joinToString(", • ,")
        }
    }

    @JvmStatic
    fun buildText(data: VerbDataTranslation): String {
        val prefs = DeuVerbenApp.sharedPreferences()
        // A stored "ru" or "en" wins; any other value, including the default "auto", falls back to
        // the device locale, where "ru" gives Russian and everything else gives English.
        val language = prefs.getString(Constants.TRANSLATION_LANGUAGE, "auto")
        when {
            language == "ru" -> return data.russian
            language == "en" -> return data.english
            else -> {
                val currentLanguage = Locale.getDefault().language
                val translation =
                    if (currentLanguage == "ru" || currentLanguage.contains("ru-"))
                        data.russian
                    else
                        data.english
                return translation
            }
        }
    }

    /**
     * Uses the compact flag on API 24 and later and the deprecated one-argument overload below
     * that.
     */
    @JvmStatic
    fun setHtmlText(textView: TextView, data: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.text = Html.fromHtml(data, Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            textView.text = Html.fromHtml(data)
        }
    }

    @BindingAdapter("android:text")
    @JvmStatic
    fun setText(textView: TextView, data: VerbDataInfinitive) {
        // Reflexive or control data must be parsed even when isHtml is false, because
        // buildInfinitive adds tags in those cases.
        if (data.isHtml || data.isReflexive || data.control.isNotEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textView.text = Html.fromHtml(buildInfinitive(data), Html.FROM_HTML_MODE_COMPACT)
            } else {
                @Suppress("DEPRECATION")
                textView.text = Html.fromHtml(buildInfinitive(data))
            }
        } else {
            textView.text = buildInfinitive(data)
        }
    }

    @BindingAdapter("android:text")
    @JvmStatic
    fun setText(textView: TextView, data: VerbDataForms) {
        // buildText adds no markup itself, so here only the isHtml flag decides whether the text
        // is parsed.
        val clearText = buildText(data)
        if (data.isHtml) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textView.text = Html.fromHtml(clearText, Html.FROM_HTML_MODE_COMPACT)
            } else {
                @Suppress("DEPRECATION")
                textView.text = Html.fromHtml(clearText)
            }
        } else {
            textView.text = clearText
        }
    }

    @BindingAdapter("android:text")
    @JvmStatic
    fun setText(textView: TextView, data: VerbDataTranslation) {
        // The chosen translation is parsed as HTML only when the data marks it as HTML.
        val text = buildText(data)
        if (data.isHtml) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textView.text = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT)
            } else {
                @Suppress("DEPRECATION")
                textView.text = Html.fromHtml(text)
            }
        } else {
            textView.text = text
        }
    }
}
