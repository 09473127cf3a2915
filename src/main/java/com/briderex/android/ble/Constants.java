/*
 * Shared BLE constants: the service UUID that scans match on, a request code, and two tables
 * mapping digits to letters and back for member IDs.
 */
package com.briderex.android.ble;

import android.os.ParcelUuid;

import java.util.HashMap;
import java.util.Map;

public class Constants {
	
	/**
	 * onScanResult compares a scan's first service UUID with this value.
	 */
	public static final ParcelUuid Service_UUID = ParcelUuid.fromString("0000b84d-0000-1000-8000-00805f9b34bb");

	public static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Letter to digit; each entry is the reverse of one in CRYPTOLEX_INVERSE, so the two helpers
	 * undo each other.
	 */
	public static final Map<String, String>CRYPTOLEX = new HashMap<String, String>(){{
		put("x", "0");
		put("y", "1");
		put("g", "2");
		put("j", "3");
		put("i", "4");
		put("w", "5");
		put("c", "6");
		put("o", "7");
		put("m", "8");
		put("a", "9");
	}};
	public static final Map<String, String>CRYPTOLEX_INVERSE = new HashMap<String, String>(){{
		put("0", "x");
		put("1", "y");
		put("2", "g");
		put("3", "j");
		put("4", "i");
		put("5", "w");
		put("6", "c");
		put("7", "o");
		put("8", "m");
		put("9", "a");
	}};
}
