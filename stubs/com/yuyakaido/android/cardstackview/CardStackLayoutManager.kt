/*
 * Part of a small replacement for the card stack library, which no registry here serves, written
 * from CardsFragment's calls: lays out the adapter's cards as a stack from the top position and
 * moves, swipes and returns the top card, reporting each step to the CardStackListener.
 */
package com.yuyakaido.android.cardstackview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.max

class CardStackLayoutManager(context: Context?, private val listener: CardStackListener) : RecyclerView.LayoutManager() {

    private val density = context?.resources?.displayMetrics?.density ?: 1f
    private var stackFrom = StackFrom.Bottom
    private var visibleCount = 3
    private var translationInterval = 8f
    private var scaleInterval = 0.95f
    private var swipeThreshold = 0.3f
    private var maxDegree = 20f
    private var directions = Direction.FREEDOM
    private var canScrollHorizontal = true
    private var canScrollVertical = true

    private var topPosition = 0
    private var appearedPosition = -1
    private var dragX = 0f
    private var dragY = 0f

    val topView: View
        get() = findViewByPosition(topPosition)!!

    fun setStackFrom(stackFrom: StackFrom) { this.stackFrom = stackFrom }
    fun setVisibleCount(visibleCount: Int) { this.visibleCount = visibleCount }
    /** In dp: how far each lower card shows beyond the one above it. */
    fun setTranslationInterval(translationInterval: Float) { this.translationInterval = translationInterval }
    /** Each lower card is this much the size of the one above it. */
    fun setScaleInterval(scaleInterval: Float) { this.scaleInterval = scaleInterval }
    /** The part of the stack's width or height a drag must cover to swipe the card out. */
    fun setSwipeThreshold(swipeThreshold: Float) { this.swipeThreshold = swipeThreshold }
    fun setMaxDegree(maxDegree: Float) { this.maxDegree = maxDegree }
    fun setDirections(directions: List<Direction>) { this.directions = directions }
    fun setCanScrollHorizontal(canScrollHorizontal: Boolean) { this.canScrollHorizontal = canScrollHorizontal }
    fun setCanScrollVertical(canScrollVertical: Boolean) { this.canScrollVertical = canScrollVertical }

    override fun generateDefaultLayoutParams() =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    override fun scrollToPosition(position: Int) {
        topPosition = position
        appearedPosition = -1
        dragX = 0f
        dragY = 0f
        requestLayout()
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        val end = minOf(topPosition + visibleCount, state.itemCount)
        // The lowest card is added first, so the top card is drawn over the others.
        for (position in end - 1 downTo topPosition) {
            val view = recycler.getViewForPosition(position)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            layoutDecoratedWithMargins(view, paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)

            val depth = position - topPosition
            val scale = Math.pow(scaleInterval.toDouble(), depth.toDouble()).toFloat()
            view.scaleX = scale
            view.scaleY = scale
            view.translationX = if (depth == 0) dragX else 0f
            // StackFrom.Bottom: each lower card's bottom edge shows below the card above it.
            view.translationY = if (depth == 0) dragY
                else depth * translationInterval * density + (1 - scale) * view.height / 2
            view.rotation = if (depth == 0) rotation() else 0f
        }

        if (topPosition < state.itemCount && appearedPosition != topPosition) {
            appearedPosition = topPosition
            val position = topPosition
            val view = findViewByPosition(position)
            view?.post { listener.onCardAppeared(view, position) }
        }
    }

    internal fun drag(dx: Float, dy: Float) {
        val view = findViewByPosition(topPosition) ?: return
        dragX = if (canScrollHorizontal) limit(dx, Direction.Left, Direction.Right) else 0f
        dragY = if (canScrollVertical) limit(dy, Direction.Top, Direction.Bottom) else 0f
        view.translationX = dragX
        view.translationY = dragY
        view.rotation = rotation()
        listener.onCardDragging(direction(), ratio())
    }

    internal fun release() {
        if (findViewByPosition(topPosition) == null) return
        // drag() already stopped any move towards a direction that is not allowed.
        if (ratio() >= swipeThreshold) {
            swipe(direction())
        } else {
            cancel()
        }
    }

    internal fun cancel() {
        dragX = 0f
        dragY = 0f
        findViewByPosition(topPosition)?.apply {
            translationX = 0f
            translationY = 0f
            rotation = 0f
        }
        listener.onCardCanceled()
    }

    internal fun swipe(direction: Direction) {
        if (topPosition >= itemCount) return
        listener.onCardDisappeared(findViewByPosition(topPosition), topPosition)
        topPosition++
        dragX = 0f
        dragY = 0f
        requestLayout()
        listener.onCardSwiped(direction)
    }

    /** A drag towards a direction that is not allowed stops at 0. */
    private fun limit(d: Float, negative: Direction, positive: Direction) = when {
        d < 0 && !directions.contains(negative) -> 0f
        d > 0 && !directions.contains(positive) -> 0f
        else -> d
    }

    private fun rotation() = if (width == 0) 0f else (maxDegree * dragX / width).coerceIn(-maxDegree, maxDegree)

    private fun direction() = if (abs(dragX) >= abs(dragY)) {
        if (dragX < 0) Direction.Left else Direction.Right
    } else {
        if (dragY < 0) Direction.Top else Direction.Bottom
    }

    private fun ratio() = if (width == 0 || height == 0) 0f else max(abs(dragX) / width, abs(dragY) / height).coerceAtMost(1f)
}
