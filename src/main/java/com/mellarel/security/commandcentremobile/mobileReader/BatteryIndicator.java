/*
 * Draws a battery icon from a level of 0 to 100: a rounded outline, a small terminal on the right
 * and an inner bar whose width follows the level, red below 20 and in the indicator colour
 * otherwise. Level and colour start from styled attributes, and setBatteryLevel and
 * setIndicatorColor change them and trigger a redraw. onDraw recomputes all geometry from the
 * canvas clip bounds every time.
 */
package com.mellarel.security.commandcentremobile.mobileReader;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.mellarel.security.commandcentremobile.R;

public class BatteryIndicator extends View {

    /**
     * A negative level, the default, makes onDraw return before drawing, so the view stays blank
     * until a level of zero or more is set.
     */
    private int mBatteryLevel = -1;
    private int mRedColor = 0;
    private int mGreenColor = 0;
    private int mBlueColor = 0;
    private int mAlpha = 0;
    private int mTextSize = 50;

    private Rect mRect;
    private Paint mTextPaint;
    private Paint mBatteryOutlinePaint;
    private Paint mBatteryFillPaint;

    /**
     * The body takes 94% of the width, and the terminal is a third of the height tall and starts a
     * third of the way down; lineWidth is the unit for every inset.
     */
    private static float batteryBodyWidthPercentage = 0.94f;
    private static float batteryPositiveSideHeightPercentage = 0.33f;
    private static float lineWidth = 1f;

    public BatteryIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.BatteryIndicator,
                0, 0
        );

        try {
            mBatteryLevel = a.getInteger(0, -1);
            // Without a colour attribute the default is black at alpha 1 of 255, so the outline
            // barely shows until a colour attribute is given or setIndicatorColor is called.
            int color = a.getColor(1, Color.argb(1, 0, 0, 0));
            mRedColor = Color.red(color);
            mGreenColor = Color.green(color);
            mBlueColor = Color.blue(color);
            mAlpha = Color.alpha(color);
            mTextSize = a.getInteger(2, 8);
            init();
        } finally {
            a.recycle();
        }
    }

    public void setBatteryLevel(int level) {

        // Redraws only on a real change, so repeating the same level costs nothing.
        if (mBatteryLevel != level) {
            mBatteryLevel = level;
            invalidate();
            requestLayout();
        }
    }

    public void setIndicatorColor(int redColor, int greenColor, int blueColor, int alpha) {

        mRedColor = redColor;
        mGreenColor = greenColor;
        mBlueColor = blueColor;
        mAlpha = alpha;
        // Only the outline paint is updated here; onDraw sets the fill colour from these fields on
        // every draw.
        mBatteryOutlinePaint.setColor(Color.argb(mAlpha, mRedColor, mGreenColor, mBlueColor));
        invalidate();

    }

    /**
     * The outline colour is set here from the values read in the constructor, and again by
     * setIndicatorColor. The fill colour is chosen on each draw.
     */
    private void init() {

        mBatteryOutlinePaint = new Paint();
        mBatteryOutlinePaint.setColor(Color.argb(mAlpha, mRedColor, mGreenColor, mBlueColor));
        mBatteryOutlinePaint.setStrokeWidth(4);
        mBatteryOutlinePaint.setStyle(Paint.Style.STROKE);

        mBatteryFillPaint = new Paint();
        mBatteryFillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mBatteryFillPaint.setStrokeWidth(1);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mBatteryLevel < 0)
            return;

        mRect = canvas.getClipBounds();
        int parentWidth = mRect.width();
        int parentHeight = mRect.height();

        float batteryX = (float) mRect.left + lineWidth;
        float batteryY = (float) mRect.top + lineWidth;

        // For 100x40 bounds at the origin, batteryX and batteryY are 1, batteryRight is
        // 100*0.94+1-1 = 94 and batteryBottom is 40+1-3 = 38.
        float batteryRight = ((float) parentWidth * batteryBodyWidthPercentage) + batteryX - lineWidth;
        float batteryBottom = (float) parentHeight + batteryY - (lineWidth * 3);

        //create battery outline
        canvas.drawRoundRect(batteryX, batteryY,
                batteryRight, batteryBottom, 8, 8, mBatteryOutlinePaint);

        // The terminal sits two units right of the body; for 100x40 it spans x 96 to 98 and y 13.2
        // to 26.4, centred vertically.
        float batteryPositiveX = ((float) parentWidth * batteryBodyWidthPercentage) + (float) mRect.left + (lineWidth * 2);
        float batteryPositiveY = (float) mRect.top + (float) parentHeight * batteryPositiveSideHeightPercentage;
        float batteryPositiveRight = batteryPositiveX + (lineWidth * 2);
        float batteryPositiveBottom = batteryPositiveY + ((float) parentHeight * batteryPositiveSideHeightPercentage);

        //create battery positive side
        canvas.drawRect(batteryPositiveX, batteryPositiveY,
                batteryPositiveRight, batteryPositiveBottom, mBatteryOutlinePaint);

        float batteryInnerX = batteryX + (lineWidth * 3);
        float batteryInnerY = batteryY + (lineWidth * 3);
        float batteryInnerRight;
        float batteryInnerBottom = batteryBottom - (lineWidth * 3);

        //create colored rectangle and switch between red and the indicator colour
        if (mBatteryLevel < 20) {
            mBatteryFillPaint.setColor(Color.RED);
            // The bar's right edge is the level's share of the body width less three units: level
            // 50 on 100x40 gives 94*50/100-3 = 44, and level 10 gives 6.4, drawn in red.
            batteryInnerRight = ((batteryRight - mRect.left) * mBatteryLevel / 100) + mRect.left - (lineWidth * 3);
        } else {
            mBatteryFillPaint.setColor(Color.argb(mAlpha, mRedColor, mGreenColor, mBlueColor));
            batteryInnerRight = ((batteryRight - mRect.left) * mBatteryLevel / 100) + mRect.left - (lineWidth * 3);
        }

        canvas.drawRoundRect(batteryInnerX, batteryInnerY, batteryInnerRight,
                batteryInnerBottom, 5, 5, mBatteryFillPaint);
    }
}
