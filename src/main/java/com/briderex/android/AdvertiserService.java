/*
 * Runs as a started service that begins BLE advertising as soon as it is created and keeps it up
 * until it stops itself. Success is silent. A missing advertiser, a start failure reported through
 * advertiseCallback and the 30 s timer each go through fail(), which broadcasts the code and calls
 * stopSelf. onDestroy then cancels the timer and stops the advertising.
 */
package com.briderex.android;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.briderex.android.ble.Constants;

/**
 * Makes this device visible to other fans for 30 s: it advertises the service UUID with the
 * adapter's name ("sq_" + the obfuscated member id, set by MainActivity). A failure, and its own
 * timeout (code 6), is broadcast as "com.briderex.android.ble.advertising_failed" with the int
 * extra "failureCode", which BLEHelper turns into a toast.
 */
public class AdvertiserService extends Service {

    public static final String ADVERTISING_FAILED = "com.briderex.android.ble.advertising_failed";
    public static final String ADVERTISING_FAILED_EXTRA_CODE = "failureCode";
    /**
     * A code of the service's own rather than one of AdvertiseCallback's failure codes, sent when
     * the timer fires.
     */
    public static final int ADVERTISING_TIMED_OUT = 6;
    private static final long TIMEOUT_MILLIS = 30000;

    /**
     * True from onCreate until onDestroy. BLEHelper.onResume reads it.
     */
    public static boolean running = false;

    private BluetoothLeAdvertiser advertiser;
    private Handler handler;

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            fail(errorCode);
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            fail(ADVERTISING_TIMED_OUT);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // Created before the early return below, so onDestroy can always call removeCallbacks on
        // it.
        handler = new Handler();
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // getBluetoothLeAdvertiser returns null when Bluetooth is off or the hardware cannot
        // advertise, so both cases end in the unsupported code.
        advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            fail(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED);
            return;
        }
        // A timeout of 0 disables the platform's own limit, leaving the 30 s cut-off to the
        // handler.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTimeout(0)
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .addServiceUuid(Constants.Service_UUID)
                .setIncludeDeviceName(true)
                .build();
        advertiser.startAdvertising(settings, data, advertiseCallback);
        handler.postDelayed(timeout, TIMEOUT_MILLIS);
    }

    private void fail(int code) {
        sendBroadcast(new Intent(ADVERTISING_FAILED).putExtra(ADVERTISING_FAILED_EXTRA_CODE, code));
        stopSelf();
    }

    @Override
    public void onDestroy() {
        running = false;
        handler.removeCallbacks(timeout);
        // Null only when onCreate found no advertiser, in which case nothing was started.
        if (advertiser != null) advertiser.stopAdvertising(advertiseCallback);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
