/*
 * Two entry kinds for list items: a header or a verb.
 */
package com.jalvarel.deuverben.uidata

enum class EntryType {
    HEADER,
    VERB
}
