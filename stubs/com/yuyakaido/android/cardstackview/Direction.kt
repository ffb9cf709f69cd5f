/*
 * Part of a small replacement for the card stack library, which no registry here serves, written
 * from CardsFragment's calls: the directions a card can be dragged and swiped in.
 */
package com.yuyakaido.android.cardstackview

enum class Direction {
    Left, Right, Top, Bottom;

    companion object {
        /** Every direction. */
        val FREEDOM: List<Direction> = values().toList()
    }
}
