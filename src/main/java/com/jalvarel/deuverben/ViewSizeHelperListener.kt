/*
 * Callback receiving a view's new measured width and height in pixels.
 */
package com.jalvarel.deuverben

interface ViewSizeHelperListener {
    fun onViewResize(width: Int, height: Int)
}
