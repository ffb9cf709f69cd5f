/*
 * Serializable infinitive data; only the infinitive string is required, flags default to false and
 * reflexive case and control default to empty.
 */
package com.jalvarel.deuverben.uidata

import java.io.Serializable

data class VerbDataInfinitive(
    val infinitive: String,
    val isHtml: Boolean = false,
    val isReflexive: Boolean = false,
    val reflexiveCasus: String = "",
    val control: String = ""
) : Serializable
