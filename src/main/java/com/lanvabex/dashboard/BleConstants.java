package com.lanvabex.dashboard;

import java.util.UUID;

public class BleConstants {
	public static String carIdKey = "carid";
	public static String btAddressKey = "btaddr";

	/**
	 * All five use the Bluetooth base UUID, so each is a 16-bit short UUID, 0xACC0 through 0xACC4,
	 * in 128-bit form.
	 */
	public static final UUID primaryUuid = UUID.fromString("0000ACC0-0000-1000-8000-00805F9B34FB");
	public static final UUID secondaryUuid = UUID.fromString("0000ACC1-0000-1000-8000-00805F9B34FB");
	public static final UUID tertiaryUuid = UUID.fromString("0000ACC2-0000-1000-8000-00805F9B34FB");
	public static final UUID quaternaryUuid = UUID.fromString("0000ACC3-0000-1000-8000-00805F9B34FB");
	public static final UUID quinaryUuid = UUID.fromString("0000ACC4-0000-1000-8000-00805F9B34FB");
}
