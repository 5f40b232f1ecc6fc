package com.mellarel.security.commandcentremobile.common;

import android.animation.Animator;

/**
 * Unified animation end listener. Can be used to declare an anonymous implementation with complex logic
 */
public interface AnimationEndListener extends Animator.AnimatorListener {
}
