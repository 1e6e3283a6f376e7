/*
 * Runs a Bluetooth LE control screen. One ServiceConnection binds both BluetoothLeService and
 * AudioPlayerService, and a BroadcastReceiver turns the LE service's intents into the connect,
 * service-discovery, battery-read and disconnect handlers. After a connection, CommandThread reads
 * the shared CarState.INSTANCE every 200 ms and writes drive, steer and light bytes to their
 * characteristics, but only when a value has changed. A Timer polls the battery characteristic
 * every 10 s, and the result is shown as a level through ControlLayout. The lifecycle methods and
 * a phone-call listener pause and resume the thread and switch the audio service between modes 2
 * and 0; resetConnection tears everything down.
 */
package com.lanvabex.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The CommandThread, the timer tasks and the broadcast receiver all use gatt, gattService and
 * leService, and resetConnection clears them. Every write path first checks these fields for null.
 */
public class ControlActivity extends Activity {

    Thread thread;
    TelephonyManager telephonyManager;
    PhoneCallListener phoneListener;

    public MediaPlayer mediaPlayer = null;
    byte lastByte = 0;

    private BluetoothAdapter bluetoothAdapter = null;
    ControlLayout controlLayout;

    private AudioPlayerService audioService = null;
    private String deviceName = null;

    private String address;
    private int carId;

    /**
     * Read in the GATT-disconnected branch of the receiver, where a true value interrupts thread,
     * clears the flag and shows a failure alert before the reset.
     */
    public volatile boolean connecting = false;
    /**
     * Taken from BluetoothLeService.getGatt() when a connection is handled, and set back to null
     * by resetConnection. Battery reads and every write path check it for null.
     */
    private BluetoothGatt gatt = null;
    /**
     * Created in onCreate and cleared each time a discovery is started, so it must exist before
     * discoverServices runs.
     */
    private List<BluetoothGattService> services = null;
    /**
     * Only holds the battery-polling timer. It is set to null whenever it is cancelled, so that
     * onResume and onServiceConnected can tell when to create a new one.
     */
    private Timer timer;

    private BluetoothLeService leService = null;
    /**
     * Found by findAwvService after discovery. Its characteristics are looked up by UUID on every
     * read and write.
     */
    private BluetoothGattService gattService = null;
    /**
     * At most one command thread runs, because each creation site checks for null first and each
     * stop site sets it back to null.
     */
    private CommandThread commandThread;

