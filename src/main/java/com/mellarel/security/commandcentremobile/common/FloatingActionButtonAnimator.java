/*
 * Shows or hides a floating button by scaling, rotating and fading it. Both methods return an
 * animator so callers can chain on it.
 */
package com.mellarel.security.commandcentremobile.common;

import android.view.View;
import android.view.ViewPropertyAnimator;

public class FloatingActionButtonAnimator {

    public static ViewPropertyAnimator show(final View fabView) {
        // Only a view that is not yet visible gets the grow-in animation. A visible view gets its
        // plain animator back, so repeated show calls add nothing.
        if (fabView.getVisibility() != View.VISIBLE) {
            fabView.setVisibility(View.VISIBLE);
            return fabView.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .rotation(0f)
                    .alpha(1f);
        }
        return fabView.animate();
    }

    public static ViewPropertyAnimator hide(final View fabView) {
        if (fabView.getVisibility() == View.VISIBLE) {
            return fabView.animate()
                    .scaleX(0f)
                    .scaleY(0f)
                    .rotation(-90f)
                    .alpha(0f)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The view stays VISIBLE while it shrinks and is marked INVISIBLE only
                            // once the animation ends.
                            fabView.setVisibility(View.INVISIBLE);
                        }
                    });
        }
        return fabView.animate();
    }
}
