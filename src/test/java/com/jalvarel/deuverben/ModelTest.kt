/*
 * Robolectric tests of the VerbModel singleton. They cover the sets loaded at start with their
 * verbs grouped by capital first letter, a verb that stands in two sets, a set that cannot be
 * read, favourites built from the preference, the first-run defaults, and the one-time renaming of
 * old set names. Some tests call load directly, while others go through startApp or relaunchWith
 * so that the app fills the model from the stored preferences.
 */
package com.jalvarel.deuverben

import com.jalvarel.deuverben.model.VerbModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelTest {
    /**
     * A getter, so each use reads whatever instance getInstance gives at that moment.
     */
    private val model get() = VerbModel.getInstance()

    @Test
    fun startedAppHoldsEverySetGroupedByFirstLetter() {
        startApp()
        val sizes = model.sets.associate { set -> set.name to set.verbs.values.sumOf { it.size } }
        // Favourites is empty after a fresh start, and the other six sets hold six or eight verbs
        // each.
        assertEquals(mapOf("favorites" to 0, "verbs" to 8, "verbs_2" to 6, "verbs_b1" to 6, "verbs_b2" to 6,
            "irregular" to 8, "verbs_ref" to 6), sizes)
        for (set in model.sets) {
            // Each letter key equals the capitalised first letter of every verb filed under it.
            set.verbs.forEach { (letter, verbs) -> verbs.forEach { assertEquals(letter, it.infinitive.take(1).uppercase()) } }
        }
        // gehen stands in two sets, and counts once.
        assertEquals(39, model.verbsCount)
        assertEquals(listOf("gehen"), model.verbs["G"]!!.map { it.infinitive }.filter { it == "gehen" })
        val kummern = model.verbs["K"]!!.first { it.infinitive == "kümmern" }
        // The control keeps its leading space, and the reflexive case is stored apart from it.
        assertEquals(listOf("заботиться о", "kümmert sich", " um + Akk.", "Akk"),
            listOf(kummern.russianTranslation, kummern.prasensForm, kummern.control, kummern.reflexiveCasus))
        assertFalse(model.verbs["K"]!!.first { it.infinitive == "kommen" }.isReflexive)
    }

    @Test
    fun aSetThatFailsToReadIsSkipped() {
        // Names, visibility flags and favourites are passed in directly. The set that fails to
        // read is left out and the others still load.
        model.load(arrayListOf("verbs", "missing"), arrayListOf(true, true), setOf())
        assertEquals(listOf("verbs"), model.sets.map { it.name })
        assertEquals(8, model.verbsCount)
    }

    @Test
    fun favouritesComeFromThePreference() {
        relaunchWith { putStringSet("FavoriteVerbs", setOf("helfen + Dat.", "freuen sichAkk auf + Akk.")) }
        val favorites = model.sets.first { it.name == "favorites" }.verbs
        // The favourites set is built from the stored ids and grouped by letter like the other
        // sets.
        assertEquals(mapOf("F" to listOf("freuen"), "H" to listOf("helfen")), favorites.mapValues { e -> e.value.map { it.infinitive } })
    }

    @Test
    fun firstRunShowsAllSetsButIrregular() {
        // Without startApp, the test application alone has written the first-run defaults: every
        // set is visible except irregular.
        assertEquals(setOf("favorites", "verbs", "verbs_2", "verbs_b1", "verbs_b2", "verbs_ref"), prefs().getStringSet("VisibleSets", null))
        assertTrue(prefs().getBoolean("ShowPrasens", false))
        assertEquals("auto", prefs().getString("TranslationLanguage", null))
        assertFalse(model.visibleVerbs["S"]!!.any { it.infinitive == "sein" })
        assertTrue(model.visibleVerbs["G"]!!.any { it.infinitive == "gehen" })
    }

    @Test
    fun version140RenamesTheOldSetsOnce() {
        relaunchWith {
            putBoolean("ConsentShown", true)
            putStringSet("VisibleSets", setOf("irregular", "verbs_3", "verbs_5", "verbs_6"))
            remove("NewVersion_140")
        }
        // A stored set list from before version 140 is renamed to the current set names, with
        // favorites added, and the renaming is marked as done.
        assertEquals(setOf("favorites", "irregular", "verbs_b1", "verbs_b2", "verbs_ref"), prefs().getStringSet("VisibleSets", null))
        assertTrue(prefs().getBoolean("NewVersion_140", false))
        // The flags follow the order of the sets: favorites, verbs, verbs_2, verbs_b1, verbs_b2,
        // irregular, verbs_ref.
        assertEquals(listOf(true, false, false, true, true, true, true), model.sets.map { it.isVisible })

        relaunchWith { putStringSet("VisibleSets", setOf("verbs_3")) }
        // Since NewVersion_140 is already stored, an old name written later is left as it is.
        assertEquals(setOf("verbs_3"), prefs().getStringSet("VisibleSets", null))
    }
}
