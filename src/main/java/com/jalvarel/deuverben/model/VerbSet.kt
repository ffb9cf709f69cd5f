/*
 * Holds a named group of verbs bucketed by first letter, plus a visibility flag.
 */
package com.jalvarel.deuverben.model

class VerbSet(val name: String) {
    var verbs = hashMapOf<String, ArrayList<Verb>>()
    var isVisible = true
}
