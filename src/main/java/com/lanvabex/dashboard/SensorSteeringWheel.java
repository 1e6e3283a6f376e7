/*
 * Turns device tilt into steering. Accelerometer and magnetometer readings become orientation
 * angles in degrees, and the pitch, clamped to plus or minus 36, feeds the steer offset, the steer
 * gear and CarState.steerAngle on each reading. A pedal image at the bottom right is the touch
 * target. While the pedal is held, the pitch also rotates the drawn wheel; after release, a
 * Handler reposts ReturnToCenterTask every 50 ms until the rotation reaches zero. dispose cancels
 * that chain and unregisters the sensors.
 */
package com.lanvabex.dashboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.View;

public class SensorSteeringWheel implements SteeringControl, SensorEventListener {

    private Context context;
    private Drawable wheelDrawable;
    private Drawable oilNormalDrawable;
    private Drawable oilPressedDrawable;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private int viewWidth;
    private int viewHeight;
    private int centerX;
    private int centerY;
    /**
     * Rotation in degrees applied to the wheel image, kept within -90..90 by computeSteerAngle;
     * targetAngle mirrors it.
     */
    private volatile float targetAngle;
    private volatile float rollAngle;
    private double scale;
    /**
     * Latest reading from each sensor; both must have arrived before any orientation is computed.
     */
    float accelerometerValues[];
    float magneticFieldValues[];
    private int pedalLeft;
    private int pedalTop;
    private boolean touching = false;
    private double[] angles = new double[3];
    protected Runnable returnTask = new ReturnToCenterTask();
    /**
     * Created on the constructing thread, so that thread must have a Looper; the return steps run
     * on it.
     */
    protected Handler handler = new Handler();
    private long returnDelayMs = 50;

    private View view;

    /**
     * Indexed by CarState.panelType, so only types 0 to 3 are valid.
     */
    private final static int[] wheelImages = {
        R.drawable.drive_wheel_general,
        R.drawable.drive_wheel_general,
        R.drawable.drive_wheel_general,
        R.drawable.drive_wheel_general
    };

    public SensorSteeringWheel(Context context, int width, int height, View view){
        this.view = view;
        setup(context, width, height);
    }
    private int scaleX(int value){
        return (int) (value * scale);
    }

    private int scaleY(int value){
        return (int) (value * scale);
    }

    private void setup(Context context, int width, int height){
        viewWidth = width;
        viewHeight = height;
        this.context = context;

        scale = 1;
        // Fits the 800 by 480 design using the smaller ratio; for a 1280 by 720 view the ratios
        // are 1.6 and 1.5, so scale is 1.5.
        double w_s = viewWidth / 800.0;
        double h_s = viewHeight / 480.0;

        if (w_s <= h_s)
            scale = w_s;
        else
            scale = h_s;

        // The pedal sits 30 px in from the right and bottom edges; at scale 1.5 on 1280 by 720 it
        // is 147 by 264, with its top-left corner at 1103, 426.
        pedalLeft = viewWidth - scaleX(98) - 30;
        pedalTop = viewHeight - scaleY(176) - 30;

        oilNormalDrawable  = this.context.getResources().getDrawable(R.drawable.oil_normal);

        oilNormalDrawable.setBounds(
                pedalLeft,
                pedalTop,
                pedalLeft + scaleX(98),
                pedalTop + scaleY(176));

        oilPressedDrawable = this.context.getResources().getDrawable(R.drawable.oil_pressed);

        oilPressedDrawable.setBounds(
                pedalLeft,
                pedalTop,
                pedalLeft + scaleX(98),
                pedalTop + scaleY(176));

        wheelDrawable = this.context.getResources().getDrawable(wheelImages[CarState.INSTANCE.panelType]);
        // A 504-unit square whose center, (475, 265), is the pivot used for rotation in draw.
        wheelDrawable.setBounds(scaleX(223), scaleY(13), scaleX(727), scaleY(517));

        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);

        centerX = scaleX(475);
        centerY = scaleY(265);


        angles[0] = 0;
        angles[1] = 0;
        angles[2] = 0;

        view.invalidate();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
    /**
     * The cast truncates the pitch before tripling, so 20.7 degrees gives 60, and any pitch of 30
     * or more saturates at 90.
     */
    private void computeSteerAngle() {

        rollAngle = (int) angles[1] * 3;

        if (rollAngle >= 90) {
            rollAngle = 90;
        }

        if (rollAngle <= -90) {
            rollAngle = -90;
        }

        targetAngle = rollAngle;
    }

