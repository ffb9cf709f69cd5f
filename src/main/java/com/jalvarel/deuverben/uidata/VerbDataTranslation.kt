/*
 * Holds a verb's Russian and English translation text, with an isHtml flag; every field has a
 * default.
 */
package com.jalvarel.deuverben.uidata

import java.io.Serializable

data class VerbDataTranslation(
    val russian: String = "",
    val english: String = "",
    val isHtml: Boolean = false,
) : Serializable
