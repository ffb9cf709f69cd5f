/*
 * Part of a small replacement for the card stack library, which no registry here serves, written
 * from CardsFragment's calls: what CardStackLayoutManager reports.
 */
package com.yuyakaido.android.cardstackview

import android.view.View

interface CardStackListener {
    /** The top card is dragged towards direction, ratio (0..1) of the way across the stack. */
    fun onCardDragging(direction: Direction, ratio: Float)
    fun onCardSwiped(direction: Direction)
    fun onCardRewound()
    /** A drag ended short of the swipe threshold and the card went back. */
    fun onCardCanceled()
    /** The card at position became the top one. */
    fun onCardAppeared(view: View?, position: Int)
    /** The card at position is leaving the stack. */
    fun onCardDisappeared(view: View?, position: Int)
}