    /**
     * Angles under 20, which includes every negative angle, snap to 0; from 20 to 90 they drop by
     * 20 per call, so 90 passes through 70, 50, 30 and 10 to 0. The step reposts itself until the
     * angle is 0 or a new touch arrives.
     */
    private void returnToCenter() {
        if(rollAngle < 20 || rollAngle > 340){
            rollAngle = 0;
        } else {
            if(rollAngle <= 90){
                rollAngle -= 20;
            } else if (rollAngle >= 270){
                rollAngle +=20;
            }
        }

        targetAngle = rollAngle;

        if (!touching && rollAngle != 0) {
            handler.postDelayed(returnTask, returnDelayMs);
        }
        view.invalidate();
    }

    @Override
    public void onTouchReleased() {

        touching = false;

        handler.postDelayed(returnTask, returnDelayMs);

        // Letting go puts gear and steering back to neutral in the shared state.
        CarState.INSTANCE.steerAngle = 0;
        CarState.INSTANCE.gearState = 0;
        view.invalidate();

        // Audio mode 2 applies only while neither cruise nor a call is on.
        if(!CarState.INSTANCE.cruiseOn && !CarState.INSTANCE.callActive)
            AudioPlayerService.getInstance().setMode(2);
    }

    @Override
    public void onTouchDown(float x, float y) {
        touching = true;

        if (CarState.INSTANCE.reverseOn) {
            CarState.INSTANCE.gearState = 2;
        } else {
            CarState.INSTANCE.gearState = 1;
        }

        view.invalidate();

        // Mode 3 is the audio mode set for as long as the pedal is held.
        AudioPlayerService.getInstance().setMode(3);
    }

    @Override
    public int getSteerOffset() {
        // Truncated pitch times two, negated: a pitch of 20.5 gives -40, and the clamp limits the
        // result to -72..72.
        return -((int) angles[1] * 2);
    }

    @Override
    public int getSteerGear() {
        // Halves the truncated pitch by integer division, treats plus or minus 2 as a dead zone,
        // then shifts 2 toward zero: pitch 36 gives 16, pitch 5.9 gives 0, pitch -7 gives -1.
        int gear = (int)angles[1] / 2;

        if(gear <= 2 && gear >= -2){
            gear = 0;
        } else if (gear > 0) {
            gear -= 2;
        } else {
            gear += 2;
        }

        return gear;
    }


    @Override
    public boolean isEngaged() {
        return touching;
    }

    @Override
    public void draw(Canvas canvas){
        if (touching) {
            oilPressedDrawable.draw(canvas);
        } else {
            oilNormalDrawable.draw(canvas);
        }

        canvas.save();
        // Rotates about the wheel center; save and restore keep the rotation off whatever the
        // caller draws next.
        canvas.rotate(-rollAngle, centerX, centerY);
        wheelDrawable.setAlpha(255);
        wheelDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void dispose() {
        // Pending returns are removed first because returnToCenter calls view.invalidate, and view
        // is nulled below.
        handler.removeCallbacks(returnTask);

        context = null;

        oilPressedDrawable = null;
        oilNormalDrawable = null;

        sensorManager.unregisterListener(this);

        view = null;
    }

    @Override
    public boolean hitTest(float x, float y){
        return x > pedalLeft && x < pedalLeft + scaleX(98)
                && y > pedalTop && y < pedalTop + scaleY(176);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        //判断event类型是否为加速度
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            accelerometerValues = event.values;
        }
        if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
        {
            magneticFieldValues = event.values;
        }
        if ((accelerometerValues != null) && (magneticFieldValues != null) ) {
            float[] values = new float[3];
            float[] R = new float[9];
            // getRotationMatrix returns false when no matrix can be formed, as in free fall; the
            // reading is then dropped.
            if (SensorManager.getRotationMatrix(R, new float[9], accelerometerValues,
                    magneticFieldValues)) {

                SensorManager.getOrientation(R, values);
                double[] newAngles = new double[3];

                newAngles[0] = values[0] * 180.0F / Math.PI;
                newAngles[1] = values[1] * 180.0F / Math.PI;
                newAngles[2] = values[2] * 180.0F / Math.PI;

                // Redraws only when the pitch changed; view is null after dispose.
                if(angles[1] != newAngles[1] && view!=null)
                    view.invalidate();

                for (int i = 0; i < 3; i++) {
                    angles[i] = newAngles[i];
                }

                // Clamp the pitch to [-36, 36] degrees
                angles[1] = angles[1] > 36 ? 36 : angles[1];
                angles[1] = angles[1] < -36 ? -36 : angles[1];

                // Published on every reading, pressed or not, so the gear follows tilt even before
                // the pedal is held.
                CarState.INSTANCE.steerAngle = getSteerGear();

                if (touching) {
                    computeSteerAngle();
                }
            }

        }

    }

    protected class ReturnToCenterTask implements Runnable {
        @Override
        public void run() {
            returnToCenter();
        }
    }
}
