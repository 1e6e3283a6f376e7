/*
 * Contract the dashboard view uses to hit-test, press, release, read steering values from, draw
 * and dispose a steering input.
 */
package com.lanvabex.dashboard;

import android.graphics.Canvas;

public interface SteeringControl {
    boolean hitTest(float x, float y);
    void onTouchDown(float x, float y);
    void onTouchReleased();
    int getSteerOffset();
    int getSteerGear();
    boolean isEngaged();
    void draw(Canvas canvas);
    void dispose();
}
