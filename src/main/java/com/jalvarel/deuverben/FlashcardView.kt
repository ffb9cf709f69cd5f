/*
 * Draws a card outline as a rounded rectangle stroke, built from four straight edges and four
 * quarter arcs. Its color depends on how far this card sits below the current top card. The top
 * index and the drag state live in the companion and are shared by every instance; changing them
 * does not redraw, so new colors show on each card's next onDraw.
 */
package com.jalvarel.deuverben

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

class FlashcardView : View {

    companion object {
        var currentTopIndex = 0
        var isDragging = false
    }

    var cardIndex = 0

    var paint = Paint()
    var paint2 = Paint()
    var paint3 = Paint()
    val radius = 20.dp
    val outlineWidth = 10.dp

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        paint.color = ContextCompat.getColor(context, context.getAttributeResource(R.attr.cardBorderColor))
        paint.strokeWidth = outlineWidth.toFloat()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE

        setLayerPaint(paint)

        paint2.color = ContextCompat.getColor(context, context.getAttributeResource(R.attr.cardBorderColor2))
        paint2.strokeWidth = outlineWidth.toFloat()
        paint2.isAntiAlias = true
        paint2.style = Paint.Style.STROKE

        paint3.color = ContextCompat.getColor(context, context.getAttributeResource(R.attr.cardBorderColor3))
        paint3.strokeWidth = outlineWidth.toFloat()
        paint3.isAntiAlias = true
        paint3.style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()
        val outlineWidth = outlineWidth.toFloat()

        // For cardIndex 5 with currentTopIndex 4 the difference is 1, giving paint2, or paint
        // while a drag is on. At 2 each choice moves one color up, and any other difference, the
        // top card included, uses paint.
        val drawingPaint = when (cardIndex - currentTopIndex) {
            1 -> if (isDragging) paint else paint2
            2 -> if (isDragging) paint2 else paint3
            else -> paint
        }

        // Each stroke is centered half its width in from the edge so it stays inside the view, and
        // each edge reaches 1 pixel into its corner arc. With width 300, outline 10 and radius 20,
        // the top edge runs from x 24 to 276 at y 5.
        canvas.drawLine(radius + outlineWidth * 0.5f - 1, outlineWidth * 0.5f, width - outlineWidth * 0.5f - radius + 1, outlineWidth * 0.5f, drawingPaint)
        canvas.drawLine(width - outlineWidth * 0.5f, radius + outlineWidth * 0.5f - 1, width - outlineWidth * 0.5f, height - outlineWidth * 0.5f - radius + 1, drawingPaint)
        canvas.drawLine(outlineWidth * 0.5f, radius + outlineWidth * 0.5f - 1, outlineWidth * 0.5f, height - outlineWidth * 0.5f - radius + 1, drawingPaint)
        canvas.drawLine(radius + outlineWidth * 0.5f - 1, height - outlineWidth * 0.5f, width - outlineWidth * 0.5f - radius + 1, height - outlineWidth * 0.5f, drawingPaint)

        // Each arc sits in a square of twice the radius, inset by half the stroke. Start angles
        // 180, 270, 0 and 90, each with a 90-degree sweep, give the top-left, top-right,
        // bottom-right and bottom-left corners.
        canvas.drawArc(outlineWidth * 0.5f, outlineWidth * 0.5f, outlineWidth * 0.5f + radius * 2, outlineWidth * 0.5f + radius * 2, 180f, 90f, false, drawingPaint)

        canvas.drawArc(width - radius * 2 - outlineWidth * 0.5f, outlineWidth * 0.5f, width - outlineWidth * 0.5f, outlineWidth * 0.5f + radius * 2, 270f, 90f, false, drawingPaint)

        canvas.drawArc(width - outlineWidth * 0.5f - radius * 2, height - outlineWidth * 0.5f - radius * 2, width - outlineWidth * 0.5f, height - outlineWidth * 0.5f, 0f, 90f, false, drawingPaint)

        canvas.drawArc(outlineWidth * 0.5f, height - outlineWidth * 0.5f - radius * 2, outlineWidth * 0.5f + radius * 2, height - outlineWidth * 0.5f, 90f, 90f, false, drawingPaint)
    }
}
