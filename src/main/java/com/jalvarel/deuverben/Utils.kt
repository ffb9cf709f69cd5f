/*
 * Shared helpers for verb identity strings, translation text, dp conversion and theme attribute
 * lookup. Translation text depends on the stored language preference, falling back to the device
 * locale.
 */
package com.jalvarel.deuverben

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

import com.jalvarel.deuverben.model.Verb
import com.jalvarel.deuverben.uidata.VerbDataInfinitive
import com.jalvarel.deuverben.uidata.VerbDataTranslation

import java.util.Locale

const val SICH = "sich"

/**
 * Joins the infinitive, " sich" when reflexive, then reflexiveCasus and control, with no
 * separator. For example, a reflexive "waschen" gives "waschen sich" followed by the other two
 * values.
 */
fun getVerbUniqueId(verb: Verb) =
    "${verb.infinitive}${if (verb.isReflexive) " $SICH" else ""}${verb.reflexiveCasus}${verb.control}"

/**
 * Refuses entries whose infinitive is marked as HTML.
 */
fun getVerbUniqueId(verb: VerbDataInfinitive): String {
    if (verb.isHtml) {
        throw RuntimeException("Invalid unique id")
    }
    return "${verb.infinitive}${if (verb.isReflexive) " $SICH" else ""}${verb.reflexiveCasus}${verb.control}"
}

/**
 * Takes the infinitive text from the caller and does not check isHtml.
 */
fun getVerbUniqueId(rawInfinitive: String, verb: VerbDataInfinitive) =
    "${rawInfinitive}${if (verb.isReflexive) " $SICH" else ""}${verb.reflexiveCasus}${verb.control}"

/**
 * The preference "ru" shows the Russian and English text, "en" shows English only, and any other
 * value, including the default "auto", decides from the device language.
 */
fun VerbDataTranslation.buildTranslationWithFlags(resources: Resources) =
    when (DeuVerbenApp.sharedPreferences().getString(Constants.TRANSLATION_LANGUAGE, "auto")) {
        "ru" -> buildTranslationRuEn(resources)
        "en" -> buildTranslationEn(resources)
        else -> {
            val language = Locale.getDefault().language
            if (language == "ru" || language.contains("ru-")) {
                buildTranslationRuEn(resources)
            } else {
                buildTranslationEn(resources)
            }
        }
    }

private fun VerbDataTranslation.buildTranslationRuEn(resources: Resources) =
    resources.getString(R.string.translation_ru_en, russian, english)

private fun VerbDataTranslation.buildTranslationEn(resources: Resources) =
    resources.getString(R.string.translation_en, english)

/** Converts density-independent pixels to pixels, e.g. 8.dp is 16 on an xhdpi screen. */
val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * The result of resolveAttribute is not checked, so an unresolved attribute returns the TypedValue
 * default resourceId of 0.
 */
fun Context.getAttributeResource(attributeId: Int): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(attributeId, typedValue, true)
    return typedValue.resourceId
}
