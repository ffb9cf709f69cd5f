/*
 * Draws a circular progress indicator as a full ring with an arc over it, whose sweep is
 * progressAngle degrees. setProgress sets the angle directly, while a ValueAnimator can sweep it
 * from 0 to 360 and redraw on each frame. animateProgress stores a ProgressListener that is told
 * when an uncancelled sweep ends. stopAnimation and hiding the view both cancel the sweep and drop
 * the listener, and isCancelled keeps the callback from firing in that case.
 */
package com.jalvarel.deuverben.progress

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.jalvarel.deuverben.R
import com.jalvarel.deuverben.dp

class ProgressView : View {
    private val circleWidth: Int = 3.dp
    private val progressWidth: Int = 4.dp
    private var ringColor: Int = 0xFFCCCCCC.toInt()
    private var progressColor: Int = 0xFF444444.toInt()
    private var progressBarPadding: Int = 0

    private var center = Point()
    internal var width: Int = 0
    internal var height: Int = 0
    private var diameter: Int = 0

    private var ringPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var progressPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var progressRect: RectF = RectF()

    private var max: Int = 100
    private var currentProgress: Double = 30.0
    private var progressAngle: Int = 0

    /**
     * The listeners below read progressListener and isCancelled only while the animation runs, so
     * declaring those fields after this initializer does no harm.
     */
    private val animator = ValueAnimator.ofInt(0, 360).apply {
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener(object : ValueAnimator.AnimatorUpdateListener{
            override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                progressAngle = valueAnimator.animatedValue as Int
                invalidate()
            }
        })

        addListener(object: AnimatorListenerAdapter() {
            // ValueAnimator.cancel also ends the animation, so this runs after a cancel as well;
            // isCancelled tells that case apart from a natural finish, and both paths clear the
            // listener so it is called at most once per sweep.
            override fun onAnimationEnd(animation: Animator) {
                if (!isCancelled && progressListener != null) {
                    progressListener!!.onFinishProgress()
                }
                isCancelled = false
                progressListener = null
            }
        })
    }
    private var progressListener: ProgressListener? = null
    private var isCancelled = false

    constructor(context: Context) : super(context)
    /**
     * Only the constructors that receive attributes run init.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init(context, attrs) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init(context, attrs) }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) { init(context, attrs) }

    private fun init(context: Context, attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProgressView)
        ringColor = typedArray.getColor(R.styleable.ProgressView_ringColor, 0xFFCCCCCC.toInt())
        progressColor = typedArray.getColor(R.styleable.ProgressView_progressColor, 0xFF444444.toInt())
        // This value is read as a plain integer and added to every side of the arc's rectangle in
        // onMeasure.
        progressBarPadding = typedArray.getInt(R.styleable.ProgressView_paddingProgress, 0)
        max = typedArray.getInt(R.styleable.ProgressView_maxProgress, 100)

        typedArray.recycle()

        setupPaintSettings()
    }

    private fun setupPaintSettings() {
        ringPaint.apply {
            color = ringColor
            strokeWidth = circleWidth.toFloat()
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
        progressPaint.apply {
            color = progressColor
            strokeWidth = progressWidth.toFloat()
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }
    }

    override fun setVisibility(visibility: Int) {
        val oldVisibility = getVisibility()
        super.setVisibility(visibility)

        // Only a change away from VISIBLE stops the sweep; hiding a view that is already hidden
        // does nothing.
        if (visibility != View.VISIBLE && oldVisibility == View.VISIBLE) {
            stopAnimation()
        }
    }

    private fun stopAnimation() {
        // The flag is set before cancel so that the onAnimationEnd call it triggers skips the
        // listener.
        isCancelled = true
        animator.cancel()
        progressListener = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The first thing that happen is that we call the superclass;
        // this way we stay true to the definition of the method
        // Then we use the MeasureSpec static methods to decode the width and height parameters
        width = View.MeasureSpec.getSize(widthMeasureSpec)
        height = View.MeasureSpec.getSize(heightMeasureSpec)

        // MUST CALL THIS
        setMeasuredDimension(width, height)

        center.x = width / 2
        center.y = height / 2

        // Subtracting the stroke width keeps the half of the stroke that lies outside the circle
        // within the view.
        diameter = Math.min(width, height) - progressWidth

        val halfDiameter = diameter / 2
        // For example, a 200 by 100 pixel view with an 8-pixel stroke and zero padding gives
        // center (100, 50) and diameter 92, so the rectangle runs from (54, 4) to (146, 96).
        progressRect.set(
            (center.x - halfDiameter - progressBarPadding).toFloat(),
            (center.y - halfDiameter - progressBarPadding).toFloat(),
            (center.x + halfDiameter + progressBarPadding).toFloat(),
            (center.y + halfDiameter + progressBarPadding).toFloat())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Angle 0 is the 3 o'clock position and sweeps run clockwise, so both arcs start from that
        // point.
        canvas.drawArc(progressRect, 0.0f, 360.0f, false, ringPaint)
        canvas.drawArc(progressRect, 0.0f, progressAngle.toFloat(), false, progressPaint)
    }

    fun setProgress(progress: Int) {
        // Values above max are ignored; with max 100, a progress of 25 gives 90 degrees.
        if (progress <= max) {
            currentProgress = progress.toDouble()
            progressAngle = (currentProgress * 360 / max).toInt()
            invalidate()
        }
    }

    fun animateProgress(time: Long, listener: ProgressListener) {
        stopAnimation()
        // When no sweep is running, cancel fires no end callback, so the flag set by stopAnimation
        // has to be cleared here or the next sweep would never notify its listener.
        isCancelled = false
        animator.apply {
            duration = time
        }
        progressListener = listener
        animator.start()
    }
}
