/*
 * Keeps one shared, in-memory catalogue of verbs grouped by key, built from several verb sets.
 * load reads each named set through VerbModelReader, creates the favorites set by name, merges the
 * non-favorite sets into verbs, fills favorites from stored ids, then merges the visible sets into
 * visibleVerbs. Each merge drops repeated verbs by getVerbUniqueId and sorts each list by
 * infinitive. updateFavorites depends on verbs being built first, and updateVisibleVerbs should
 * run after visibility or favorites change.
 */
package com.jalvarel.deuverben.model

import com.jalvarel.deuverben.Constants
import com.jalvarel.deuverben.getVerbUniqueId

class VerbModel private constructor() {

    /**
     * The nested holder delays construction until first access, and the lazy delegate also makes
     * that first access thread-safe.
     */
    private object Holder { val INSTANCE = VerbModel() }
    companion object {
        val instance: VerbModel by lazy { Holder.INSTANCE }
        // The JVM name keeps it apart from the getter of instance, which Kotlin also names getInstance.
        @JvmName("getVerbModel") fun getInstance() = instance
    }

    /**
     * Both maps are replaced with new instances rather than cleared, so a caller holding the old
     * map keeps the old contents.
     */
    var verbs: MutableMap<String, ArrayList<Verb>> = LinkedHashMap()
    var visibleVerbs: MutableMap<String, ArrayList<Verb>> = LinkedHashMap()
    var sets: ArrayList<VerbSet> = ArrayList()
    var verbsCount: Int = 0
    /**
     * Set by updateVisibleVerbs and cleared at the end of load.
     */
    var needReloadVisibleVerbs: Boolean = false
    var needUpdateTranslationOrForm: Boolean = false
    var needUpdateDictionary: Boolean = false

    /**
     * filenames and visibility are parallel lists, so visibility needs at least as many entries as
     * filenames or indexing throws.
     */
    fun load(filenames: ArrayList<String>, visibility: ArrayList<Boolean>, favoritesData: Set<String>) {
        sets = ArrayList()

        for (i in 0 until filenames.size) {
            if (filenames[i] == Constants.FAVORITES) {
                val set = VerbSet(Constants.FAVORITES)
                set.isVisible = visibility[i]
                sets.add(set)
            } else {
                val filename = filenames[i]
                // A set that fails to load is skipped, so later indices in sets no longer match
                // indices in filenames.
                val set = loadVerbSet(filename, visibility[i])
                if (set != null) {
                    sets.add(set)
                }
            }
        }

        // updateVerbs has to run before updateFavorites, which picks favorites out of the merged
        // verbs.
        updateVerbs()
        // Counted from the merged verbs, so a verb in several sets counts once.
        verbsCount = verbs.values.sumOf { it.size }
        updateFavorites(favoritesData)
        updateVisibleVerbs()
        // Cleared after updateVisibleVerbs set it, so a fresh load reports no pending reload.
        needReloadVisibleVerbs = false
    }

    private fun updateVerbs() {
        verbs = LinkedHashMap()

        for (set in sets) {
            // Favorites are rebuilt from this merged map, so they are left out of it.
            if (set.name == Constants.FAVORITES) {
                continue
            }
            for (entry in set.verbs) {
                if (!verbs.containsKey(entry.key)) {
                    // The list is copied so that merging and sorting never change the set's own
                    // list.
                    verbs[entry.key] = ArrayList(entry.value)
                } else {
                    verbs[entry.key]!!.addMissing(entry.value)
                }
            }
        }

        // The sort is by natural String order, so "sehen" and "gehen" end up as "gehen", "sehen",
        // and uppercase letters sort before lowercase.
        for (entry in verbs) {
            entry.value.sortBy { verb -> verb.infinitive }
        }
    }

    fun updateFavorites(favoritesData: Set<String>) {
        // Without a favorites set there is nothing to fill.
        val set = sets.find { s -> s.name == Constants.FAVORITES } ?: return
        // Cleared first so that verbs whose ids were removed from favoritesData drop out.
        set.verbs.clear()

        for (entry in verbs) {
            for (verb in entry.value) {
                if (favoritesData.contains(getVerbUniqueId(verb))) {
                    if (!set.verbs.containsKey(entry.key)) {
                        set.verbs[entry.key] = arrayListOf(verb)
                    } else {
                        set.verbs[entry.key]!!.add(verb)
                    }
                }
            }
        }
    }

    fun updateVisibleVerbs() {
        visibleVerbs = LinkedHashMap()

        for (set in sets) {
            // The favorites set takes part here too when it is visible.
            if (!set.isVisible) {
                continue
            }

            for (entry in set.verbs) {
                if (!visibleVerbs.containsKey(entry.key)) {
                    visibleVerbs[entry.key] = ArrayList(entry.value)
                } else {
                    visibleVerbs[entry.key]!!.addMissing(entry.value)
                }
            }
        }

        for (entry in visibleVerbs) {
            entry.value.sortBy { verb -> verb.infinitive }
        }

        needReloadVisibleVerbs = true
    }

    /**
     * Keys with no matching verb are left out, and ids that match no loaded verb are ignored.
     */
    fun getKnownVerbs(ids: Set<String>): Map<String, ArrayList<Verb>> {
        val map = LinkedHashMap<String, ArrayList<Verb>>()
        for (entry in verbs) {
            for (verb in entry.value) {
                if (ids.contains(getVerbUniqueId(verb))) {
                    if (!map.keys.contains(entry.key)) {
                        map[entry.key] = arrayListOf(verb)
                    } else {
                        map[entry.key]!!.add(verb)
                    }
                }
            }
        }

        return map
    }

    /**
     * Returns the number of known verbs in the set and the set's number of distinct ids; for
     * example, 4 known out of 10 gives (4, 10), and an unknown set name gives (0, 0).
     */
    fun countKnownVerbsInSet(setName: String, knownVerbs: Map<String, ArrayList<Verb>>): Pair<Int, Int> {
        for (set in sets) {
            if (set.name != setName) {
                continue
            }

            val setVerbsIds = HashSet<String>()
            for (entry in set.verbs) {
                for (verb in entry.value) {
                    setVerbsIds.add(getVerbUniqueId(verb))
                }
            }

            var count = 0
            for (entry in knownVerbs) {
                for (verb in entry.value) {
                    if (setVerbsIds.contains(getVerbUniqueId(verb))) {
                        count += 1
                    }
                }
            }
            return Pair(count, setVerbsIds.size)
        }

        return Pair(0, 0)
    }

    /**
     * Adds the verbs that this list does not hold yet, compared by unique id, so a verb that
     * stands in several sets is merged once.
     */
    private fun ArrayList<Verb>.addMissing(others: List<Verb>) {
        // filter finishes before addAll, so each candidate is checked only against the list as it
        // stood before the call.
        addAll(others.filter { verb -> none { getVerbUniqueId(it) == getVerbUniqueId(verb) } })
    }

    private fun loadVerbSet(filename: String, isVisible: Boolean): VerbSet? {
        // A null result is passed through, and load then skips the set.
        val set = VerbModelReader(filename).read()
        if (set != null) {
            set.isVisible = isVisible
        }
        return set
    }
}
