/*
 * Part of a small replacement for the card stack library, which no registry here serves, written
 * from CardsFragment's calls: a RecyclerView whose touches drag the top card of its
 * CardStackLayoutManager.
 */
package com.yuyakaido.android.cardstackview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView

class CardStackView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : RecyclerView(context, attrs, defStyleAttr) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    /** Swipes the top card out to the right, as a drag past the threshold would. */
    fun swipe() {
        (layoutManager as? CardStackLayoutManager)?.swipe(Direction.Right)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // A tap stays with the card's buttons; a move past the touch slop becomes a drag.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            downX = event.x
            downY = event.y
        }
        return event.actionMasked == MotionEvent.ACTION_MOVE &&
            Math.hypot((event.x - downX).toDouble(), (event.y - downY).toDouble()) > touchSlop
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val manager = layoutManager as? CardStackLayoutManager ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_MOVE -> manager.drag(event.x - downX, event.y - downY)
            MotionEvent.ACTION_UP -> manager.release()
            MotionEvent.ACTION_CANCEL -> manager.cancel()
        }
        return true
    }
}
