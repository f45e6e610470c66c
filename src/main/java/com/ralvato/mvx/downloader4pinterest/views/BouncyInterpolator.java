/*
 * Maps animation time t to progress as 1 − e^(−t/amplitude)·cos(frequency·t), which starts at 0
 * and swings around 1 as the exponential fades.
 */
package com.ralvato.mvx.downloader4pinterest.views;

import android.view.animation.Interpolator;

/**
 * A damped spring: overshoots 1 and settles on it, with amplitude setting how long the bounce
 * lasts and frequency how often it swings.
 */
public class BouncyInterpolator implements Interpolator {
    private final double amplitude;
    private final double frequency;

    public BouncyInterpolator(double amplitude, double frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        // Worked example: with amplitude 0.2 and frequency 20, at t = 0.2 the result is 1 −
        // e^−1·cos(4) ≈ 1 + 0.368·0.654 ≈ 1.24, an overshoot past 1.
        return (float) (1 - Math.exp(-time / amplitude) * Math.cos(frequency * time));
    }
}
