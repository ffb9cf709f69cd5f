/*
 * Holds one verb entry as an immutable data class: infinitive, three tense forms, Russian and
 * English translations, irregular and reflexive flags, reflexive case and control.
 */
package com.jalvarel.deuverben.model

data class Verb(val infinitive: String,
                val perfectForm: String,
                val prateritumForm: String,
                val prasensForm: String,
                val russianTranslation: String,
                val englishTranslation: String,
                val isIrregular: Boolean,
                val isReflexive: Boolean,
                val reflexiveCasus: String,
                val control: String)
