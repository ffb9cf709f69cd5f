/*
 * Draws a small triangular pointer for a tooltip: a filled triangle in the background color with
 * its two slanted sides stroked in the accent color, leaving the wide base unstroked. The
 * downDirection attribute is read once at construction, defaults to true, and picks whether the
 * apex points down or up.
 */
package com.jalvarel.deuverben

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

class TooltipArrowView : View {

    var paint = Paint()
    var paintFill = Paint()
    val outlineWidth = 2.dp
    val path = Path()
    val pathBackground = Path()
    var downDirection = true

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        paint.color = ContextCompat.getColor(context, context.getAttributeResource(R.attr.colorAccent))
        paint.strokeWidth = outlineWidth.toFloat()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        setLayerPaint(paint)

        paintFill.color = ContextCompat.getColor(context, context.getAttributeResource(R.attr.level2Background))
        paintFill.style = Paint.Style.FILL

        // The attribute array is recycled once downDirection is read; when attrs is null, the
        // default applies.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TooltipArrowView)
        downDirection = typedArray.getBoolean(R.styleable.TooltipArrowView_downDirection, true)
        typedArray.recycle()
    }

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()
        val outlineWidth = outlineWidth.toFloat()

        // Both paths are fields reused across draws, so they are cleared first; otherwise each
        // frame would add to the old shape.
        pathBackground.reset()
        path.reset()

        if (downDirection) {
            pathBackground.moveTo(outlineWidth * 0.5f, 0f)
            pathBackground.lineTo(width - outlineWidth * 0.5f, 0f)
            pathBackground.lineTo(width * 0.5f, height)
            pathBackground.close()
            canvas.drawPath(pathBackground, paintFill)

            // The stroke reaches 2 pixels past each base corner. With width 40, height 20 and a
            // 2-pixel outline, the fill is (1,0), (39,0), (20,20), and the stroke runs (-1,1),
            // (1,1), (20,19), (39,1), (41,1).
            path.moveTo(outlineWidth * 0.5f - 2, outlineWidth * 0.5f)
            path.lineTo(outlineWidth * 0.5f, outlineWidth * 0.5f)
            path.lineTo(width * 0.5f, height - outlineWidth * 0.5f)
            path.lineTo(width - outlineWidth * 0.5f, outlineWidth * 0.5f)
            path.lineTo(width - outlineWidth * 0.5f + 2, outlineWidth * 0.5f)
            canvas.drawPath(path, paint)
        } else {
            // The mirror image: the base lies along the bottom edge and the apex sits at the top
            // center.
            pathBackground.moveTo(outlineWidth * 0.5f, height)
            pathBackground.lineTo(width * 0.5f, 0f)
            pathBackground.lineTo(width - outlineWidth * 0.5f, height)
            pathBackground.close()
            canvas.drawPath(pathBackground, paintFill)

            path.moveTo(outlineWidth * 0.5f - 2, height - outlineWidth * 0.5f)
            path.lineTo(outlineWidth * 0.5f, height - outlineWidth * 0.5f)
            path.lineTo(width * 0.5f, outlineWidth * 0.5f)
            path.lineTo(width - outlineWidth * 0.5f, height - outlineWidth * 0.5f)
            path.lineTo(width - outlineWidth * 0.5f + 2, height - outlineWidth * 0.5f)
            canvas.drawPath(path, paint)
        }
    }
}
