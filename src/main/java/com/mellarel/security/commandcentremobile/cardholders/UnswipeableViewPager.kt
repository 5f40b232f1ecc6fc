/*
 * A ViewPager that refuses every touch, so users cannot swipe between pages; pages change only
 * through code.
 */
package com.mellarel.security.commandcentremobile.cardholders

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class UnswipeableViewPager : ViewPager {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Returning false lets touches reach the child pages instead of the pager taking them for a
     * swipe.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    override fun onTouchEvent(ev: MotionEvent) = false
}
