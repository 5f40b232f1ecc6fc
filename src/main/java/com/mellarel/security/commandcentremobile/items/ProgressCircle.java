/*
 * Draws a custom circular indicator in one of three modes chosen by ProgressCircleFunction.
 * Progress mode draws a partial arc from the top, loading mode a grey ring with a short arc that
 * spins, and refresh mode a near-complete arc with a filled arrowhead. Colour, stroke width and
 * starting progress come from the ProgressCircle styled attributes. updateFunction switches mode,
 * cancels any spinning timer and zeroes progress; startLoading then starts the spin.
 * updateProgress sets the arc length, and each path ends in invalidate so onDraw repaints.
 */
package com.mellarel.security.commandcentremobile.items;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.Util;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

// Draw circles for displaying progress information
class ProgressCircle extends View {

    // Define sweep angle for the moving loading arc
    private static final float LOADING_SWEEP_ANGLE = 18.0f;
    /**
     * Arc length for refresh mode; starting at the top it leaves a 45 degree gap just before the
     * top.
     */
    private static final int RETRY_SWEEP_ANGLE = 315;
    // Define starting angle for default circle
    private static final int START_ANGLE_POINT = 270;

    /**
     * These objects are reused by onDraw for the arc bounds and arrowhead corners, so drawing
     * allocates no new ones per frame.
     */
    private RectF mRect = new RectF();
    private Point mTriangleA = new Point();
    private Point mTriangleB = new Point();
    private Point mTriangleC = new Point();

    /**
     * Set by startLoading, then cancelled and cleared by updateFunction.
     */
    Subscription mLoadingDisposable;

    private final Path path = new Path();
    private float mSweepAngle;
    /**
     * Grows by LOADING_SWEEP_ANGLE each loading tick and is not wrapped; angles past 360 still
     * land on the same point of the circle.
     */
    private float mLoadingStartAngle = START_ANGLE_POINT;

    private ProgressCircleFunction mFunction = ProgressCircleFunction.PROGRESS;

    private Paint mProgressPaint;
    private Paint mGreyLoadingPaint;
    private Paint mTrianglePaint;

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads attribute index 0 as the colour (black by default), index 2 as starting progress
        // and index 1 as stroke width, both 0 by default.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressCircle);
        int progressColour = a.getColor(0, Color.BLACK);
        float progress = a.getFloat(2, 0f);
        float strokeWidth = a.getFloat(1, 0f);
        // All reads must come before recycle, since the TypedArray goes back to a shared pool.
        a.recycle();

        mProgressPaint = new Paint();
        mProgressPaint.setColor(progressColour);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(strokeWidth);

        mGreyLoadingPaint = new Paint();
        mGreyLoadingPaint.setColor(ContextCompat.getColor(getContext(), R.color.iron));
        mGreyLoadingPaint.setStyle(Paint.Style.STROKE);
        mGreyLoadingPaint.setStrokeWidth(strokeWidth);

        mTrianglePaint = new Paint();
        mTrianglePaint.setColor(progressColour);
        mTrianglePaint.setStyle(Paint.Style.FILL);
        mTrianglePaint.setStrokeWidth((float) 5);

        updateProgress(progress);
    }

    /**
     * Maps a 0 to 1 fraction onto degrees of arc: 0.25 gives 90 and 1 a full circle. Values below
     * 0 or above 1, such as 1.5, are drawn as a full circle rather than rejected.
     */
    public void updateProgress(float progress) {
        if (progress < 0 || progress > 1) {
            progress = 1;
        }
        mSweepAngle = ((float) (progress)) * 360;
        invalidate();
    }

    public void updateFunction(ProgressCircleFunction function) {
        // Expected on the main thread, as it cancels the loading timer and redraws the view.
        Util.verifyMainThread();
        mFunction = function;
        // Cancelling here stops a loading spin whenever any mode is chosen; the loading start
        // angle keeps its last value.
        Util.safeUnsubscribe(mLoadingDisposable);
        mLoadingDisposable = null;
        updateProgress(0.0f);
        invalidate();
    }

    public void startLoading() {
        // Ticks every 100 ms on the main thread and moves the arc 18 degrees, so one turn takes 20
        // ticks or 2 seconds. The movement is only visible in LOADING mode, which updateFunction
        // must set first.
        mLoadingDisposable = Observable.interval(100, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance()).subscribe((i) -> {
                    mLoadingStartAngle += LOADING_SWEEP_ANGLE;
                    invalidate();
                }
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Bounds are inset by padding so the stroke stays inside the view.
        mRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

        switch (mFunction) {
            case PROGRESS:
                // Android measures angles clockwise from three o'clock, so 270 starts at the top
                // and positive sweeps run clockwise.
                canvas.drawArc(mRect, START_ANGLE_POINT, mSweepAngle, false, mProgressPaint);
                break;
            case LOADING:
                double radius = getWidth() / 2.0;
                // Grey full ring behind the moving arc, centred in the view, with a radius of half
                // the width less the start padding.
                canvas.drawCircle((float) radius, (float) (getHeight() / 2.0), (float) (radius - getPaddingStart()), mGreyLoadingPaint);
                canvas.drawArc(mRect, mLoadingStartAngle, LOADING_SWEEP_ANGLE, false, mProgressPaint);
                break;
            case REFRESH:
                canvas.drawArc(mRect, START_ANGLE_POINT, RETRY_SWEEP_ANGLE, false, mProgressPaint);

                // Arrowhead corners are derived from the width and left padding. A and C share a y
                // value and B and C share an x value, so the triangle has its right angle at C.
                // Its vertical leg is (width plus left padding) divided by 7.
                double center = (double) (getWidth() + getPaddingLeft() * 5) / 2.0;
                double physicalTopXDifference = (double) (getWidth() + getPaddingLeft()) / 7.0;

                double x = center - Math.sin(RETRY_SWEEP_ANGLE) * center - (physicalTopXDifference / 2.0);
                double y = center - Math.cos(RETRY_SWEEP_ANGLE) * center - ((double) physicalTopXDifference / 2.0);

                mTriangleA.set((int) x + getPaddingLeft() / 2, (int) y);
                mTriangleB.set((int) (x + physicalTopXDifference), (int) (y + physicalTopXDifference));
                mTriangleC.set((int) (x + physicalTopXDifference), (int) y);

                path.reset();
                path.setFillType(Path.FillType.EVEN_ODD);
                path.moveTo(mTriangleB.x, mTriangleB.y);
                path.lineTo(mTriangleC.x, mTriangleC.y);
                path.lineTo(mTriangleA.x, mTriangleA.y);
                path.close();

                canvas.drawPath(path, mTrianglePaint);
                break;
        }
    }
}
