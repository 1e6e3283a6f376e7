/*
 * Robolectric tests of the control screen in an 800 by 480 dp landscape configuration. They drive
 * it with touch events at set coordinates and check the first byte that host.car last saw written
 * to each characteristic. Each test gets a fresh AppHost, which resets CarState and registers the
 * services, and most tests call open to go from the start screen through discovery into a
 * ControlActivity. Writes come from background threads, so assertions poll with waitFor, which
 * idles the main looper until the value appears or 15 s pass. Some tests read private fields
 * through ReflectionHelpers or send platform broadcasts directly to reach the activity's
 * receivers.
 */
package com.lanvabex.dashboard;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static com.lanvabex.dashboard.AppHost.touch;
import static com.lanvabex.dashboard.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.UUID;

import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ControlScreenTest {
    /** Second pointer down and up, pointer index 1. */
    static final int POINTER_1_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    /**
     * ACTION_POINTER_INDEX_SHIFT is 8, so index 1 adds 0x100: the up action 6 becomes 0x106 and
     * the down action 5 becomes 0x105.
     */
    static final int POINTER_1_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    /** The wheel is held on its rim, right of its center (475, 265). */
    static final float RIM_X = 675, RIM_Y = 265;

    /**
     * JUnit creates a new test instance per test method, so each test builds its own host and
     * starts from a car at rest.
     */
    private final AppHost host = new AppHost();
    private ControlActivity control;
    private ViewControl view;

    private void open() {
        control = host.openControlScreen();
        view = control.findViewById(R.id.view_control);
    }

    /**
     * Only the first byte of the last write is compared, and -1 means nothing has been written
     * yet.
     */
    private byte last(UUID uuid) {
        byte[] value = host.car.lastWritten(uuid);
        return value == null ? -1 : value[0];
    }

    private void awaitDrive(int code) {
        // code is cast to byte so that values above 127 compare with the signed byte; for example
        // 0xC2 becomes -62.
        waitFor(() -> last(BleConstants.driveUuid) == (byte) code);
    }

    /** Moves the wheel's pointer round the rim to degrees counter-clockwise from where it was held. */
    private void turnTo(double degrees) {
        // Places the pointer on a circle of radius 200 around (475, 265). y is subtracted because
        // screen y grows downward, so positive angles turn counter-clockwise on screen.
        double r = Math.toRadians(degrees);
        // For example, 0 degrees gives (675, 265), which is the held rim point, and 30 degrees
        // gives about (648.2, 165).
        touch(view, ACTION_MOVE, (float) (475 + 200 * Math.cos(r)), (float) (265 - 200 * Math.sin(r)));
    }

    @Test
    public void controlScreenFindsTheServiceAndSwitchesTheLightOn() {
        open();
        // The control characteristic must receive 1 after discovery.
        waitFor(() -> last(BleConstants.controlUuid) == 1);
        assertTrue(view.carPanel instanceof SpeedGauge);
    }

    @Test
    public void caridPicksTheGauge() {
        // Indexed by carId. Slot 2 is null and unused because only 0, 1 and 3 are tried.
        Class<?>[] gauges = {DashboardPanel.class, FiatGauge.class, null, SpeedGauge.class};
        for (int carId : new int[] {0, 1, 3}) {
            Intent intent = new Intent(host.app, ControlActivity.class).putExtra(BleConstants.carIdKey, carId);
            // Built directly, without the start screen or a car, so only the choice of panel is
            // checked.
            ControlActivity screen = Robolectric.buildActivity(ControlActivity.class, intent).setup().get();
            assertEquals(gauges[carId], ((ViewControl) screen.findViewById(R.id.view_control)).carPanel.getClass());
        }
    }

    @Test
    public void aPauseWithoutAStopLeavesTheWheelDriving() {
        open();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause and then resume with no stop between them; a rim touch afterwards must still write
        // drive code 50.
        instrumentation.callActivityOnPause(control);
        instrumentation.callActivityOnResume(control);
        touch(view, ACTION_DOWN, RIM_X, RIM_Y);
        awaitDrive(50);
    }

    @Test
    public void linkLostBeforeTheServiceIsFoundEndsTheCommandThread() throws InterruptedException {
        // Connected, so the thread waits to send the light, but no service found yet.
        CarState.INSTANCE.autoStart = true;
        CarState.INSTANCE.lightOn = true;
        Intent intent = new Intent(host.app, ControlActivity.class).putExtra(BleConstants.carIdKey, 3);
        // Only created and started, not resumed.
        ControlActivity screen = Robolectric.buildActivity(ControlActivity.class, intent).create().start().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The thread reference is taken before the disconnect so it can still be joined
        // afterwards.
        Thread commandThread = ReflectionHelpers.getField(screen, "commandThread");
        // Gives the command thread time to start and begin waiting.
        Thread.sleep(300);
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, host.car.device));
        shadowOf(Looper.getMainLooper()).idle();
        // The 2 s bound makes a thread that never ends fail the assertion instead of hanging the
        // test.
        commandThread.join(2000);
        assertFalse(commandThread.isAlive());
    }

    @Test
    public void holdingAndTurningTheWheelDrivesAndSteers() {
        open();
        touch(view, ACTION_DOWN, RIM_X, RIM_Y);
        // speedMode is 1-based, so the expected code is speedCodes at speedMode - 1.
        awaitDrive(control.speedCodes[CarState.INSTANCE.speedMode - 1]);
        // Turning to 30 degrees must write 0x81 to the steer characteristic, and turning to -30
        // must write 1.
        turnTo(30);
        waitFor(() -> last(BleConstants.steerUuid) == (byte) 0x81);
        turnTo(-30);
        turnTo(-30);
        waitFor(() -> last(BleConstants.steerUuid) == 1);
        touch(view, ACTION_UP, RIM_X, RIM_Y);
        awaitDrive(0);
        // Lets one second of main-looper time pass after release before checking that the steer
        // offset is back at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, view.steeringControl.getSteerOffset());
    }

    @Test
    public void gearUpChangesTheSpeedCode() {
        open();
        touch(view, ACTION_DOWN, RIM_X, RIM_Y);
        awaitDrive(50);
        // A second pointer at (90, 240), while the first still holds the rim, must raise speedMode
        // to 2 and write drive code 58.
        touch(view, POINTER_1_DOWN, RIM_X, RIM_Y, 90, 240);
        awaitDrive(58);
        assertEquals(2, CarState.INSTANCE.speedMode);
    }

    @Test
    public void holdingTheBrakeStopsAndLiftingItDrivesOn() {
        open();
        touch(view, ACTION_DOWN, RIM_X, RIM_Y);
        awaitDrive(50);
        // While a second pointer is held at (80, 420) the drive code is 0, and after it lifts the
        // code is 50 again.
        touch(view, POINTER_1_DOWN, RIM_X, RIM_Y, 80, 420);
        awaitDrive(0);
        touch(view, POINTER_1_UP, RIM_X, RIM_Y, 80, 420);
        awaitDrive(50);
    }

    @Test
    public void lightZoneTogglesTheLight() {
        open();
        waitFor(() -> last(BleConstants.controlUuid) == 1);
        // A tap at (80, 168) must turn the control byte from 1 to 0.
        touch(view, ACTION_DOWN, 80, 168);
        touch(view, ACTION_UP, 80, 168);
        waitFor(() -> last(BleConstants.controlUuid) == 0);
    }

    @Test
    public void reverseThenTheWheelDrivesBackwards() {
        open();
        // A tap at (170, 420) before holding the wheel changes the drive code from 50 to 0xC2.
        touch(view, ACTION_DOWN, 170, 420);
        touch(view, ACTION_UP, 170, 420);
        touch(view, ACTION_DOWN, RIM_X, RIM_Y);
        awaitDrive(0xC2);
    }

    @Test
    public void motionButtonSwapsInTiltSteeringThatSteersWithThePedalHeld() {
        open();
        SensorManager sensors = (SensorManager) control.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors are added before the click so they are present when the motion button swaps
        // in SensorSteeringWheel.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);

        control.findViewById(R.id.btn_motion).performClick();
        assertTrue(view.steeringControl instanceof SensorSteeringWheel);
        // In tilt mode a hold at (720, 360) drives with code 50.
        touch(view, ACTION_DOWN, 720, 360);
        awaitDrive(50);
        // Gravity tilted 20 degrees: pitch 20.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[] {0, 30, -30}).build());
        // The vector has length 9.8, close to standard gravity, and atan(3.35 / 9.21) is 20.0
        // degrees.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0, -3.35f, 9.21f}).build());
        // This tilt is expected to write the same steer byte as turning the wheel to 30 degrees.
        waitFor(() -> last(BleConstants.steerUuid) == (byte) 0x81);

        control.findViewById(R.id.btn_steering).performClick();
        assertTrue(view.steeringControl instanceof SteeringWheel);
    }

    @Test
    public void batteryReadShowsItsLevel() {
        // 800 mV lies in the range from 750 to 874, so the level is 4.
        host.car.setBatteryMillivolts(800);
        open();
        waitFor(() -> CarState.INSTANCE.batteryLevel == 4);
    }

    @Test
    public void batteryLevelsSplitAt750And875AndAMissingValueReadsAsEmpty() {
        Intent intent = new Intent(host.app, ControlActivity.class).putExtra(BleConstants.carIdKey, 3);
        // Built without a car; the battery reads are fed in by readBattery.
        Robolectric.buildActivity(ControlActivity.class, intent).setup();
        // Each pair is millivolts and the expected level: below 750 gives 1, 750 to 874 gives 4,
        // and 875 or more gives 6.
        int[][] levels = {{749, 1}, {750, 4}, {874, 4}, {875, 6}};
        for (int[] level : levels) {
            // The value is big-endian over two bytes; for example 750 is 0x02EE, so the bytes are
            // {0x02, 0xEE}.
            readBattery(new byte[] {(byte) (level[0] >> 8), (byte) level[0]});
            assertEquals(level[1], CarState.INSTANCE.batteryLevel);
        }
        // A missing EXTRA_DATA is read as level 1.
        readBattery(null);
        assertEquals(1, CarState.INSTANCE.batteryLevel);
    }

    private void readBattery(byte[] value) {
        // Has the same action, UUID and data extras that onCharacteristicRead sends, without the
        // status.
        host.app.sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_READ)
                .putExtra(BluetoothLeService.EXTRA_UUID, BleConstants.batteryUuid.toString())
                .putExtra(BluetoothLeService.EXTRA_DATA, value));
        // Idling delivers the broadcast on the main looper before the assertion runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCallPausesDrivingUntilIdle() throws InterruptedException {
        open();
        touch(view, ACTION_DOWN, RIM_X, RIM_Y);
        awaitDrive(50);
        TelephonyManager telephony = (TelephonyManager) control.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call must bring the drive code to 0.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        awaitDrive(0);

        // A gear-up during the call must still leave 0 after 600 ms.
        touch(view, POINTER_1_DOWN, RIM_X, RIM_Y, 90, 240);
        Thread.sleep(600);
        assertEquals(0, last(BleConstants.driveUuid));
        // Once the call is idle, the pending gear-up takes effect with code 58.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        awaitDrive(58);
    }

    @Test
    public void engineSoundsIdleThenAccelerateWithTheWheel() {
        open();
        // notifyResourceLoaded reports each sound as loaded, and the idle sound must then have
        // been played.
        SoundPool soundPool = ReflectionHelpers.getField(host.audioService, "soundPool");
        shadowOf(soundPool).notifyResourceLoaded(R.raw.engine_idle_mp3, true);
        shadowOf(soundPool).notifyResourceLoaded(R.raw.engine_accel_mp3, true);
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.engine_idle_mp3));
        touch(view, ACTION_DOWN, RIM_X, RIM_Y);
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.engine_accel_mp3));
    }

    @Test
    public void engineIdlesAgainWhenSoundIsReenabledAndInANewService() {
        // Idle must play after initialize, again after play is turned off and on, and in a second
        // service created after onDestroy.
        host.audioService.initialize();
        assertIdleLoops(host.audioService);
        host.audioService.setPlayEnabled(false);
        host.audioService.setPlayEnabled(true);
        assertIdleLoops(host.audioService);
        host.audioService.onDestroy();
        AudioPlayerService again = Robolectric.setupService(AudioPlayerService.class);
        again.initialize();
        assertIdleLoops(again);
    }

    private void assertIdleLoops(AudioPlayerService audio) {
        // Each service's own pool is read, so the new service is checked against its new pool.
        SoundPool soundPool = ReflectionHelpers.getField(audio, "soundPool");
        shadowOf(soundPool).notifyResourceLoaded(R.raw.engine_idle_mp3, true);
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.engine_idle_mp3));
    }

    @Test
    public void carDroppingTheLinkClosesTheScreen() {
        // The 900 mV read sets level 6, which marks that the link is up; after dropLink the screen
        // finishes and the level falls back to 0.
        host.car.setBatteryMillivolts(900);
        open();
        waitFor(() -> CarState.INSTANCE.batteryLevel == 6);
        host.car.dropLink();
        waitFor(control::isFinishing);
        assertEquals(0, CarState.INSTANCE.batteryLevel);
    }

    @Test
    public void aclDisconnectResetsTheLinkAndBluetoothOffCloses() {
        host.car.setBatteryMillivolts(900);
        open();
        waitFor(() -> CarState.INSTANCE.batteryLevel == 6);
        // An ACL disconnect for the car's device must reset the battery level and autoStart but
        // leave the screen open.
        host.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, host.car.device));
        waitFor(() -> CarState.INSTANCE.batteryLevel == 0);
        assertFalse(CarState.INSTANCE.autoStart);
        assertFalse(control.isFinishing());

        // The adapter is disabled first because the state-changed broadcast is sent with no state
        // extra.
        shadowOf(host.adapter).setEnabled(false);
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        waitFor(control::isFinishing);
    }
}
