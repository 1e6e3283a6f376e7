/*
 * Holds app-wide constants: two string keys for passing a car id and a Bluetooth address, and five
 * UUIDs parsed once from their text form when the class loads.
 */
package com.lanvabex.dashboard;

import java.util.UUID;

public class BleConstants {
	/**
	 * Unlike the UUIDs these keys are not final, so any code can reassign them and every later
	 * reader sees the change.
	 */
	public static String carIdKey = "carid";
	public static String btAddressKey = "btaddr";

	public static final UUID serviceUuid = UUID.fromString("0000ACC0-0000-1000-8000-00805F9B34FB");
	public static final UUID driveUuid = UUID.fromString("0000ACC1-0000-1000-8000-00805F9B34FB");
	public static final UUID steerUuid = UUID.fromString("0000ACC2-0000-1000-8000-00805F9B34FB");
	public static final UUID batteryUuid = UUID.fromString("0000ACC3-0000-1000-8000-00805F9B34FB");
	public static final UUID controlUuid = UUID.fromString("0000ACC4-0000-1000-8000-00805F9B34FB");
}