    /**
     * One connection object serves both binds. The service is told apart by a substring of the
     * component's class name.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            Logger.logInfo("ServiceConnection - ComponentName = " + name.getClassName()+ ", service = " + service.getClass());

            if(name.getClassName().indexOf("BluetoothLeService") != -1) {
                leService = ((BluetoothLeService.BluetoothLeBinder)service).getService();
                if(!leService.initialize()) {
                    Logger.logError("Unable to initialize BluetoothLeService");
                    finish();
                } else {
                    if (leService.getConnectionCount() > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                            }
                        });
                    } else {
                        Logger.logInfo("BluetoothLeService connected");
                    }

                    // autoStart stays true from onGattConnected until resetConnection, and it
                    // lives in the CarState singleton. So a new activity instance that binds while
                    // a connection is still up restarts discovery, commands and polling without
                    // waiting for another GATT_CONNECTED broadcast.
                    if (CarState.INSTANCE.autoStart) {
                        gatt = BluetoothLeService.getGatt();
                        if (gatt != null) {
                            discoverServices();
                        }

                        if (commandThread == null) {
                            commandThread = new CommandThread();
                            commandThread.start();
                        }

                        if (timer == null) {
                            timer = new Timer();
                            // The first battery read comes after 500 ms, then one every 10000 ms.
                            timer.schedule(new BatteryPollTask(), 500, 10000);
                        }
                    }
                }
            } else if(name.getClassName().indexOf("AudioPlayerService") != -1) {
                Logger.logInfo("ServiceConnection mAudioPlayerService binded");
                audioService = ((AudioPlayerService.LocalBinder)service).getService();
                if(!audioService.initialize()) {
                    Logger.logInfo("Unable to initialize mAudioPlayerService");
                    finish();
                } else {
                    // Mode 2 is set whenever the controls become active, and mode 0 on pause, on a
                    // call and on reset.
                    audioService.setMode(2);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears only the field of the service that went away, so the other binding stays
            // usable.
            if(name.getClassName().indexOf("BluetoothLeService") != -1) {
                leService = null;
            } else if(name.getClassName().indexOf("AudioPlayerService") != -1) {
                audioService = null;
            }
            Logger.logInfo("BluetoothClassicService disconnected");
        }

    };

    /**
     * Shows a blocking dialog that only its single OK button dismisses.
     */
    private void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                            }
                        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Reads the adapter's current state instead of the state extra in the intent.
                switch(bluetoothAdapter.getState()) {
                    case BluetoothAdapter.STATE_OFF:
                        // With Bluetooth off, no connection can survive, so the state is cleared
                        // and the screen closes.
                        resetConnection();
                        finish();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        break;
                    default:
                        Logger.logInfo("Action STATE CHANGED not processed ");
                }
            } else if(BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                // A missing status extra defaults to failure, so only an explicit success runs
                // onGattConnected.
                int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_FAILURE);
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    Logger.logInfo("BLE connected");

                    String address = intent.getStringExtra(BluetoothLeService.EXTRA_ADDRESS);
                    // Records the connected device's address in the shared state.
                    CarState.INSTANCE.lastDeviceAddress = address;
                    onGattConnected();
                } else {
                    Logger.logInfo("Connect failed. Status: " + status);
                }
            } else if(BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_FAILURE);

                if(connecting) {
                    thread.interrupt();
                    connecting = false;
                    String message = (String.format("Connecting to %s Failed!!!", deviceName));
                    showAlert(message);
                }

                // Every GATT disconnect resets and closes the screen; the status only changes
                // which line is logged.
                resetConnection();
                finish();
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Logger.logInfo("BLE disconnected success");
                } else {
                    Logger.logInfo("BLE disconnected fail");
                }
                Logger.logInfo("BLE disconnected");

            } else if(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Here a missing status defaults to success, so discovery results without an extra
                // still run findAwvService.
                int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    findAwvService();
                } else {
                    Toast.makeText(getApplication(), "Service discovery failed", Toast.LENGTH_LONG).show();
                }
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                Logger.logInfo("Connect state changed!!!!");

            } else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Logger.logInfo("ControlActivity: " + d.getAddress() + " disconnected ");
                // An ACL drop clears the connection state but, unlike a GATT disconnect, leaves
                // the activity open.
                resetConnection();

            } else if(BluetoothLeService.ACTION_DATA_NOTIFY.equals(action)) {
                byte[] value = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                String uuid = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
                onDataNotify(uuid, value);
            } else if(BluetoothLeService.ACTION_DATA_WRITE.equals(action)) {
                int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
                String uuid = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
                onWriteResult(uuid, status);
            } else if(BluetoothLeService.ACTION_DATA_READ.equals(action)) {
                int status = intent.getIntExtra(BluetoothLeService.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
                String uuid = intent.getStringExtra(BluetoothLeService.EXTRA_UUID);
                byte[] value = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
                // Each read result goes to onBatteryRead, which keeps only the battery
                // characteristic's value.
                onBatteryRead(uuid, value, status);
            } else {
                Logger.logInfo("Unknown action: " + action);
            }
        }
    };

    /**
     * Sends 1 to the controlUuid characteristic once, 500 ms after onCreate.
     */
    class InitWriteTask extends  TimerTask {
        @Override
        public void run() {
            byte[] value = new byte[1];
            value[0] = 0x01;
            // The loop stops at the first accepted write. While gatt or gattService is still null,
            // each of the 20 attempts returns false at once and nothing is sent.
            int count = 20;
            while(count != 0) {
                boolean writeOk = writeControlValue(value);
                if (writeOk) {
                    break;
                }

                count--;
            }
        }
    }

    private void onWriteResult(String uuid, int status) {
        Logger.logInfo("onCharacteristicWrite: " + uuid);
    }

    private void onDataNotify(String uuid, byte[] value) {
    }

    /**
     * The status argument is not checked, so a failed read with a non-null value still updates the
     * level.
     */
    private void onBatteryRead(String uuid, byte[] value, int status) {
        int batValue = 0;
        Logger.logInfo("onCharacteristicsRead: " + uuid);
        if (uuid.equals(BleConstants.batteryUuid.toString())) {
            // Joins two bytes big-endian: value[0] is the high byte and value[1] the low one. For
            // example, bytes 0x03 and 0x20 give 768 | 32 = 800.
            if (value != null)
                batValue = ((value[1] & 0xFF) | (value[0] << 8));
            Logger.logError("value = " + batValue + " mV");
            // Maps the reading to the level stored in batteryLevel: below 750 gives 1, 750 to 874
            // gives 4, and 875 and up gives 6. A null or negative reading therefore shows 1, and
            // 800 shows 4.
            if (batValue < 750) {
                CarState.INSTANCE.batteryLevel = 1;
                controlLayout.setBatteryLevel(CarState.INSTANCE.batteryLevel);
            } else if (batValue < 875) {
                CarState.INSTANCE.batteryLevel = 4;
                controlLayout.setBatteryLevel(CarState.INSTANCE.batteryLevel);
            } else {
                CarState.INSTANCE.batteryLevel = 6;
                controlLayout.setBatteryLevel(CarState.INSTANCE.batteryLevel);
            }
        }
    }

    /**
     * Starting the service before binding keeps it running after this activity unbinds. If the
     * bind fails, the screen closes.
     */
    private void bindLeService() {
        Intent bindIntent = new Intent(this, BluetoothLeService.class) ;
        startService(bindIntent);
        if(bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE)) {
            Logger.logInfo("BluetoothLeService - success");
        } else {
            Toast.makeText(this, "Bind to BluetoothLeService failed", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void bindAudioService() {
        Intent audioIntent = new Intent(this, AudioPlayerService.class) ;
        startService(audioIntent);

        // Shares serviceConnection with the LE bind; onServiceConnected routes by class name.
        if(bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Logger.logInfo("AudioPlayerService - success");
        } else {
            Logger.logInfo("AudioPlayerService - failed");
            finish();
        }
    }

    /**
     * Discovery is asynchronous. Its result comes back as ACTION_GATT_SERVICES_DISCOVERED, and the
     * receiver then calls findAwvService. Callers must make sure gatt is non-null.
     */
    private void discoverServices() {
        if(gatt.discoverServices()) {
            Logger.logInfo("START SERVICE DISCOVERY");
            services.clear();
        }
    }

    /**
     * Calls getService up to 11 times with no delay. If the serviceUuid service is absent,
     * gattService stays null, and every later read and write sends nothing.
     */
    private void findAwvService() {
        UUID uuid = BleConstants.serviceUuid;

        try {
            int count = 0;
            gattService = gatt.getService(uuid);
            while (gattService == null && count < 10) {
                gattService = gatt.getService(uuid);
                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (gattService == null) {
            Logger.logInfo("AWV service not find");
        }
    }

    /**
     * Sets autoStart so the command thread begins writing, and resets batteryLevel to 0 until the
     * first battery read.
     */
    private void onGattConnected() {
        controlLayout.setConnected(true);

        CarState.INSTANCE.autoStart = true;
        CarState.INSTANCE.batteryLevel = 0;
        // lastValues in the command thread starts at 0, so setting lightOn here makes its first
        // pass write 1 to the control characteristic.
        CarState.INSTANCE.lightOn = true;

        gatt = BluetoothLeService.getGatt();
        if (gatt != null) {
            discoverServices();
        }

        if (commandThread == null) {
            commandThread = new CommandThread();
            commandThread.start();
        }

        audioService.setMode(2);
    }

    /**
     * Puts the shared state back to its disconnected defaults and stops the battery timer and the
     * command thread, so the next connection creates fresh ones.
     */
    private void resetConnection() {
        controlLayout.setConnected(false);

        CarState.INSTANCE.autoStart = false;
        CarState.INSTANCE.batteryLevel = 0;
        CarState.INSTANCE.trackingEnabled = false;
        CarState.INSTANCE.brightness = 0;

        controlLayout.setBatteryLevel(CarState.INSTANCE.batteryLevel);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (commandThread != null) {
            commandThread.halt();
            commandThread = null;
        }

        // Setting gattService to null also ends the write retry loops in CommandThread and
        // sendForwardBackward, which test it on every pass.
        gatt = null;
        gattService = null;

        audioService.setMode(0);
    }

    /**
     * Returns only whether the read was started. The value arrives later as ACTION_DATA_READ and
     * is handled by onBatteryRead.
     */
    public boolean readBattery() {
        UUID uuid = BleConstants.batteryUuid;
        boolean readResult = false;
        if(gatt != null && gattService != null) {
            BluetoothGattCharacteristic c = gattService.getCharacteristic(uuid);
            readResult = leService.readCharacteristic(c);
        }
        return readResult;
    }

    /**
     * Writes value to the controlUuid characteristic. Returns true once a write has been accepted,
     * and false only when gatt or gattService is null.
     */
    public boolean writeControlValue(byte[] value) {
        boolean sentResult = false;
        UUID uuid = BleConstants.controlUuid;

        if(gatt != null && gattService != null) {
            BluetoothGattCharacteristic c = gattService.getCharacteristic(uuid);
            c.setValue(value);

            while (!leService.writeCharacteristic(c)) {}
            sentResult = true;
        }

        return sentResult;
    }

    /**
     * On each tick it makes up to 20 read attempts back to back and stops at the first one that
     * starts.
     */
    class BatteryPollTask extends  TimerTask {
        @Override
        public void run() {
            int count = 20;
            while(count != 0) {
                boolean readOk = readBattery();
                if (readOk) {
                    break;
                }

                count--;
            }
        }
    }

    /**
     * Writes value straight to the driveUuid characteristic, the same one CommandThread drives
     * from brake, cruise and gear state.
     */
    public void sendForwardBackward(byte[] value) {
        UUID uuid = BleConstants.driveUuid;
        Logger.logInfo("sentForwardBackward ");
        if(gatt != null && gattService != null) {
            BluetoothGattCharacteristic c = gattService.getCharacteristic(uuid);
            Logger.logInfo("sentForwardBackward2 ");
            c.setValue(value);
            // Retries with no delay until the write is accepted or resetConnection sets
            // gattService to null.
            while ((gattService != null) && !leService.writeCharacteristic(c)) {
                Logger.logInfo("sentForwardBackward fail retry!");
            }
        }
    }

    // Activity overrides

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Six drive bytes, one per speed step, chosen in CommandThread. For example, gear 1 with
     * speedMode 3 writes speedCodes[2] = 66.
     */
    public final byte[] speedCodes = { 50, 58, 66, 74, 82, 90};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo("ControlActivity java: +++ ON CREATE +++");

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        Logger.logInfo("+++ H:" + height + "+++ W:" + width);

        Bundle data = getIntent().getExtras();
        if(data != null) {
            // Bundle.getInt gives 0 for a missing key. address stays null if its key is absent.
            carId = data.getInt(BleConstants.carIdKey);
            address = data.getString(BleConstants.btAddressKey);
            data.clear();
        } else {
            carId = 0;
        }

        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // panelType takes the id from the intent, and every launch starts in steering type 0.
        CarState.INSTANCE.panelType = carId;
        CarState.INSTANCE.steeringType = 0;

        Logger.logInfo("id = " + carId);

        controlLayout = (ControlLayout) getLayoutInflater().inflate(R.layout.layout_control, null);
        steeringButton = controlLayout.findViewById(R.id.btn_steering);
        motionButton = controlLayout.findViewById(R.id.btn_motion);

        steeringButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only on a real change of steering type. It swaps the two button images and
                // has the layout rebuild its steering control.
                if (CarState.INSTANCE.steeringType != 0) {
                    CarState.INSTANCE.steeringType = 0;
                    steeringButton.setBackgroundResource(R.drawable.steering_press);
                    motionButton.setBackgroundResource(R.drawable.motion_release);
                    controlLayout.refresh();
                }
            }
        });

        motionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CarState.INSTANCE.steeringType != 1) {
                    CarState.INSTANCE.steeringType = 1;
                    steeringButton.setBackgroundResource(R.drawable.steering_release);
                    motionButton.setBackgroundResource(R.drawable.motion_press);
                    controlLayout.refresh();
                }
            }
        });

        setContentView(controlLayout);

        // The list is created before the receiver is registered, because discovery broadcasts lead
        // to discoverServices, which clears it.
        services = new ArrayList<BluetoothGattService>();

        intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_NOTIFY);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_WRITE);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_READ);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(receiver, intentFilter);

        phoneListener = new PhoneCallListener();
        telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        telephonyManager.listen(phoneListener,PhoneStateListener.LISTEN_CALL_STATE);

        // Kept in a local variable, separate from the timer field used for battery polling.
        Timer timer = new Timer();
        InitWriteTask task = new InitWriteTask();
        timer.schedule(task, 500);
    }

    /**
     * Maps phone call states onto the controls. Ringing or off-hook marks a call active, sets
     * audio mode 0, pauses commands and writes a drive byte of 0. Idle reverses the flag, the
     * audio mode and the pause.
     */
    class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            byte value[] = new byte[1];
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    CarState.INSTANCE.callActive = false;
                    if (audioService != null) {
                        audioService.setMode(2);
                    }
                    if (commandThread != null) {
                        commandThread.unpause();
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    /*
                     * A call is dialing, active or on hold
                     */
                    CarState.INSTANCE.callActive = true;
                    if (audioService != null) {
                        audioService.setMode(0);
                    }
                    if (commandThread != null) {
                        commandThread.pause();
                    }
                    // The paused thread does not write, so the drive characteristic gets 0
                    // directly here.
                    value[0] = 0;
                    sendForwardBackward(value);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    CarState.INSTANCE.callActive = true;
                    if (audioService != null) {
                        audioService.setMode(0);
                    }
                    if (commandThread != null) {
                        commandThread.pause();
                    }
                    value[0] = 0;
                    sendForwardBackward(value);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the thread and the polling timer before unbinding, so they no longer use leService
        // once it is set to null.
        super.onDestroy();
        Logger.logInfo("ControlActivity-onDestroy");
        bluetoothAdapter = null;
        intentFilter = null;

        if (commandThread != null) {
            commandThread.halt();
            commandThread = null;
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Registered once in onCreate; every bind from onStart is released by one unbind.
        unregisterReceiver(receiver);
        unbindService(serviceConnection);
        leService = null;

        if (audioService != null) {
            // Stops the audio service, which was started with startService, so unbinding alone
            // would not end it.
            audioService.stopSelf();
            audioService = null;
        }

        // Unregisters the call listener so it no longer reaches this destroyed activity.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        phoneListener = null;
        telephonyManager = null;

        System.gc();
    }

    @Override
    protected void onPause() {
        // Pauses the command loop without ending it, and stops battery polling until onResume.
        super.onPause();
        Logger.logInfo("ControlActivity-onPause");

        if (commandThread != null) {
            commandThread.pause();
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (audioService != null) {
            audioService.setMode(0);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.logInfo("ControlActivity-onRestart");
        // Runs before onStart and onResume, so the next resume unpauses commands and audio even if
        // a call had paused them.
        CarState.INSTANCE.callActive = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.logInfo("ControlActivity-onResume");

        // Commands and sound paused by onPause go on, unless a call keeps them paused until idle.
        // bindService connects asynchronously, so audioService is null on the first start; mode 2
        // is then set in onServiceConnected.
        if (!CarState.INSTANCE.callActive) {
            if (commandThread != null) {
                commandThread.unpause();
            }
            if (audioService != null) {
                audioService.setMode(2);
            }
        }

        // Skipped while leService is still unbound. Once bound, a link to the launching address
        // that is no longer connected clears the state and closes the screen.
        if(leService != null) {
            if (!leService.isConnected(address)) {
                CarState.INSTANCE.autoStart = false;

                resetConnection();

                finish();
            }
        }

        // Restarts the battery polling that onPause cancelled, but only while a connection is
        // marked as active.
        if (timer == null && CarState.INSTANCE.autoStart) {
            timer = new Timer();
            timer.schedule(new BatteryPollTask(), 500, 10000);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.logInfo("ControlActivity-onStart");

        // Binds on every start; the one unbindService in onDestroy releases them.
        bindLeService();
        bindAudioService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.logInfo("ControlActivity-onStop");

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private ImageButton steeringButton;
    private ImageButton motionButton;

    private IntentFilter intentFilter;

    /**
     * Loops until halted. On each pass while autoStart is set and not paused, it derives the
     * drive, steer and light bytes from CarState, writes each one that differs from the last
     * written value, then sleeps delayMs.
     */
    private class CommandThread extends Thread {

        volatile boolean paused = false;
        volatile boolean running = true;

        /**
         * Last drive, steer and light bytes written, in that order. Starting at 0 means a first
         * pass writes only non-zero values.
         */
        private byte[] lastValues = new byte[3];
        /**
         * Sleep between passes. Each steer or light write sets it back to 200.
         */
        private long delayMs = 200;

        /**
         * The interrupt wakes a sleeping thread, whose catch only logs it, and running = false
         * then ends the loop at the next check.
         */
        public void halt() {
            interrupt();
            running = false;
        }

        /**
         * While paused, the loop keeps sleeping but writes nothing, and lastValues keep their
         * values.
         */
        public void pause() {
            paused = true;
        }

        public void unpause() {
            paused = false;
        }

        @Override
        public void run() {

            lastValues[0] = 0;
            lastValues[1] = 0;
            lastValues[2] = 0;

            while (running) {
                if (CarState.INSTANCE.autoStart && !paused) {
                    UUID uuid;
                    boolean writeResult = false;
                    BluetoothGattCharacteristic c;
                    byte driveValue[] = new byte[1];
                    byte steerValue[] = new byte[1];
                    byte lightValue[] = new byte[1];

                    // Braking wins over cruise and gear, and forces a drive byte of 0.
                    if (CarState.INSTANCE.breakOn) {
                        driveValue[0] = 0;
                    } else if (CarState.INSTANCE.cruiseOn) {
                        // Cruise indexes speedCodes by speedMode directly, while gear 1 uses
                        // speedMode - 1. With six codes, speedMode must be 0 to 5 under cruise and
                        // 1 to 6 in gear 1, or the lookup throws ArrayIndexOutOfBoundsException.
                        driveValue[0] = speedCodes[CarState.INSTANCE.speedMode];
                    } else {
                        switch (CarState.INSTANCE.gearState) {
                            case 1:
                                driveValue[0] = speedCodes[CarState.INSTANCE.speedMode - 1];
                                break;
                            case 2:
                                // Gear 2 writes 0xC2. Any gear other than 1 or 2 writes 0.
                                driveValue[0] = (byte) 0xC2;
                                break;
                            default:
                                driveValue[0] = 0;
                                break;
                        }
                    }

                    if (lastValues[0] != driveValue[0]) {
                        uuid = BleConstants.driveUuid;
                        if (gatt != null && gattService != null) {
                            c = gattService.getCharacteristic(uuid);
                            c.setValue(driveValue);
                            // Retries every 10 ms until the write is accepted or resetConnection
                            // sets gattService to null.
                            while ((gattService != null) && !leService.writeCharacteristic(c)) {
                                try {
                                    sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        lastValues[0] = driveValue[0];
                    }

                    // Only the sign of steerAngle matters. For example, -15 gives 1, 0 gives 0 and
                    // 20 gives 0x81.
                    if (CarState.INSTANCE.steerAngle == 0) {
                        steerValue[0] = 0;
                    } else if (CarState.INSTANCE.steerAngle < 0) {
                        steerValue[0] = 1;
                    } else if (CarState.INSTANCE.steerAngle > 0) {
                        steerValue[0] = (byte) 0x81;
                    }

                    if (lastValues[1] != steerValue[0]) {
                        uuid = BleConstants.steerUuid;
                        if (gatt != null && gattService != null) {
                            c = gattService.getCharacteristic(uuid);
                            c.setValue(steerValue);
                            // This loop also stops if leService becomes null, as onDestroy sets
                            // it.
                            while ((gattService != null) && (leService != null) && !leService.writeCharacteristic(c)) {
                                try {
                                    sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        lastValues[1] = steerValue[0];
                        delayMs = 200;
                    }

                    if (CarState.INSTANCE.lightOn) {
                        lightValue[0] = 1;
                    } else {
                        lightValue[0] = 0;
                    }

                    if (lastValues[2] != lightValue[0]) {
                        writeResult = false;
                        // writeControlValue returns false while gatt or gattService is null, so the
                        // loop retries every 50 ms until both are set again or the thread is halted.
                        while (!writeResult && running) {
                            writeResult = writeControlValue(lightValue);
                            if (!writeResult) {
                                try {
                                    sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        lastValues[2] = lightValue[0];
                        delayMs = 200;
                    }


                }

                // An interrupt from halt lands here and is only logged, so the loop ends through
                // the running check.
                try {
                    sleep(delayMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
