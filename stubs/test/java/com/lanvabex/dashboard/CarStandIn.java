// Stand-in for the BRC300 toy car, a Bluetooth LE device, on Robolectric's Bluetooth shadows: it
// advertises to running LE scans, accepts a GATT connection, serves the 0xACC0 service, keeps the
// last value written to each characteristic and answers battery reads.
package com.lanvabex.dashboard;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CarStandIn {
    public static final String NAME = "BRC300";

    /** Flags, the 16-bit service UUID list holding 0xACC0, then the complete local name. */
    public static final byte[] ADVERTISEMENT = {
            0x02, 0x01, 0x06,
            0x03, 0x02, (byte) 0xC0, (byte) 0xAC,
            0x07, 0x09, 'B', 'R', 'C', '3', '0', '0'};

    public final String address;
    public final BluetoothDevice device;
    private final BluetoothGattService service =
            new BluetoothGattService(BleConstants.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final Map<UUID, byte[]> written = new ConcurrentHashMap<>();
    private volatile BluetoothGatt gatt;

    public CarStandIn(BluetoothAdapter adapter, String address) {
        this.address = address;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        for (UUID uuid : new UUID[] {BleConstants.driveUuid, BleConstants.steerUuid,
                BleConstants.batteryUuid, BleConstants.controlUuid}) {
            int properties = BluetoothGattCharacteristic.PROPERTY_WRITE;
            if (uuid.equals(BleConstants.batteryUuid)) {
                properties |= BluetoothGattCharacteristic.PROPERTY_READ;
            }
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ));
        }
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Sends the car's advertisement to every LE scan running on adapter. */
    public void advertise(BluetoothAdapter adapter) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, ADVERTISEMENT);
        }
    }

    /** The battery answer to reads of 0xACC3, big-endian millivolts. */
    public void setBatteryMillivolts(int millivolts) {
        service.getCharacteristic(BleConstants.batteryUuid)
                .setValue(new byte[] {(byte) (millivolts >> 8), (byte) millivolts});
    }

    /** The last value written to uuid, or null before the first write. */
    public byte[] lastWritten(UUID uuid) {
        return written.get(uuid);
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    /** Serves the service on the new connection and reports it connected, as a radio would, later. */
    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).setGattCallback(new Recorder(shadowOf(newGatt).getGattCallback()));
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(newGatt).notifyConnection(address));
    }

    /** Keeps each acknowledged write, then hands every event on to the app's callback. */
    private class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Recorder(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written.put(c.getUuid(), c.getValue().clone());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }
    }
}
