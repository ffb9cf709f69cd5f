/*
 * Reports changes in its own measured size to an optional listener. The listener is called only
 * when the width or height differs from the last measurement.
 */
package com.jalvarel.deuverben

import android.content.Context
import android.util.AttributeSet
import android.view.View

class ViewSizeHelper @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    private var lastWidth = 0
    private var lastHeight = 0
    var helperListener: ViewSizeHelperListener? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The last size starts at 0×0, so the first nonzero measurement is reported. The stored
        // size updates even with no listener, so a listener attached later hears only about later
        // changes.
        if (measuredWidth != lastWidth || measuredHeight != lastHeight) {
            helperListener?.onViewResize(measuredWidth, measuredHeight)
            lastWidth = measuredWidth
            lastHeight = measuredHeight
        }
    }
}
