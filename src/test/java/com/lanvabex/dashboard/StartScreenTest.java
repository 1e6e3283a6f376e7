/*
 * Drives the start screen through its Bluetooth paths with Robolectric shadows: the enable
 * request, the adapter going off, receiver registration across the lifecycle, scanning,
 * advertisement filtering, a scan that finds nothing, opening and returning from the control
 * screen, and the help and info screens. AppHost supplies the adapter, the car device and the BLE
 * service the tests inspect.
 */
package com.lanvabex.dashboard;

import static com.lanvabex.dashboard.AppHost.touch;
import static com.lanvabex.dashboard.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartScreenTest {
    private final AppHost host = new AppHost();

    /**
     * A scan counts as running while any LE scan callback is registered on the shadow adapter.
     */
    private boolean scanning() {
        return !shadowOf(host.adapter).getLeScanCallbacks().isEmpty();
    }

    @Test
    public void bluetoothOffAsksToEnableAndARefusalLeaves() {
        // The adapter is off before setup, so the first activity started for a result is expected
        // to be the enable request.
        shadowOf(host.adapter).setEnabled(false);
        StartAnimActivity activity = Robolectric.setupActivity(StartAnimActivity.class);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // Refusing is expected to show the leaving toast and finish the activity.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(host.app.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothGoingOffClosesTheStartScreen() {
        StartAnimActivity activity = Robolectric.setupActivity(StartAnimActivity.class);
        shadowOf(host.adapter).setEnabled(false);
        // The broadcast carries no state extra; the shadow adapter is already off when it arrives.
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        waitFor(activity::isFinishing);
    }

    @Test
    public void receiverIsRegisteredOnceAndReleasedOnDestroy() {
        ActivityController<StartAnimActivity> start = Robolectric.buildActivity(StartAnimActivity.class).setup();
        // A pause and resume must not add a second receiver for the connected action, and after
        // destroy none may remain.
        start.pause().resume();
        Intent connected = new Intent(BluetoothLeService.ACTION_GATT_CONNECTED);
        assertEquals(1, shadowOf(host.app).getReceiversForIntent(connected).size());
        start.pause().stop().destroy();
        assertEquals(0, shadowOf(host.app).getReceiversForIntent(connected).size());
    }

    @Test
    public void startFindsTheCarAndConnectsToIt() {
        StartAnimActivity start = host.pressStart();
        assertTrue(scanning());
        // Sends the car's advertisement to the scan the start press began.
        host.car.advertise(host.adapter);
        AppHost.awaitControlScreen(start);
        assertTrue(host.bleService.isConnected(AppHost.CAR_ADDRESS));
        // Once connected the scan is expected to have stopped.
        assertFalse(scanning());
    }

    @Test
    public void advertisementIsTakenOnlyWithTheNameAndTheService() {
        StartAnimActivity start = host.pressStart();
        byte[] flags = {0x02, 0x01, 0x06};
        byte[] service = {0x03, 0x02, (byte) 0xC0, (byte) 0xAC};
        byte[] otherService = {0x03, 0x02, (byte) 0xC1, (byte) 0xAC};
        // otherService differs from service in one byte, otherName reads BRC200, and truncatedName
        // keeps the six name characters but its length byte is 0x09 instead of 0x07.
        byte[] name = {0x07, 0x09, 'B', 'R', 'C', '3', '0', '0'};
        byte[] otherName = {0x07, 0x09, 'B', 'R', 'C', '2', '0', '0'};
        byte[] truncatedName = {0x09, 0x09, 'B', 'R', 'C', '3', '0', '0'};
        // Each ignored record lacks the name or the service, carries a wrong one, or has a name
        // whose length byte runs past the record; none may stop the scan.
        byte[][][] ignored = {{flags, service}, {flags, name}, {service, otherName},
                {otherService, name}, {service, truncatedName}};
        for (byte[][] record : ignored) {
            scan(record);
            assertTrue(scanning());
        }
        // Flags, name and service together are accepted, even in an order unlike the car's own
        // advertisement.
        scan(new byte[][] {flags, name, service});
        assertFalse(scanning());
        AppHost.awaitControlScreen(start);
    }

    private void scan(byte[][] parts) {
        java.io.ByteArrayOutputStream record = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) {
            record.write(part, 0, part.length);
        }
        // Delivers the joined record from the car's device at RSSI -60 to every registered scan
        // callback.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(host.adapter).getLeScanCallbacks()) {
            callback.onLeScan(host.car.device, -60, record.toByteArray());
        }
    }

    @Test
    public void noCarInTenSecondsIsReported() {
        host.pressStart();
        // Polls until the not-found toast is the latest and the latest dialog has closed.
        waitFor(() -> "Car Not Found!!!!".equals(ShadowToast.getTextOfLatestToast())
                && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(scanning());
    }

    @Test
    public void connectedCarOpensTheControlScreen() {
        StartAnimActivity start = host.pressStart();
        host.car.advertise(host.adapter);
        Intent intent = AppHost.awaitControlScreen(start);
        // The control screen gets car id 3 and the car's address as extras.
        assertEquals(ControlActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra(BleConstants.carIdKey, -1));
        assertEquals(AppHost.CAR_ADDRESS, intent.getStringExtra(BleConstants.btAddressKey));
    }

    @Test
    public void returningFromTheControlScreenReconnectsTheKnownCar() {
        StartAnimActivity start = host.pressStart();
        host.car.advertise(host.adapter);
        Intent control = AppHost.awaitControlScreen(start);
        // A cancelled result from the control screen is expected to open it again for the known
        // car.
        shadowOf(start).receiveResult(control, Activity.RESULT_CANCELED, null);
        assertEquals(control.getComponent(), AppHost.awaitControlScreen(start).getComponent());
    }

    @Test
    public void helpOpensTheHelpPagesWhichTurn() {
        StartAnimActivity start = Robolectric.setupActivity(StartAnimActivity.class);
        // A touch at (600, 365) opens help; the info test below touches (170, 365).
        touch(AppHost.content(start), MotionEvent.ACTION_DOWN, 600, 365);
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());

        HelpPageView help = (HelpPageView) AppHost.content(Robolectric.buildActivity(HelpActivity.class, intent).setup().get());
        assertEquals(R.drawable.help_page1, shadowOf(help.pageDrawable).getCreatedFromResId());
        // A right-edge touch moves to page 2, a left-edge touch back to page 1.
        touch(help, MotionEvent.ACTION_DOWN, 770, 450);
        assertEquals(R.drawable.help_page2, shadowOf(help.pageDrawable).getCreatedFromResId());
        touch(help, MotionEvent.ACTION_DOWN, 40, 450);
        assertEquals(R.drawable.help_page1, shadowOf(help.pageDrawable).getCreatedFromResId());
    }

    @Test
    public void infoOpensTheInfoScreen() {
        StartAnimActivity start = Robolectric.setupActivity(StartAnimActivity.class);
        touch(AppHost.content(start), MotionEvent.ACTION_DOWN, 170, 365);
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        TextView info = (TextView) AppHost.content(Robolectric.buildActivity(InfoActivity.class, intent).setup().get());
        // The info screen's content view is one TextView holding the app name and a version line.
        assertEquals(host.app.getString(R.string.app_name) + "\nVersion 1.0", info.getText().toString());
    }
}
