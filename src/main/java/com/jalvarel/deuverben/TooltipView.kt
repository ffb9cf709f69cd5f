/*
 * Draws a rounded, outlined box with theme colours as a plain custom view. The constructor
 * resolves the accent and background colours from the current theme into two paints. onDraw then
 * fills a rounded rectangle and strokes the border as four straight edges and four quarter-circle
 * arcs, all inset by half the stroke width.
 */
package com.jalvarel.deuverben

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

class TooltipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    var paint: Paint = Paint()
    var paintFill: Paint = Paint()
    /**
     * Corner radius in pixels, converted once with the dp extension from the system density.
     */
    val radius = 8.dp
    val outlineWidth = 2.dp

    init {
        paint.color = ContextCompat.getColor(context, context.getAttributeResource(R.attr.colorAccent))
        paint.strokeWidth = outlineWidth.toFloat()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        setLayerPaint(paint)

        paintFill.color = ContextCompat.getColor(context, context.getAttributeResource(R.attr.level2Background))
        paintFill.style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()
        // The stroke is centred on its path, so insetting by half its width keeps the whole border
        // inside the view. For example, at density 2 the stroke is 4 px and the inset is 2 px.
        val offset = outlineWidth * 0.5f

        // Background
        canvas.drawRoundRect(RectF(1f, 1f, width - 2, height - 2),
            radius.toFloat(), radius.toFloat(), paintFill)

        // Outline
        canvas.drawLine(radius + offset - 1, offset, width - offset - radius + 1, offset, paint)
        // Each edge runs 1 px into the corner region, so the edges and arcs overlap instead of
        // leaving gaps.
        canvas.drawLine(width - offset, radius + offset - 1, width - offset, height - offset - radius + 1, paint)
        canvas.drawLine(offset, radius + offset - 1, offset, height - offset - radius + 1, paint)
        canvas.drawLine(radius + offset - 1, height - offset, width - offset - radius + 1, height - offset, paint)

        // Rounded corners
        canvas.drawArc(offset, offset, offset + radius * 2, offset + radius * 2, 180f, 90f, false, paint)
        // Start angles follow Android's clockwise convention from 3 o'clock: 180 gives the
        // top-left corner, 270 the top-right, 0 the bottom-right and 90 the bottom-left. Each arc
        // sweeps 90 degrees inside a square of side radius * 2.
        canvas.drawArc(width - radius * 2 - offset, offset, width - offset, offset + radius * 2, 270f, 90f, false, paint)
        canvas.drawArc(width - offset - radius * 2, height - offset - radius * 2, width - offset, height - offset, 0f, 90f, false, paint)
        canvas.drawArc(offset, height - offset - radius * 2, offset + radius * 2, height - offset, 90f, 90f, false, paint)
    }

}
