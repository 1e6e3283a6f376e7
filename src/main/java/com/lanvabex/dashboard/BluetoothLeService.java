/*
 * Clients either bind through BluetoothLeBinder or, once initialize has run, reach the service
 * statically through getInstance and getGatt. They then call connect, reconnect, close and the
 * characteristic reads and writes, all of which act on the single gatt field. The GATT callback
 * records the connection state and turns each event into an Intent sent with sendBroadcast, so
 * results reach receivers asynchronously rather than as return values. initialize must come first:
 * until it succeeds bluetoothAdapter is null and connect returns false. gatt, deviceAddress and
 * connectionState are volatile because the callback and the callers may run on different threads.
 */
package com.lanvabex.dashboard;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Holds the one GATT connection to the car and reports each GATT event as an
 * awv.android.ble.common broadcast.
 */
public class BluetoothLeService extends Service {

    /**
     * Receivers filter on these actions; the EXTRA_ keys below name the fields each broadcast
     * carries.
     */
    public static final String ACTION_GATT_CONNECTED = "awv.android.ble.common.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "awv.android.ble.common.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "awv.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_NOTIFY = "awv.android.ble.common.ACTION_DATA_NOTIFY";
    public static final String ACTION_DATA_WRITE = "awv.android.ble.common.ACTION_DATA_WRITE";
    public static final String ACTION_DATA_READ = "awv.android.ble.common.ACTION_DATA_READ";
    public static final String EXTRA_STATUS = "awv.android.ble.common.EXTRA_STATUS";
    public static final String EXTRA_ADDRESS = "awv.android.ble.common.EXTRA_ADDRESS";
    public static final String EXTRA_UUID = "awv.android.ble.common.EXTRA_UUID";
    public static final String EXTRA_DATA = "awv.android.ble.common.EXTRA_DATA";

    /**
     * Set only by initialize(); null until then.
     */
    private static BluetoothLeService instance = null;
    /**
     * onBind returns this same binder for every bind, so all bound clients share this service
     * object.
     */
    private final IBinder binder = new BluetoothLeBinder();
    private BluetoothAdapter bluetoothAdapter = null;
    private volatile BluetoothGatt gatt = null;
    private volatile String deviceAddress = null;
    /**
     * Starts disconnected, is set to connecting by connect and reconnect, and then follows each
     * newState from the callback.
     */
    private volatile int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            Intent intent;
            // Recorded for every state, including the intermediate ones that send no broadcast.
            connectionState = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intent = new Intent(ACTION_GATT_CONNECTED);
                // Only the connected broadcast carries the device address.
                intent.putExtra(EXTRA_ADDRESS, g.getDevice().getAddress());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intent = new Intent(ACTION_GATT_DISCONNECTED);
            } else {
                return;
            }
            // status is the GATT status the stack passed along with the new state.
            intent.putExtra(EXTRA_STATUS, status);
            sendBroadcast(intent);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            Intent intent = new Intent(ACTION_GATT_SERVICES_DISCOVERED);
            intent.putExtra(EXTRA_STATUS, status);
            sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            Intent intent = new Intent(ACTION_DATA_WRITE);
            intent.putExtra(EXTRA_STATUS, status);
            // Sent as a string so that receivers can compare it with their own UUID's toString().
            intent.putExtra(EXTRA_UUID, c.getUuid().toString());
            sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            Intent intent = new Intent(ACTION_DATA_READ);
            intent.putExtra(EXTRA_STATUS, status);
            intent.putExtra(EXTRA_UUID, c.getUuid().toString());
            intent.putExtra(EXTRA_DATA, c.getValue());
            sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            Intent intent = new Intent(ACTION_DATA_NOTIFY);
            intent.putExtra(EXTRA_UUID, c.getUuid().toString());
            intent.putExtra(EXTRA_DATA, c.getValue());
            sendBroadcast(intent);
        }
    };

    public static BluetoothLeService getInstance() {
        return instance;
    }

    public static BluetoothGatt getGatt() {
        // Returns null before initialize has succeeded, and after close.
        return instance == null ? null : instance.gatt;
    }

    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // On failure bluetoothAdapter and instance are left as they were.
        if (bluetoothManager == null || bluetoothManager.getAdapter() == null) {
            Logger.logError("Unable to obtain a BluetoothAdapter");
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        instance = this;
        return true;
    }

    public int getConnectionCount() {
        // With one link at most, the count is 1 only while connected; a link that is still
        // connecting counts as 0.
        return connectionState == BluetoothProfile.STATE_CONNECTED ? 1 : 0;
    }

    public boolean isConnected(String address) {
        // Example: while connected to the stored address this returns true for that exact string,
        // and false for null or any other string.
        return connectionState == BluetoothProfile.STATE_CONNECTED && address != null
                && address.equals(deviceAddress);
    }

    /**
     * Opens a new GATT connection to address; the result comes as ACTION_GATT_CONNECTED.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        // Closing first leaves at most one GATT open. close sets the state to disconnected, and
        // the next lines override that.
        close();
        deviceAddress = address;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        // autoConnect is false, so the stack connects directly instead of waiting for the device
        // to appear. getRemoteDevice throws IllegalArgumentException for a malformed address.
        gatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        // true means only that the request was started; the outcome arrives through the callback.
        return gatt != null;
    }

    /**
     * Reconnects the existing GATT of address, or opens a new one.
     */
    public boolean reconnect(String address) {
        // The existing gatt is reused only for the same address, which must be non-null when a
        // gatt exists.
        if (gatt != null && address.equals(deviceAddress)) {
            connectionState = BluetoothProfile.STATE_CONNECTING;
            return gatt.connect();
        }
        return connect(address);
    }

    public void close() {
        if (gatt != null) {
            // A closed client cannot be reconnected. Nulling gatt makes reconnect fall through to
            // connect, and makes reads and writes return false.
            gatt.close();
            gatt = null;
        }
        // Set even when no gatt existed; no disconnected broadcast is sent from here.
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        // The volatile field is read once into a local, so a close on another thread cannot null
        // it between the check and the call.
        BluetoothGatt g = gatt;
        // Returns false when there is no gatt or the stack refuses the write; the result arrives
        // as ACTION_DATA_WRITE.
        return g != null && g.writeCharacteristic(c);
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic c) {
        BluetoothGatt g = gatt;
        // Returns false when there is no gatt; the value arrives as ACTION_DATA_READ.
        return g != null && g.readCharacteristic(c);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class BluetoothLeBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }
}
