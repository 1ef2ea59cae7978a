/*
 * Holds an X and a Y phase that chart drawing can scale by, and drives each from 0 to 1 with an
 * ObjectAnimator. The animator writes through setPhaseX or setPhaseY and calls the shared update
 * listener on each frame so the chart can redraw.
 */
package com.github.mikephil.charting.animation;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;

import androidx.annotation.RequiresApi;

public class ChartAnimator {

    /**
     * Both phases start at 1, so a chart that is never animated reads full progress.
     */
    public float phaseY = 1f;
    public float phaseX = 1f;

    public ValueAnimator.AnimatorUpdateListener updateListener;

    @RequiresApi(11)
    public ChartAnimator(ValueAnimator.AnimatorUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    /**
     * Animates values along the X axis, in a linear fashion.
     *
     * @param duration animation duration
     */
    @RequiresApi(11)
    public void animateX(int duration) {
        // LINEAR returns its input, so the phase grows evenly with elapsed time.
        animateX(duration, EasingFunctions.LINEAR);
    }

    /**
     * Animates values along the Y axis, in a linear fashion.
     *
     * @param duration animation duration
     */
    @RequiresApi(11)
    public void animateY(int duration) {
        animateY(duration, EasingFunctions.LINEAR);
    }

    @RequiresApi(11)
    public final ObjectAnimator createPhaseXAnimator(int duration, EasingFunctions.EasingInterpolator easing) {
        // ObjectAnimator finds setPhaseX by reflection from the property name, so renaming that
        // setter stops the animation from changing phaseX.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(this, "phaseX", 0f, 1f);
        animatorX.setInterpolator(easing);
        animatorX.setDuration(duration);
        return animatorX;
    }

    @RequiresApi(11)
    public final ObjectAnimator createPhaseYAnimator(int duration, EasingFunctions.EasingInterpolator easing) {
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(this, "phaseY", 0f, 1f);
        animatorY.setInterpolator(easing);
        animatorY.setDuration(duration);
        return animatorY;
    }

    /**
     * ///
     * *.  补间动画
     * *
     * ///
     *
     * @param duration 持续时长
     * @param easing   EasingFunction
     */
    @RequiresApi(11)
    public void animateX(int duration, EasingFunctions.EasingInterpolator easing) {
        // The created animator has no listener; this method adds updateListener before starting,
        // while direct callers of createPhaseXAnimator must attach and start it themselves.
        ObjectAnimator animatorX = createPhaseXAnimator(duration, easing);
        animatorX.addUpdateListener(updateListener);
        animatorX.start();
    }

    /**
     * ///
     * *.  补间动画
     * *
     * ///
     *
     * @param duration 持续时长
     * @param easing   EasingFunction
     */
    @RequiresApi(11)
    public void animateY(int duration, EasingFunctions.EasingInterpolator easing) {
        // Runs independently of any X animation; calling both animates the two phases at once,
        // each reporting to the same listener.
        ObjectAnimator animatorY = createPhaseYAnimator(duration, easing);
        animatorY.addUpdateListener(updateListener);
        animatorY.start();
    }

    public void setPhaseY(float phase) {
        phaseY = phase;
    }

    public void setPhaseX(float phase) {
        phaseX = phase;
    }

    /**
     * Gets the Y phase.
     */
    public float getPhaseY() {
        return phaseY;
    }

    /**
     * Gets the X phase.
     */
    public float getPhaseX() {
        return phaseX;
    }
}
