/*
 * Wraps the control screen's root view and forwards connection, battery-level, steering and
 * car-panel updates to the ViewControl inside its first child. The child is captured in
 * onAttachedToWindow, so every forwarding call before attachment does nothing. Attaching then
 * reapplies the connection flag and battery level from CarState.INSTANCE, which restores updates
 * made too early. A Scroller with a linear interpolator is polled every 20 ms through the handler
 * and updates scrollX with a redraw while it still moves.
 */
package com.lanvabex.dashboard;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class ControlLayout extends LinearLayout {

    public enum PanelState {
        CLOSED, OPEN, CLOSING, OPENING
    }

    /**
     * Current horizontal offset copied from the scroller on each update.
     */
    protected int scrollX = 0;
    protected PanelState state = PanelState.CLOSED;
    protected Scroller scroller = new Scroller(getContext(), new LinearInterpolator());
    protected Runnable scrollRunnable = new ScrollRunnable();
    protected Handler handler = new Handler();

    private View childView;

    public ControlLayout(Context context) {
        super(context);
    }

    public ControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ControlLayout(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    protected class ScrollRunnable implements Runnable {

        @Override
        public void run() {
            updateScroll(scroller.computeScrollOffset());
        }

    }

    /**
     * Copies the scroller's current x and redraws. While computeScrollOffset reports motion, it
     * posts itself again after 20 ms, so the offset advances in steps until the scroll ends.
     */
    private void updateScroll(boolean continueScrolling) {
        scrollX = scroller.getCurrX();
        Logger.logDebug("scrollerOffset = " + scrollX);
        invalidate();
        if (continueScrolling) {
            handler.postDelayed(scrollRunnable, 20);
        }
    }

    public void refresh() {
        if (childView != null) {
            ViewControl viewControl = childView.findViewById(R.id.view_control);
            viewControl.recreateSteeringControl();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The ViewControl is searched for inside this first child on each forwarding call.
        childView = this.getChildAt(0);
        setConnected(CarState.INSTANCE.autoStart);
        setBatteryLevel(CarState.INSTANCE.batteryLevel);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }

    public void setBatteryLevel(int level) {
        if (childView != null) {
            ViewControl viewControl = childView.findViewById(R.id.view_control);
            viewControl.setBatteryLevel(level);
        }
    }

    public void setCarPanel(int level) {
        if (childView != null) {
            ViewControl viewControl = childView.findViewById(R.id.view_control);
            viewControl.rebuildCarPanel();
        }
    }

    public void setConnected(boolean state) {
        if (childView != null) {
            ViewControl viewControl = childView.findViewById(R.id.view_control);
            viewControl.setConnected(state);
        }
    }

    public void setLightIconVisiblity(boolean state) {
        if (childView != null) {
            ViewControl viewControl = childView.findViewById(R.id.view_control);
            viewControl.setLightIconVisiblity(state);
        }
    }
}
