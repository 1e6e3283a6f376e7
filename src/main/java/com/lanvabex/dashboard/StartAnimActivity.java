/*
 * Runs the app's start screen and the search for the car over Bluetooth Low Energy. A touch on the
 * start region shows a progress dialog, starts an LE scan and arms a 10-second timeout. Each scan
 * result is parsed by isSupportedAdvertisement, and a match stops the scan and asks
 * BluetoothLeService to connect. A GATT-connected broadcast then cancels the dialog and timeout,
 * sets CarState flags and opens ControlActivity with the device address. The fields timer,
 * dialogThread and scanning are shared by the UI thread, the Timer thread and the receiver, and
 * onDestroy tears all of it down.
 */
package com.lanvabex.dashboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StartAnimActivity extends Activity {
	/**
	 * Runs on the Timer's own thread 10 seconds after showSearchDialog unless cancelled first; it
	 * ends the dialog, the timer and the scan, then reports failure through uiHandler.
	 */
	class SearchTimeoutTask extends TimerTask {
		@Override
		public void run() {
			// The field is read once so the null check and the interrupt act on the same thread
			// object even if the receiver clears the field meanwhile.
			Thread waitThread = dialogThread;
			if (null != waitThread)
				if (waitThread.isAlive()) {
					waitThread.interrupt();
				}
			Timer searchTimer = timer;
			// Clearing the field before cancelling lets the next showSearchDialog see null and arm
			// a fresh timeout.
			timer = null;
			if (null != searchTimer) {
				searchTimer.cancel();
			}
			if (scanning) {
				stopSearch();
			}

			// Message 0 is handled by uiHandler on the thread that created it, so the toast is not
			// shown from the Timer thread.
			uiHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Written on the UI thread by showSearchDialog and read by DialogWaitThread, hence volatile.
	 */
	private volatile ProgressDialog progressDialog;
	/**
	 * Interrupted by the timeout task, the GATT receiver and onDestroy; an interrupt is what makes
	 * DialogWaitThread dismiss the dialog.
	 */
	Thread dialogThread;
	private Timer timer;
	private IntentFilter intentFilter;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothLeService bleService = null;
	private List<DeviceEntry> scannedDevices;
	private AudioPlayerService audioService = null;
	private boolean scanAllowed = true;
	/**
	 * Holds the result of startLeScan, so it stays false when the adapter refuses to scan; the
	 * timeout task and onDestroy only stop a scan when it is true.
	 */
	private boolean scanning = false;

	/**
	 * Registered in onCreate for adapter state changes and the two GATT actions, and unregistered
	 * first thing in onDestroy.
	 */
	private BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		private String deviceAddress;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {// 從 action
				// The state is taken from the adapter itself, not from the intent extras;
				// transitional states fall through to default.
				switch (bluetoothAdapter.getState()) {// 搶出藍芽狀態
				case BluetoothAdapter.STATE_ON:// 如果是開的話 就算了
					break;
				case BluetoothAdapter.STATE_OFF:// 如果是關閉就掰了
					finish();
					break;
				default:
					Logger.logVerbose("Action STATE CHANGED not processed ");
					break;
				}
			} else if (BluetoothLeService.ACTION_GATT_CONNECTED
					.equals(action)) {
				// A broadcast without a status extra counts as GATT_FAILURE, which clears
				// connectedDevice and leaves the search running.
				int status = intent
						.getIntExtra(BluetoothLeService.EXTRA_STATUS,
								BluetoothGatt.GATT_FAILURE);

				if (status != BluetoothGatt.GATT_SUCCESS) {

					connectedDevice = null;
					return;
				} else {
					// Interrupting the wait thread dismisses the dialog, and cancelling the timer
					// keeps the "Car Not Found" toast from firing for a search that succeeded.
					if (null != dialogThread)
						if (dialogThread.isAlive()) {
							dialogThread.interrupt();
							dialogThread = null;
						}
					Timer searchTimer = timer;
					timer = null;
					if (null != searchTimer) {
						searchTimer.cancel();
					}
					// The flags are set before ControlActivity starts so it sees them from its
					// first frame.
					CarState.INSTANCE.autoStart = true;
					CarState.INSTANCE.lightOn = true;

					this.deviceAddress = intent
							.getStringExtra(BluetoothLeService.EXTRA_ADDRESS);
					openControlScreen(deviceAddress);

					Logger.logVerbose("ACTION_GATT_CONNECTED ");
				}

			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				// With connectedDevice cleared, onActivityResult has nothing to reconnect when
				// ControlActivity returns.
				CarState.INSTANCE.autoStart = false;
				connectedDevice = null;
				Logger.logVerbose("ACTION_GATT_DISCONNECTED ");
			} else {
				Logger.logVerbose("Unknown action: " + action);
			}
		}
	};

	/**
	 * Linear search by address that returns null when nothing matches; the scan callback calls it
	 * only after isDeviceListed returned true.
	 */
	private DeviceEntry findDevice(BluetoothDevice device) {
		for (int i = 0; i < scannedDevices.size(); i++) {
			if (scannedDevices.get(i).getDevice().getAddress()
					.equals(device.getAddress())) {
				return scannedDevices.get(i);
			}
		}

		return null;
	}

	private DeviceEntry createDevice(BluetoothDevice device, int rssi) {
		return new DeviceEntry(device, rssi);
	}

	/**
	 * Returns whether scanning is now active: the startLeScan result when enabling, always false
	 * when disabling.
	 */
	private boolean setScanning(boolean enable) {
		boolean result;

		if (enable) {
			scanning = bluetoothAdapter.startLeScan(leScanCallback);
			result = scanning;
		} else {
			scanning = false;

			bluetoothAdapter.stopLeScan(leScanCallback);

			result = false;
		}
		return result;
	}

	/**
	 * Walks the advertisement as a state machine of AD structures (0 reads the length, 1 the type,
	 * 2 the value) and returns true only once both the service-list byte pair and a type 0x09 name
	 * containing "BRC300" are found, in either order. A zero length byte keeps state 0, so zero
	 * padding is skipped. Example for length 3 at position 0: type at 1, value at 2 and 3, then
	 * index += 1 and the loop's increment land on 4, the next length byte.
	 */
	private boolean isSupportedAdvertisement(byte[] scanRecord) {
		boolean serviceUuidFound = false;

		boolean localNameFound = false;

		int state = 0;
		int index = 0;
		int len = 0;
		int type = 0;

		while (index < scanRecord.length) {
			switch (state) {
			case 0: // Length of AD structure
				len = scanRecord[index];
				if (len > 0) {
					type = 0;
					state = 1;
				}
				break;

			case 1: // AD structure type
				type = scanRecord[index];
				state = 2;
				break;

			case 2: // AD structure value
				// The value occupies index to index+len-2, so this rejects a structure whose
				// declared length runs past the end of the record.
				if (index + len - 1 > scanRecord.length) {
					return false;
				}
				if (type == 0x02) {
					// Look for the bytes 0xC0 0xAC in the service UUID list
					for (int i = 0; i + 1 < len - 1; i += 2) {
						if (scanRecord[index + i] == (byte) 0xC0
								&& scanRecord[index + i + 1] == (byte) 0xAC) {
							if (localNameFound) {
								return true;
							} else {
								serviceUuidFound = true;
							}
						}
					}

					index += (len - 2);
					state = 0;
				} else if (type == 0x09) {
					// Name should be "BRC300"
					String name = "";

					// Builds the name one byte at a time from the len-1 value bytes.
					for (int i = 0; i < len - 1; i++) {
						name += String.format("%c", scanRecord[index + i]);
					}

					if (name.contains("BRC300")) {
						if (serviceUuidFound) {
							return true;
						} else {
							localNameFound = true;
						}
					}

					index += (len - 2);
					state = 0;
				} else {
					index += (len - 2);
					state = 0;
				}
				break;
			}
			index++;
		}
		return false;
	}

	/**
	 * Tells the two services apart by a substring of the component class name; a service whose
	 * initialize fails closes the activity.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Logger.logVerbose("ServiceConnection - ComponentName = "
					+ className.getClassName() + ", service = "
					+ service.getClass());
			if (className.getClassName().indexOf("AudioPlayerService") != -1) {
				Logger.logVerbose("ServiceConnection mAudioPlayerService binded");

				audioService = ((AudioPlayerService.LocalBinder) service)
						.getService();

				if (!audioService.initialize()) {
					Logger.logVerbose("Unable to initialize mAudioPlayerService");

					finish();
				} else {
					// Playback follows CarState.vibrationEnabled, which onCreate sets to true.
					audioService.setPlayEnabled(CarState.INSTANCE.vibrationEnabled );
				}
			} else if (className.getClassName().indexOf("BluetoothLeService") != -1) {
				bleService = ((BluetoothLeService.BluetoothLeBinder) service)
						.getService();
				if (!bleService.initialize()) {
					Logger.logVerbose("Unable to initialize BluetoothLeService");

					finish();
				}
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			if (className.getClassName().indexOf("AudioPlayerService") != -1) {
				audioService = null;
			}
			if (className.getClassName().indexOf("BluetoothLeService") != -1) {
				bleService = null;
			}
			Logger.logVerbose("BluetoothClassicService disconnected");
		}
	};

	/**
	 * Starting the service before binding keeps it running apart from this binding; a failed bind
	 * shows a toast and closes the activity.
	 */
	private void startBleService() {
		/*
		 * Create service intent and start service
		 */
		Intent intent = new Intent(this, BluetoothLeService.class);
		startService(intent);

		/*
		 * Bind to service
		 */
		if (bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			Logger.logInfo("BluetoothLeService - success");
		} else {
			Toast.makeText(this, "Bind to BluetoothLeService failed",
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void addDevice(DeviceEntry deviceEntry) {
		scannedDevices.add(deviceEntry);
	}

	/**
	 * Clearing the list makes every device, including ones seen in an earlier search, be parsed
	 * again.
	 */
	private void startSearch() {
		if (scanAllowed) {
			scannedDevices.clear();

			setScanning(true);

			if (scanning) {
			}
		}
	}

	/**
	 * Matches on the address string, so repeated scan results for one device reuse its entry
	 * instead of being parsed again.
	 */
	private boolean isDeviceListed(String address) {
		for (int i = 0; i < scannedDevices.size(); i++) {
			if (scannedDevices.get(i).getDevice().getAddress().equals(address)) {
				return true;
			}
		}

		return false;
	}

	private void stopSearch() {
		scanning = false;
		setScanning(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops the activity's reference only; the view stays the content view.
		startView = null;
	}

	/**
	 * Polls every 100 ms until interrupted; an interrupt during sleep arrives as the exception, so
	 * the catch has to break, and both exits reach the dismiss.
	 */
	public class DialogWaitThread extends Thread {
		@Override
		public void run() {
			while (!isInterrupted()) {
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
			progressDialog.dismiss();
		}
	}

	/**
	 * Shows a non-cancelable indeterminate dialog and starts its wait thread; the timeout is armed
	 * only when none is pending, so repeated calls never stack timeouts.
	 */
	public void showSearchDialog() {
		progressDialog = null;
		progressDialog = ProgressDialog.show(StartAnimActivity.this,
				"Please wait ...", "Searching the car", true);
		progressDialog.setCancelable(false);
		dialogThread = new DialogWaitThread();
		dialogThread.start();

		if (null == timer) {
			timer = new Timer();
			// 10000 ms, so the search gives up after 10 seconds.
			timer.schedule(new SearchTimeoutTask(), 10000);
		}

		Logger.logError("launchRingDialog - end");
	}

	/**
	 * Set when the service accepts a connect request, cleared on a failed or lost connection;
	 * onActivityResult reconnects to it.
	 */
	DeviceEntry connectedDevice;

	void connectDevice(DeviceEntry deviceEntry) {

		// Connect to device
		if (!bleService.connect(deviceEntry.getDevice().getAddress())) {
			Logger.logInfo("Connect failed "
					+ deviceEntry.getDevice().getName());
		} else {
			connectedDevice = deviceEntry;

		}
	}

	/**
	 * Request code 1 marks the return from ControlActivity in onActivityResult; the car id sent is
	 * always 3.
	 */
	public void openControlScreen(String address) {
		Intent intent;
		int carId;

		carId = 3;

		intent = new Intent(this, ControlActivity.class);

		intent.setClass(getApplicationContext(), ControlActivity.class);

		intent.putExtra(BleConstants.carIdKey, carId);
		intent.putExtra(BleConstants.btAddressKey, address);

		startActivityForResult(intent, 1);
	}

	public void showToast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}

	/**
	 * Code 1 and an accepted Bluetooth enable both fall through to the reconnect below; a refused
	 * enable still reaches it after finish, while unknown codes return without reconnecting.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1: // Returning from ControlActivity
			break;

		case REQUEST_BT_ENABLE: // Check if bluetooth was enabled
			if (resultCode == RESULT_OK) {
				break;
			}
			Logger.logVerbose("BT not enabled");

			Toast toast = Toast.makeText(this,
					R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT);
			toast.show();
			finish();
			break;

		default:
			return;
		}

		if (connectedDevice != null) {
			bleService.reconnect(connectedDevice.getDevice().getAddress());
		}
	}

	StartView startView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int screenHeight = displayMetrics.heightPixels;
		int screenWidth = displayMetrics.widthPixels;

		// A value other than 0 selects StartView's overlay layout with buttons enabled from the
		// start.
		int fromTheme = 1;
		if (savedInstanceState == null) {
			startView = new StartView(this, screenWidth, screenHeight,
					fromTheme);
		} else {
			startView = new StartView(this, screenWidth, screenHeight,
					fromTheme);
		}

		scannedDevices = new ArrayList<DeviceEntry>();
		setContentView(startView);

		CarState.INSTANCE.vibrationEnabled = true;

		// May still be null here; onServiceConnected replaces it once the service is bound.
		bleService = BluetoothLeService.getInstance();

		// BluetoothManager exists only from API 18, so older systems fall back to the default
		// adapter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
		} else {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		registerReceiver(gattReceiver, intentFilter);
	}

	/**
	 * Kept distinct from the request code 1 used for ControlActivity.
	 */
	private static final int REQUEST_BT_ENABLE = 2;
	/**
	 * onLeScan is not called on the UI thread, so all work is posted there and scannedDevices is
	 * only touched from one thread. A new address is logged in hex and tested; a known one just
	 * has its signal level updated.
	 */
	private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isDeviceListed(device.getAddress())) {
						DeviceEntry deviceEntry = createDevice(device, rssi);

						Logger.logVerbose("scanRecord = ");

						String byteStream = "";

						for (int i = 0; i < scanRecord.length; i++) {
							byteStream += String
									.format("0x%02x ", scanRecord[i]);
						}
						Logger.logVerbose(byteStream);
						Logger.logVerbose("\n==========\n");

						if (isSupportedAdvertisement(scanRecord)) {
							addDevice(deviceEntry);

							stopSearch();
							
							connectDevice(deviceEntry);


							Logger.logVerbose("Device support NBM Service===========");
							Logger.logVerbose("BtAdd = "
									+ deviceEntry.getDevice().getAddress());
						}else {
							Logger.logVerbose("Northbeam Service not supported");
						}
					} else {
						DeviceEntry deviceEntry = findDevice(device);
						deviceEntry.setLevel(rssi);
					}
				}
			});
		}
	};
	/**
	 * Lays out an 800x480 design uniformly scaled by the smaller of width/800 and height/480 and
	 * centred vertically. On 1920x1080 the scale is 2.25, offsetY is 0 and the start region spans
	 * x 697 to 1095, y 630 to 1012; on 800x600 the scale is 1 and offsetY is 60.
	 */
	private class StartView extends View {
		private final int startDesignLeft = 310;
		private final int startDesignTop = 280;
		private final int startDesignRight = 487;
		private final int startDesignBottom = 450;

		private final int infoDesignLeft = 100;
		private final int infoDesignTop = 300;
		private final int infoDesignRight = 240;
		private final int infoDesignBottom = 435;

		private final int helpDesignLeft = 550;
		private final int helpDesignTop = 300;
		private final int helpDesignRight = 685;
		private final int helpDesignBottom = 435;

		private int drawCount;
		private Context context;
		private Drawable backgroundDrawable;
		private Drawable overlayDrawable;
		private int screenWidth;
		private int screenHeight;
		private double scale;
		private int offsetY;
		private boolean buttonsEnabled;
		private int startButtonLeft;
		private int startButtonTop;
		private int startButtonRight;
		private int startButtonBottom;
		private int infoButtonLeft;
		private int infoButtonTop;
		private int infoButtonRight;
		private int infoButtonBottom;
		private int helpButtonLeft;
		private int helpButtonTop;
		private int helpButtonRight;
		private int helpButtonBottom;

		Paint paint = new Paint();

		public StartView(Context context, int screenWidth, int screenHeight,
				int doFrameAnim) {
			super(context);
			this.context = context;
			this.screenWidth = screenWidth;
			this.screenHeight = screenHeight;
			double xScale = screenWidth / 800.0;
			double yScale = screenHeight / 480.0;
			this.scale = 1;

			if (xScale <= yScale) {
				this.scale = xScale;
			} else {
				this.scale = yScale;
			}

			// scaleY(480) is the scaled design height, so half of the leftover height becomes the
			// top margin.
			this.offsetY = Math.abs(screenHeight - scaleY(480)) / 2;
			startButtonLeft = scaleX(startDesignLeft);
			startButtonTop = scaleY(startDesignTop) + offsetY;
			startButtonRight = scaleX(startDesignRight);
			startButtonBottom = scaleY(startDesignBottom) + offsetY;

			infoButtonLeft = scaleX(infoDesignLeft);
			infoButtonTop = scaleY(infoDesignTop) + offsetY;
			infoButtonRight = scaleX(infoDesignRight);
			infoButtonBottom = scaleY(infoDesignBottom) + offsetY;

			helpButtonLeft = scaleX(helpDesignLeft);
			helpButtonTop = scaleY(helpDesignTop) + offsetY;
			helpButtonRight = scaleX(helpDesignRight);
			helpButtonBottom = scaleY(helpDesignBottom) + offsetY;

			Logger.logVerbose(" HISTORY_ICON_RightPos:" + infoButtonRight
					+ " HISTORY_ICON_LeftPos:" + infoButtonLeft
					+ " HISTORY_ICON_BottomPos:" + infoButtonBottom
					+ " HISTORY_ICON_TopPos:" + infoButtonTop);

			// With 0 both layers are the full-screen startup0 image and buttons stay off until the
			// window gains or loses focus.
			if (doFrameAnim == 0) {
				backgroundDrawable = context.getResources().getDrawable(
						R.drawable.startup0);
				backgroundDrawable.setBounds(0, 0, screenWidth, screenHeight);
				overlayDrawable = context.getResources().getDrawable(
						R.drawable.startup0);
				overlayDrawable.setBounds(0, 0, screenWidth, screenHeight);

			} else {
				backgroundDrawable = context.getResources().getDrawable(
						R.drawable.startup0);
				backgroundDrawable.setBounds(0, 0, screenWidth, screenHeight);
				overlayDrawable = context.getResources().getDrawable(
						R.drawable.startup11);
				// Unlike the full-screen background, the overlay keeps the design's aspect ratio
				// and sits at the vertical offset.
				overlayDrawable.setBounds(scaleX(0), scaleY(0) + offsetY,
						scaleX(800), scaleY(480) + offsetY);
				buttonsEnabled = true;
			}
		}

		private int scaleX(int x) {
			return (int) (x * scale);
		}

		private int scaleY(int y) {
			return (int) (y * scale);
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			overlayDrawable = null;
			backgroundDrawable = null;
			context = null;

		}

		@Override
		protected void onDraw(Canvas canvas) {
			long startTime = System.nanoTime();
			Logger.logVerbose("++ StartView: onDraw ++" + drawCount + "t="
					+ startTime / 1000000);
			backgroundDrawable.draw(canvas);
			overlayDrawable.draw(canvas);

		}

		/**
		 * Only ACTION_DOWN is acted on, with strict comparisons so edge pixels miss; returning
		 * true consumes every event of the gesture. A start press turns buttons off until the next
		 * window focus change.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:

				if (buttonsEnabled) {
					if (x < startButtonRight && x > startButtonLeft && y < startButtonBottom
							&& y > startButtonTop) {
						buttonsEnabled = false;
						showSearchDialog();
						startSearch();
					} else if (x < infoButtonRight && x > infoButtonLeft
							&& y < infoButtonBottom && y > infoButtonTop) {
						Intent myIntent = new Intent();
						myIntent.setClass(StartAnimActivity.this, InfoActivity.class);
						StartAnimActivity.this.startActivity(myIntent);
					} else if (x < helpButtonRight && x > helpButtonLeft
							&& y < helpButtonBottom && y > helpButtonTop) {
						Intent myIntent = new Intent();
						myIntent.setClass(StartAnimActivity.this, HelpActivity.class);
						StartAnimActivity.this.startActivity(myIntent);
					}
				} else {
					Logger.logVerbose("startViewButtonEnable-false");
				}
				break;
			}
			return true;
		}

		/**
		 * Any change of focus, gained or lost, re-enables the buttons, such as when the search
		 * dialog closes.
		 */
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			super.onWindowFocusChanged(hasFocus);

			buttonsEnabled = true;
		}
	}

	/**
	 * Runs the normal dispatch first, then shows the failure toast for message 0 posted by
	 * SearchTimeoutTask.
	 */
	private final Handler uiHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case 0:
				showToast("Car Not Found!!!!");

				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unregistering first keeps GATT broadcasts from reaching a destroyed activity.
		unregisterReceiver(gattReceiver);

		// A search still running ends with the screen.
		Timer searchTimer = timer;
		timer = null;
		if (null != searchTimer) {
			searchTimer.cancel();
		}
		if (scanning) {
			stopSearch();
		}
		if (null != dialogThread) {
			dialogThread.interrupt();
		}

		if (null != bleService) {
			bleService.close();

			bleService = null;
		}

		if (null != audioService) {
			audioService.stopSelf();
			audioService = null;
		}

		unbindService(serviceConnection);

		if (null != bluetoothAdapter) {
			bluetoothAdapter.cancelDiscovery();
		}
	}

	@Override
	protected void onStart() {

		super.onStart();

		// This local adapter shadows the field and is always the default adapter.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		if (null != bluetoothAdapter && !bluetoothAdapter.isEnabled()) {
			// Launch an intent to request user to enable BT
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_BT_ENABLE);
		} else if (null == bluetoothAdapter) {
			// Bluetooth not supported
			if (!Build.HARDWARE.contains("goldfish")) {
				finish();
			}
		}

		// Runs on every start, including after a finish above or an enable request still pending.
		startBleService();
	}

}
