/*
 * Serializable verb card combining infinitive, raw infinitive text, forms and translation; forms
 * and translation default to empty instances, and only tooltipShown is mutable.
 */
package com.jalvarel.deuverben.uidata

import java.io.Serializable

data class VerbCard(
    val infinitive: VerbDataInfinitive,
    val rawInfinitive: String,
    val forms: VerbDataForms = VerbDataForms(),
    val translation: VerbDataTranslation = VerbDataTranslation(),
    var tooltipShown: Boolean = false
) : Serializable
