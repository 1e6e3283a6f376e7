/*
 * Draws the whole dashboard and turns touches into CarState changes. Every constructor sizes the
 * view to the default display and calls setupLayout. setupLayout builds the gauge panel and
 * steering control picked by CarState.panelType and steeringType, fits the 800 by 480 design with
 * one scale factor, and loads the button images from the current state. onTouchEvent hit-tests
 * each pressed pointer against the steering control and the gear, brake, light and reverse areas.
 * The pointer that presses the steering control is held in controlPointerId until it lifts or the
 * gesture is cancelled, and its moves drive the panel's target angle and CarState.steerAngle.
 */
package com.lanvabex.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * The view responsible for drawing all the gauges, meters, etc.
 */
public class ViewControl extends View  {

    /**
     * Size of the default display rather than the measured view, so the layout assumes a
     * full-screen view.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Scaled corners of the gear buttons, computed in setupLayout from the same design coordinates
     * the hit tests use.
     */
    private int gearUpLeft;
    private int gearUpTop;
    private int gearUpRight;
    private int gearUpBottom;

    private int gearDownLeft;
    private int gearDownTop;
    private int gearDownRight;
    private int gearDownBottom;

    private Drawable backgroundDrawable;
    private Drawable gearDrawable;
    private Drawable gearBoxDrawable;
    private Drawable breakDrawable;
    private Drawable lightDrawable;
    private Drawable reverseDrawable;
    private Drawable cruiseDrawable;

    /**
     * Smaller of the width and height ratios to the design size, applied to both axes.
     */
    private double scale;

    /**
     * The layout is designed as landscape 800 by 480.
     */
    private final int designHeight = 480;
    private final int designWidth = 800;

    private Paint paint = new Paint();

    private int mode = 1;

    // 0xFF means no pointer currently holds the steering control
    private int controlPointerId = 0xFF;

    private boolean connected = false;

    /**
     * Replaced through rebuildCarPanel, setCarPanel and recreateSteeringControl; both are null
     * after detach.
     */
    GaugeView carPanel;
    SteeringControl steeringControl;

