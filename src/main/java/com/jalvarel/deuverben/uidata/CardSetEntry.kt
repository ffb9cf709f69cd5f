/*
 * Serializable card set record; only the visibility flag can change after construction.
 */
package com.jalvarel.deuverben.uidata

import java.io.Serializable

data class CardSetEntry(
    val name: String,
    val nameResource: Int,
    var isVisible: Boolean
) : Serializable
