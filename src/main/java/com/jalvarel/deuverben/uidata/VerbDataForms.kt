/*
 * Serializable verb forms whose three strings default to empty and whose irregular, short form and
 * HTML flags default to false.
 */
package com.jalvarel.deuverben.uidata

import java.io.Serializable

data class VerbDataForms (
    val perfect: String = "",
    val prateritum: String = "",
    val prasens: String = "",
    val isIrregular: Boolean = false,
    val shortForm: Boolean = false,
    val isHtml: Boolean = false
) : Serializable
