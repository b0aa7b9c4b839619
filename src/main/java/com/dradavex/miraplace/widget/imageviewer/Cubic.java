/*
 * Cubic ease-out: it returns start at time 0 and start + end at duration, decelerating toward the
 * end.
 */
package com.dradavex.miraplace.widget.imageviewer;

/**
 * Cubic easing.
 */
public class Cubic {
    public static float easeOut(float time, float start, float end, float duration) {
        return end * ((time = time / duration - 1) * time * time + 1) + start;
    }
}
