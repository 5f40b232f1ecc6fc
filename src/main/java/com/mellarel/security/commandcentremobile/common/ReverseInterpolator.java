/*
 * Runs an animation backwards by mirroring its progress.
 */
package com.mellarel.security.commandcentremobile.common;

import android.view.animation.Interpolator;

public class ReverseInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float paramFloat) {
        // Input 0.25 gives 0.75. The abs keeps values past 1, such as 1.2 giving 0.2, from going
        // negative.
        return Math.abs(paramFloat - 1f);
    }
}
