/*
 * Holds one dictionary row: a header flag, the infinitive and its raw string, plus forms and
 * translation that default to newly constructed instances.
 */
package com.jalvarel.deuverben.uidata

import java.io.Serializable

data class VerbDictionaryEntry(
    val isHeader: Boolean,
    val infinitive: VerbDataInfinitive,
    val forms: VerbDataForms = VerbDataForms(),
    val translation: VerbDataTranslation = VerbDataTranslation(),
    val rawInfinitive: String,
) : Serializable