    public ViewControl(Context context) {
        super(context);
        Display display = ((WindowManager)context.
                getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();

        setupLayout(context, display.getWidth(), display.getHeight());
    }

    public ViewControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        Display display = ((WindowManager)context.
                getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();

        setupLayout(context, display.getWidth(), display.getHeight());
    }

    public ViewControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Display display = ((WindowManager)context.
                getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();

        setupLayout(context, display.getWidth(), display.getHeight());
    }

    private int scaleX(int value){
        return (int) (value * scale);
    }

    private int scaleY(int value){
        return (int) (value * scale);
    }

    /**
     * Open to the left and bottom: any point left of design x 118 and below design y 384 counts, a
     * wider area than the drawn brake image, which starts at x 45.
     */
    private boolean isOnBreak(float x, float y){
        if(x < scaleX(118) && y > scaleY(384))
            return true;
        else
            return false;
    }

    /**
     * Matches the reverse image bounds exactly, with edges excluded.
     */
    private boolean isOnReverse(float x, float y){
        if(x > scaleX(140) && x < scaleX(202) && y > scaleY(389) && y < scaleY(451))
            return true;
        else
            return false;
    }

    private boolean isOnLight(float x, float y){
        if(x > scaleX(50) && x < scaleX(112) && y > scaleY(137) && y < scaleY(199))
            return true;
        else
            return false;
    }

    /**
     * Top-right square of 60 design units, widened by 20 px on its left and bottom sides.
     */
    private boolean isOnTopRight(float x, float y){
        if(x > viewWidth - 20 - scaleX(60) && y < scaleY(60) + 20)
            return true;
        else
            return false;
    }

    /**
     * The gear up and gear down areas share x 30..145 and leave a gap between design y 275 and 320
     * where neither fires.
     */
    private boolean isOnGearUp(float x, float y){
        return x < scaleX(145) && x > scaleX(30) && y < scaleY(275) && y > scaleY(210);
    }

    private boolean isOnGearDown(float x, float y){
        return x < scaleX(145) && x > scaleX(30) && y < scaleY(370) && y > scaleY(320);
    }

    /**
     * Logs on every call, including once per pointer on each move.
     */
    private int getControlTouchPtrId(){
        Logger.logError("getControlTouchPtrId - controlTouchPtrId = " + controlPointerId);
        return controlPointerId;
    }

    /**
     * The old control is disposed first so its sensor listeners and pending callbacks stop.
     * steeringType 0 gives the touch wheel and 1 the tilt wheel; any other value leaves
     * steeringControl null.
     */
    public void recreateSteeringControl(){
        if (steeringControl != null){
            steeringControl.dispose();
            steeringControl = null;
        }
        switch (CarState.INSTANCE.steeringType) {
            case 0:
                steeringControl = new SteeringWheel(getContext(), viewWidth, viewHeight, CarState.INSTANCE.panelType, this);
                break;
            case 1:
                steeringControl =
                        new SensorSteeringWheel(getContext(), viewWidth, viewHeight, this);
                break;
        }
    }

    public void setupLayout(Context context, int width, int height){
        Logger.logError("ViewControlSteering+++ H:" + height + "+++ W:" + width);

        setFocusable(true);
        setFocusableInTouchMode(true);

        viewHeight = height;
        viewWidth = width;

        // The panel and steering control are built from the raw size before this view's scale
        // exists; each is handed the width and height itself.
        rebuildCarPanel();

        recreateSteeringControl();

        scale = 1;

        // For 1280 by 720 the ratios are 1.6 and 1.5, so scale is 1.5 and the scaled design spans
        // 1200 by 720, while the background fills all 1280.
        double w_s = (double)viewWidth / designWidth;
        double h_s = (double)viewHeight / designHeight;

        if (w_s <= h_s)
            scale = w_s;
        else
            scale = h_s;

        gearUpLeft = (int)(30 * scale);
        gearUpTop = (int)(210 * scale);
        gearUpRight = (int)(145 * scale);
        gearUpBottom = (int)(275 * scale);

        gearDownLeft = (int)(30 * scale);
        gearDownTop = (int)(320 * scale);
        gearDownRight = (int)(145 * scale);
        gearDownBottom = (int)(370 * scale);

        backgroundDrawable = context.getResources().getDrawable(R.drawable.background);
        backgroundDrawable.setBounds(0, 0, viewWidth, viewHeight);

        gearBoxDrawable = context.getResources().getDrawable(R.drawable.gear_box);
        gearBoxDrawable.setBounds(scaleX(32), scaleY(235), scaleX(152), scaleY(361));

        // Button images start from the shared state, so a rebuilt view shows the reverse, cruise,
        // brake and light settings already in force; the gear image starts neutral.
        setDrawableReverse(CarState.INSTANCE.reverseOn);
        setDrawableCruise(CarState.INSTANCE.cruiseOn);
        setDrawableGear(0);
        setDrawableBreak(CarState.INSTANCE.breakOn);
        setDrawableLight(CarState.INSTANCE.lightOn);

        paint.setStrokeWidth(15);
    }

    /**
     * The old panel is released before replacement. Panel types 1 and 2 both use FiatGauge; any
     * value outside 0 to 3 leaves carPanel null.
     */
    public void rebuildCarPanel() {
        if (carPanel != null) {
            carPanel.release();
            carPanel = null;
        }
        switch (CarState.INSTANCE.panelType) {
            case 0:
                carPanel = new DashboardPanel(getContext(), viewWidth, viewHeight, this);
                break;
            case 1:
            case 2:
                carPanel = new FiatGauge(getContext(), viewWidth, viewHeight, this);
                break;
            case 3:
                carPanel = new SpeedGauge(getContext(), viewWidth, viewHeight, this);
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Logger.logError("onDetachedFromWindow");

        // Clears each drawable's callback and drops the references, then releases the panel and
        // disposes the steering control, so the tilt wheel stops listening to sensors.
        backgroundDrawable.setCallback(null);
        gearDrawable.setCallback(null);
        gearBoxDrawable.setCallback(null);
        breakDrawable.setCallback(null);
        lightDrawable.setCallback(null);
        reverseDrawable.setCallback(null);
        cruiseDrawable.setCallback(null);

        backgroundDrawable = null;
        gearDrawable = null;
        gearBoxDrawable = null;
        breakDrawable = null;
        lightDrawable = null;
        reverseDrawable = null;
        cruiseDrawable = null;

        carPanel.release();
        steeringControl.dispose();

        carPanel = null;
        steeringControl = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();

        // Paint order is stacking order: the steering control is drawn last, on top of everything.
        backgroundDrawable.draw(canvas);

        gearBoxDrawable.draw(canvas);
        gearDrawable.draw(canvas);

        reverseDrawable.draw(canvas);
        cruiseDrawable.draw(canvas);
        lightDrawable.draw(canvas);

        breakDrawable.draw(canvas);

        carPanel.draw(canvas);
        steeringControl.draw(canvas);
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        Logger.logError("onStartTemporaryDetach");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // The action index picks the pointer that changed, so for a second finger going down or up
        // these are its coordinates and id, not the first finger's.
        x = event.getX(event.getActionIndex());
        y = event.getY(event.getActionIndex());
        int pointerId = event.getPointerId(event.getActionIndex());

        // Masking strips the pointer index packed into the action.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                Logger.logError("MotionEvent.ACTION_POINTER_DOWN");

                x = event.getX(event.getActionIndex());
                y = event.getY(event.getActionIndex());
                pointerId = event.getPointerId(event.getActionIndex());

                Logger.logError("MotionEvent.ACTION_POINTER_DOWN x ="+x +",y ="+y + "id="+ pointerId );

            // A second finger going down falls through into this case, so every new pointer is
            // hit-tested the same way.
            case MotionEvent.ACTION_DOWN:

                // Only a free steering control can be claimed; the first pointer that hits it owns
                // it until released.
                if (getControlTouchPtrId() == 0xFF) {
                    Logger.logError("On Controllor ");

                    // Both supported control types are handled alike; any other implementation is
                    // never claimed.
                    if (steeringControl instanceof  SensorSteeringWheel){
                        if (steeringControl.hitTest(x, y)) {

                            if (controlPointerId == 0xFF) {
                                controlPointerId = pointerId;
                            }

                            steeringControl.onTouchDown(x, y);
                            carPanel.startSweep();
                        }
                    } else if (steeringControl instanceof  SteeringWheel){
                        if (steeringControl.hitTest(x, y)) {

                            if (controlPointerId == 0xFF) {
                                controlPointerId = pointerId;
                            }

                            steeringControl.onTouchDown(x, y);
                            carPanel.startSweep();
                        }
                    }
                }
                // Button checks run for every new pointer, whether or not it also claimed the
                // steering.
                if (isOnGearUp(x, y)) {
                    carPanel.gearUp();
                    CarState.INSTANCE.reverseOn = false;

                    // A gear button clears reverse and sets gearState to forward only while the
                    // steering is held; its image stays until a non-steering pointer lifts.
                    if (controlPointerId != 0xFF) {
                        CarState.INSTANCE.gearState = 1;
                    }

                    setDrawableReverse(CarState.INSTANCE.reverseOn);
                    setDrawableGear(1);

                    Logger.logError("isOnGearUp");

                    invalidate(30, 210, 145, 275);
                }

                if (isOnGearDown(x, y)) {

                    carPanel.gearDown();
                    CarState.INSTANCE.reverseOn = false;

                    if (controlPointerId != 0xFF) {
                        CarState.INSTANCE.gearState = 1;
                    }

                    setDrawableReverse(CarState.INSTANCE.reverseOn);
                    setDrawableGear(2);

                    Logger.logError("isOnGearDown");

                    invalidate(30, 320, 145, 370);
                }

                // Pressing the brake sets breakOn, switches audio to mode 2 and stops the sweep;
                // it is cleared when any pointer other than the steering one lifts.
                if (isOnBreak(x, y)) {
                    CarState.INSTANCE.breakOn = true;
                    setDrawableBreak(CarState.INSTANCE.breakOn);

                    AudioPlayerService.getInstance().setMode(2);

                    carPanel.stopSweep();

                    Logger.logError("isOnBreak");
                }

                if (isOnLight(x, y)) {
                    if(CarState.INSTANCE.lightOn){
                        CarState.INSTANCE.lightOn = false;
                    } else {
                        CarState.INSTANCE.lightOn = true;
                    }

                    setDrawableLight(CarState.INSTANCE.lightOn);
                }

                if(isOnReverse(x, y)){
                    // Reverse is ignored while cruise is on. Otherwise it toggles, moving
                    // gearState between 2 and 1 only if the steering is engaged, and sets the
                    // panel gear to 0 for reverse or 1 for forward.
                    if(CarState.INSTANCE.cruiseOn){

                    } else {
                        if(!CarState.INSTANCE.reverseOn){
                            CarState.INSTANCE.reverseOn = true;

                            if(steeringControl.isEngaged())
                                CarState.INSTANCE.gearState = 2;
                            carPanel.setGear(0);
                        } else {
                            CarState.INSTANCE.reverseOn = false;

                            if(steeringControl.isEngaged())
                                CarState.INSTANCE.gearState = 1;
                            mode = 1;
                            carPanel.setGear(1);
                        }

                        setDrawableReverse(CarState.INSTANCE.reverseOn);
                    }
                }

                if(isOnTopRight(x, y)){
                }

                // Redraws the whole view after any press.
                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                Logger.logError("MotionEvent.ACTION_POINTER_UP");
                // Lifting the steering pointer frees it and recenters the needle; after
                // onTouchReleased, gearState is set to 1 in cruise with the sweep left running,
                // otherwise to 0 with the sweep stopped. Any other pointer is taken as a released
                // button: brake off, gear image neutral, and audio mode 3 and the sweep resume if
                // the steering is still held.
                if (pointerId == getControlTouchPtrId()) {

                    controlPointerId = 0xFF;

                    steeringControl.onTouchReleased();

                    carPanel.setTargetAngle(0);

                    if (CarState.INSTANCE.cruiseOn) {
                        CarState.INSTANCE.gearState = 1;
                    } else {
                        CarState.INSTANCE.gearState = 0;

                        carPanel.stopSweep();
                    }
                } else {
                    CarState.INSTANCE.breakOn = false;
                    setDrawableBreak(CarState.INSTANCE.breakOn);
                    setDrawableGear(0);

                    if (controlPointerId != 0xFF) {
                        AudioPlayerService.getInstance().setMode(3);
                        carPanel.startSweep();
                    }
                }

                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                Logger.logError("MotionEvent.ACTION_UP");
                // Same handling as a secondary pointer going up, applied to the last finger
                // leaving the screen.
                if (pointerId == getControlTouchPtrId()) {

                    controlPointerId = 0xFF;

                    steeringControl.onTouchReleased();

                    carPanel.setTargetAngle(0);

                    if (CarState.INSTANCE.cruiseOn) {
                        CarState.INSTANCE.gearState = 1;
                    } else {
                        CarState.INSTANCE.gearState = 0;

                        carPanel.stopSweep();
                    }
                } else {
                    CarState.INSTANCE.breakOn = false;
                    setDrawableBreak(CarState.INSTANCE.breakOn);
                    setDrawableGear(0);

                    if (controlPointerId != 0xFF) {
                        AudioPlayerService.getInstance().setMode(3);
                        carPanel.startSweep();
                    }
                }

                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                // Cancel resets steering, brake and gear image without the cruise check, so the
                // sweep stops even in cruise.
                controlPointerId = 0xFF;
                CarState.INSTANCE.breakOn = false;
                setDrawableBreak(CarState.INSTANCE.breakOn);
                setDrawableGear(0);

                steeringControl.onTouchReleased();
                carPanel.setTargetAngle(0);
                carPanel.stopSweep();

                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:

                // A move event carries every pointer, so the steering pointer is found by id. The
                // touch wheel is given its position; the tilt wheel ignores it because its values
                // come from the sensors. Either way, the offset sets the panel's target angle and
                // the gear goes to CarState.steerAngle.
                int size = event.getPointerCount();
                for (int i = 0; i < size; i++) {
                    float xP = event.getX(i);
                    float yP = event.getY(i);
                    if (event.getPointerId(i) == getControlTouchPtrId()) {
                        if (steeringControl instanceof SteeringWheel) {
                            ((SteeringWheel) steeringControl).onMove(xP, yP);
                        } else if (steeringControl instanceof SensorSteeringWheel) {

                        }
                        int offset = steeringControl.getSteerOffset();
                        carPanel.setTargetAngle(offset);

                        int gear = steeringControl.getSteerGear();
                        CarState.INSTANCE.steerAngle = gear;

                    }

                }

                invalidate();
                break;

            default:
                break;
        }

        // Every event is consumed, so the view keeps receiving the rest of each gesture.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Logger.logError("onWindowFocusChanged = " + hasWindowFocus);
    }

    /**
     * Passes the battery level on to the car panel.
     * @param value
     */
    public void setBatteryLevel(int value) {
        // Levels arriving while no panel exists are dropped.
        if (carPanel != null) {
            carPanel.setBatteryLevel(value);
        }
    }

    /**
     * Same construction as rebuildCarPanel but from the given type; CarState.panelType is left
     * unchanged.
     */
    public void setCarPanel(int type) {
        if (carPanel != null) {
            carPanel.release();
            carPanel = null;
        }
        switch (type) {
            case 0:
                carPanel = new DashboardPanel(getContext(), viewWidth, viewHeight, this);
                break;
            case 1:
            case 2:
                carPanel = new FiatGauge(getContext(), viewWidth, viewHeight, this);
                break;
            case 3:
                carPanel = new SpeedGauge(getContext(), viewWidth, viewHeight, this);
                break;
        }
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        invalidate();
    }

    public void setLightIconVisiblity(boolean on) {
        invalidate();
    }

    /**
     * Each setter loads a fresh drawable and sets its bounds from scale, so it must run after
     * scale is computed.
     */
    protected void setDrawableBreak(boolean pressed){
        breakDrawable = null;
        if(pressed){

            breakDrawable = getResources().getDrawable(R.drawable.break_pressed);
        } else {
            breakDrawable = getResources().getDrawable(R.drawable.break_normal);
        }
        breakDrawable.setBounds(scaleX(45), scaleY(384), scaleX(118), scaleY(456));
    }


    // 1 = gear up, 2 = gear down, anything else = neutral
    protected void setDrawableGear(int gear){
        gearDrawable = null;
        switch (gear){
            case 1:
                gearDrawable = getResources().getDrawable(R.drawable.gear_up);
                break;
            case 2:
                gearDrawable = getResources().getDrawable(R.drawable.gear_down);
                break;
            default:
                gearDrawable = getResources().getDrawable(R.drawable.gear_normal);
                break;
        }

        // One image covers both gear buttons, from design y 216 to 381.
        gearDrawable.setBounds(scaleX(49), scaleY(216), scaleX(110), scaleY(381));
    }

    protected void setDrawableReverse(boolean on){
        reverseDrawable = null;
        if(on){
            reverseDrawable = getResources().getDrawable(R.drawable.reverse_on);
        } else {
            reverseDrawable = getResources().getDrawable(R.drawable.reverse_off);
        }
        reverseDrawable.setBounds(scaleX(140), scaleY(389), scaleX(202), scaleY(451));
    }

    protected void setDrawableCruise(boolean on){
        cruiseDrawable = null;
        if(on){
            cruiseDrawable = getResources().getDrawable(R.drawable.cruise_on);
        } else {
            cruiseDrawable = getResources().getDrawable(R.drawable.cruise_off);
        }
        cruiseDrawable.setBounds(scaleX(48), scaleY(58), scaleX(115), scaleY(125));
    }

    protected void setDrawableLight(boolean on){
        lightDrawable = null;
        if(on){
            lightDrawable = getResources().getDrawable(R.drawable.light_on);
        } else {
            lightDrawable = getResources().getDrawable(R.drawable.light_off);
        }
        lightDrawable.setBounds(scaleX(50), scaleY(137), scaleX(112), scaleY(199));
    }
}
