/*
 * Checks control rules that need no car link: dead zones, steps and limits of the touch and tilt
 * wheels, gear ranges of three gauges, a needle tick run after its panel is released, and the
 * first and last help pages. JUnit makes a fresh instance, and so a fresh AppHost and view, for
 * each test.
 */
package com.lanvabex.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class RulesTest {
    private final AppHost host = new AppHost();
    private final View view = new View(host.app);

    @Test
    public void touchWheelHasADeadZoneStepsOfFiveAndHoldsAtNinety() {
        host.audioService.initialize();
        for (int sign : new int[] {1, -1}) {
            // A fresh wheel for each sign, so the mirrored turns do not start from the earlier
            // turn's state.
            SteeringWheel wheel = new SteeringWheel(host.app, 800, 480, 3, view);
            // The touch starts at angle zero on a circle of radius 200 around (475, 265), since
            // 675 is 475 plus 200; every move stays on that circle, so each row's angle is the
            // turn from this point.
            wheel.onTouchDown(675, 265);
            // degrees, steer gear, offset
            double[][] turns = {{9.5, 0, -9}, {10.5, 1, -10}, {80.5, 15, -75}, {120, 16, -75}};
            for (double[] turn : turns) {
                double r = Math.toRadians(sign * turn[0]);
                // Screen y grows downwards, so a positive angle moves the finger up; with sign -1
                // the same rows expect negated gear and offset.
                wheel.onMove((float) (475 + 200 * Math.cos(r)), (float) (265 - 200 * Math.sin(r)));
                assertEquals(sign * (int) turn[1], wheel.getSteerGear());
                assertEquals(sign * (int) turn[2], wheel.getSteerOffset());
            }
        }
    }

    @Test
    public void tiltWheelClampsPitchAt36AndHasADeadZone() {
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        SensorSteeringWheel wheel = new SensorSteeringWheel(host.app, 800, 480, view);
        // One magnetometer reading is sent before the accelerometer readings, so both sensors have
        // reported.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[] {0, 30, -30}).build());
        // pitch, steer gear, offset
        double[][] tilts = {{60, 16, -72}, {-60, -16, 72}, {5.5, 0, -10}};
        for (double[] tilt : tilts) {
            double r = Math.toRadians(tilt[0]);
            // Gravity of 9.81 split by pitch: at 60 degrees y is about -8.50 and z about 4.91.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {0, (float) (-9.81 * Math.sin(r)), (float) (9.81 * Math.cos(r))}).build());
            assertEquals((int) tilt[1], wheel.getSteerGear());
            assertEquals((int) tilt[2], wheel.getSteerOffset());
        }
    }

    @Test
    public void gaugesKeepTheirGearsInRange() {
        GaugeView[] gauges = {new DashboardPanel(host.app, 800, 480, view),
                new FiatGauge(host.app, 800, 480, view), new SpeedGauge(host.app, 800, 480, view)};
        // Top gear of each gauge in array order; all three write the one shared
        // CarState.INSTANCE.speedMode.
        int[] tops = {6, 4, 4};
        for (int i = 0; i < gauges.length; i++) {
            // Three above the top is expected to be held at the top, and -2 below at zero.
            gauges[i].setGear(tops[i] + 3);
            assertEquals(tops[i], CarState.INSTANCE.speedMode);
            gauges[i].gearUp();
            assertEquals(tops[i], CarState.INSTANCE.speedMode);
            gauges[i].setGear(-2);
            assertEquals(0, CarState.INSTANCE.speedMode);
            gauges[i].gearDown();
            assertEquals(1, CarState.INSTANCE.speedMode);
            gauges[i].gearDown();
            assertEquals(1, CarState.INSTANCE.speedMode);
        }
    }

    @Test
    public void dashboardTickRunningAsThePanelIsReleasedEndsQuietly() {
        DashboardPanel panel = new DashboardPanel(host.app, 800, 480, view);
        panel.startSweep();
        // The tick is built while the sweep runs and run only after stopSweep and release; the
        // test passes when run returns without throwing.
        DashboardPanel.NeedleAnimator tick = panel.new NeedleAnimator();
        panel.stopSweep();
        panel.release();
        tick.run();
    }

    @Test
    public void helpPagesStopAtTheFirstAndTheLast() {
        HelpPageView help = new HelpPageView(host.app, 800, 480);
        // A left-edge touch on page 1 stays there; three right-edge touches from page 1 end on
        // page 3.
        AppHost.touch(help, MotionEvent.ACTION_DOWN, 40, 450);
        assertEquals(R.drawable.help_page1, shadowOf(help.pageDrawable).getCreatedFromResId());
        for (int i = 0; i < 3; i++) {
            AppHost.touch(help, MotionEvent.ACTION_DOWN, 770, 450);
        }
        assertEquals(R.drawable.help_page3, shadowOf(help.pageDrawable).getCreatedFromResId());
    }
}
