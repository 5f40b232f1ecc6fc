/*
 * Draws a camera overlay that dims the whole view, cuts a clear window where the photo will be
 * captured, and outlines that window. Callers give the target size through setCaptureSize and a
 * bounding size through setMaxCaptureSize. Only setMaxCaptureSize remeasures and redraws, so the
 * target size has to be set first. onMeasure turns those sizes into captureRect: the largest
 * rectangle with the target's aspect ratio that fits within the bounds, centred in the view.
 * onDraw then paints the shadow, the clear area and the stroke from it.
 */
package com.mellarel.security.commandcentremobile.cardholders

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.R

class CaptureCardholderPhotoOverlayView(context: Context?, attributes: AttributeSet) : View(context, attributes) {

    private val mShadowPaint = Paint()
    private val mClearPaint = Paint()
    private val mStrokePaint = Paint()
    private var mScreenWidth: Float = 0f
    private var mScreenHeight: Float = 0f
    var captureRect = Rect()
        private set

    private var mPdfWidth: Int = 0
    private var mPdfHeight: Int = 0
    private var mMaxCaptureWidth: Int = 0
    private var mMaxCaptureHeight: Int = 0

    fun setCaptureSize(pdfWidth: Int, pdfHeight: Int) {
        mPdfWidth = pdfWidth
        mPdfHeight = pdfHeight
    }

    fun setMaxCaptureSize(maxWidth: Int, maxHeight: Int) {
        mMaxCaptureWidth = maxWidth
        mMaxCaptureHeight = maxHeight

        // Passes the current pixel width and height as raw specs; with no mode bits set, getSize
        // returns them unchanged, so captureRect is rebuilt for the new bounds at the present view
        // size.
        measure(width, height)
        invalidate()
    }

    init {
        context ?: throw FatalError("context missing")

        mShadowPaint.color = ContextCompat.getColor(context, R.color.camera_shadow_box)
        mShadowPaint.style = Paint.Style.FILL
        mShadowPaint.color = ContextCompat.getColor(context, R.color.camera_shadow_box)
        mClearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        mClearPaint.style = Paint.Style.FILL
        mStrokePaint.color = ContextCompat.getColor(context, R.color.colorPrimary)
        mStrokePaint.style = Paint.Style.STROKE
        mStrokePaint.strokeWidth = 3f

        // With a software layer, the CLEAR paint erases the shadow pixels in this view's own
        // layer, which leaves a see-through window.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        mScreenWidth = width.toFloat()
        mScreenHeight = height.toFloat()

        // Fit the largest rectangle with the PDF's aspect ratio inside the maximum capture size, centred
        if (mPdfWidth > 0 && mPdfHeight > 0) {
            var captureWidth = mMaxCaptureWidth
            var captureHeight = mMaxCaptureHeight
            val targetRatio = mPdfWidth.toDouble() / mPdfHeight.toDouble()
            // Example: bounds of 1000x800 with a 1:1 target give 1.25 > 1, so the width shrinks to
            // 800; on a 1080x1920 view the rectangle runs from 140,560 to 940,1360.
            if (captureWidth.toDouble() / captureHeight > targetRatio) {
                // too wide
                captureWidth = (captureHeight * targetRatio).toInt()
            } else {
                // too tall
                captureHeight = (captureWidth / targetRatio).toInt()
            }
            captureRect = Rect((width - captureWidth) / 2, (height - captureHeight) / 2,
                    (width + captureWidth) / 2, (height + captureHeight) / 2)
        }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, mScreenWidth, mScreenHeight, mShadowPaint)
        canvas.drawRect(captureRect, mClearPaint )
        canvas.drawRect(captureRect, mStrokePaint)
    }
}
