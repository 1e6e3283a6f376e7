package com.lanvabex.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part, as Android does it: Bluetooth on, the real services created and registered for
 * binding, and the car stand-in in range.
 */
public class AppHost {
    public static final String CAR_ADDRESS = "00:1A:7D:DA:71:13";

    public final Application app = RuntimeEnvironment.getApplication();
    public final BluetoothAdapter adapter =
            ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    public final CarStandIn car = new CarStandIn(adapter, CAR_ADDRESS);
    public final BluetoothLeService bleService;
    public final AudioPlayerService audioService;

    public AppHost() {
        // CarState outlives a test as it outlives a screen: start each from a car at rest.
        CarState.INSTANCE.autoStart = false;
        CarState.INSTANCE.reverseOn = false;
        CarState.INSTANCE.breakOn = false;
        CarState.INSTANCE.gearState = 0;
        CarState.INSTANCE.steerAngle = 0;
        CarState.INSTANCE.batteryLevel = 0;
        shadowOf(adapter).setEnabled(true);
        bleService = register(BluetoothLeService.class);
        audioService = register(AudioPlayerService.class);
    }

    private <T extends Service> T register(Class<T> type) {
        T service = Robolectric.setupService(type);
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /** Starts the app and touches START; returns the start screen. */
    public StartAnimActivity pressStart() {
        StartAnimActivity start = Robolectric.setupActivity(StartAnimActivity.class);
        touch(content(start), MotionEvent.ACTION_DOWN, 400, 365);
        return start;
    }

    /** Waits until start asks for the control screen and its search dialog is gone; returns the request. */
    public static Intent awaitControlScreen(StartAnimActivity start) {
        waitFor(() -> shadowOf(start).peekNextStartedActivityForResult() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        return shadowOf(start).getNextStartedActivityForResult().intent;
    }

    /** Finds the car and opens the control screen that the start screen asks for. */
    public ControlActivity openControlScreen() {
        StartAnimActivity start = pressStart();
        car.advertise(adapter);
        return Robolectric.buildActivity(ControlActivity.class, awaitControlScreen(start)).setup().get();
    }

    public static View content(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Sends view a touch event; xy holds x and y of each pointer, ids 0, 1, ... */
    public static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Runs the main looper until condition holds, for at most 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Draws view into target/screens/name.png and returns the file. */
    public static File screenshot(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
