/*
 * Wraps Bluetooth LE advertising and scanning for MainActivity. Advertising is handed to
 * AdvertiserService through start and stop intents, and while it runs a broadcast receiver turns
 * failure codes into a toast. Scanning runs a low-power scan that a handler stops after
 * SCAN_PERIOD; results whose first service UUID equals Constants.Service_UUID pass the device name
 * to each registered listener. The isAdvertising and isScanning flags guard start and stop, so
 * repeated calls do nothing. onResume reloads isAdvertising from AdvertiserService.running and
 * onPause stops advertising. Two static helpers map four-character member IDs between digits and
 * letters using the Constants tables.
 */
package com.briderex.android.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.briderex.android.AdvertiserService;
import com.briderex.android.Stats;
import com.briderex.android.bonnbaskets.MainActivity;
import com.briderex.android.bonnbaskets.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BLEHelper {

	private static final String TAG=BLEHelper.class.getSimpleName();
	/**
	 * Scan length in milliseconds: 20000 ms is the delay before stopScanning runs and shows as 20
	 * in the scan message.
	 */
	private static final long SCAN_PERIOD=20000;

	private MainActivity parentActivity;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeScanner mBluetoothLeScanner;
	private ScanCallback mScanCallback;
	private Handler mHandler;
	private boolean isAdvertising=false;
	private boolean isScanning=false;
	/**
	 * addBLEScanListener keeps this list free of duplicates, so each listener is told once per
	 * matching result.
	 */
	private List<BLEScanListener>scanListeners=new ArrayList<>();

	public BLEHelper(MainActivity mainActivity,BluetoothAdapter btAdapter) {
		this.parentActivity=mainActivity;
		advertisingFailureReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without a failureCode extra reads as -1.
				int errorCode = intent.getIntExtra("failureCode", -1);

				String errorMessage = getString(R.string.start_error_prefix);

				switch (errorCode) {
				case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
					errorMessage += " " + getString(R.string.start_error_already_started);
					break;
				case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
					errorMessage += " " + getString(R.string.start_error_too_large);
					Log.d("BLEHELPER",btAdapter.getName());
					Stats.BluetoothError();
					break;
				case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
					errorMessage += " " + getString(R.string.start_error_unsupported);
					break;
				case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
					errorMessage += " " + getString(R.string.start_error_internal);
					break;
				case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
					errorMessage += " " + getString(R.string.start_error_too_many);
					break;
				case AdvertiserService.ADVERTISING_TIMED_OUT:
					// This case replaces the prefix instead of appending to it, so the message is
					// a space followed by the timeout text alone.
					errorMessage=" " + getString(R.string.advertising_timedout);
					break;
				default:
					errorMessage += " " + getString(R.string.start_error_unknown);
					break;
				}

				Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			}
		};
		// The no-argument Handler binds to the constructing thread's looper, so the scan timeout
		// runs on that thread.
		mHandler=new Handler();
		mBluetoothAdapter=btAdapter;
		mBluetoothLeScanner=mBluetoothAdapter.getBluetoothLeScanner();
	}

	/**
	 * Takes the advertising state from the service's static flag, so toggleAdvertising acts on
	 * what the service is doing when the activity returns.
	 */
	public void onResume() {
		if (AdvertiserService.running) {
			isAdvertising=true;
		}else{
			isAdvertising=false;
		}
	}

	public void onPause() {
		if (isAdvertising){
			stopAdvertising();
		}
	}

	public MainActivity getActivity() {
		return parentActivity;
	}

	private String getString(int resId){
		return parentActivity.getString(resId);
	}

	private static Intent getServiceIntent(Context c) {
		return new Intent(c, AdvertiserService.class);
	}

	/**
	 * Example: with isAdvertising false this starts the service and sets the flag; a second call
	 * stops it.
	 */
	public void toggleAdvertising() {
		if(!isAdvertising){
			startAdvertising();
		}else{
			stopAdvertising();
		}
	}

	public void addBLEScanListener(BLEScanListener listener){
		if(!scanListeners.contains(listener))
			scanListeners.add(listener);
	}

	public void removeBLEScanListener(BLEScanListener listener){
		scanListeners.remove(listener);
	}

	public boolean isAdvertising(){
		return isAdvertising;
	}
	public boolean isScanning() {
		return isScanning;
	}

	private BroadcastReceiver advertisingFailureReceiver;

	/**
	 * The receiver is registered before the service starts, so a failure broadcast sent right
	 * after start is caught.
	 */
	public void startAdvertising() {
		if (!isAdvertising) {

			IntentFilter failureFilter=new IntentFilter("com.briderex.android.ble.advertising_failed");
			getActivity().registerReceiver(advertisingFailureReceiver,failureFilter);
			getActivity().startService(getServiceIntent(getActivity()));
			isAdvertising=true;
		}
	}

	/**
	 * Unregistering throws IllegalArgumentException when the receiver was never registered, e.g.
	 * when onResume set isAdvertising to true without startAdvertising having run; that case is
	 * logged and ignored.
	 */
	public void stopAdvertising(){
		if(isAdvertising){
			getActivity().stopService(getServiceIntent(getActivity()));
			isAdvertising=false;
			try{
				getActivity().unregisterReceiver(advertisingFailureReceiver);
			}catch (IllegalArgumentException e){
				Log.d(TAG,"Receiver not registered");
			}
		}
	}

	public void startScanning() {
		// Both the callback and the flag must show an idle scanner; stopScanning resets both.
		if (mScanCallback == null && !isScanning) {
			Log.d(TAG, "Starting Scanning");
			// An earlier scan's pending stop must not end this one early.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(new Runnable() {
				@Override
				 public void run() {
					 stopScanning();
				}
			}, SCAN_PERIOD);

			mScanCallback=new SampleScanCallback();
			mBluetoothLeScanner.startScan(buildScanFilters(),buildScanSettings(),mScanCallback);
			isScanning=true;
			// Example: 20000 ms converts to 20, giving the scan_start_toast text, then 20, then
			// the seconds text.
			String scanMessage=getString(R.string.scan_start_toast)+" "
					+TimeUnit.SECONDS.convert(SCAN_PERIOD,TimeUnit.MILLISECONDS)+
					" "+getString(R.string.seconds);
		}
	}

	/**
	 * Runs from the timeout or a direct call; clearing the callback lets the next startScanning
	 * pass its guard.
	 */
	public void stopScanning() {
		if (isScanning && mScanCallback!=null) {
			Log.d(TAG, "Stopping Scanning");
			mBluetoothLeScanner.stopScan(mScanCallback);
			mScanCallback=null;
			isScanning=false;
		}
	}

	/**
	 * The single filter has no criteria, so it matches every advertisement; matching on service
	 * UUID is done in onScanResult.
	 */
	private List<ScanFilter> buildScanFilters(){
		List<ScanFilter>scanFilters=new ArrayList<>();

		ScanFilter.Builder builder=new ScanFilter.Builder();
		scanFilters.add(builder.build());
		return scanFilters;
	}

	private ScanSettings buildScanSettings(){
		ScanSettings.Builder builder=new ScanSettings.Builder();
		builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
		return builder.build();
	}

	private class SampleScanCallback extends ScanCallback {

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
			for (ScanResult result:results){
			}
		}

		@Override
		public void onScanResult(int callbackType,ScanResult result) {
			super.onScanResult(callbackType, result);
			// Advertisements that carry no service UUIDs are skipped.
			if(result.getScanRecord().getServiceUuids()==null){
				return;
			}
			// Only the first advertised UUID is compared, as strings, against the app's service
			// UUID.
			if(result.getScanRecord().getServiceUuids().get(0).toString().equals(Constants.Service_UUID.toString())) {
				for (BLEScanListener listener:scanListeners){
					listener.onMemberFound(result.getDevice().getName());
				}
			}
		}

		@Override
		public void onScanFailed(int errorCode){
			super.onScanFailed(errorCode);
			// Shows the raw scanner error code to the user.
			Toast.makeText(getActivity(),"Scan failed with error: "+errorCode,Toast.LENGTH_LONG).show();
		}
	}

	public interface BLEScanListener {
		public void onMemberFound(String ObsfID);
	}

	/**
	 * -----------------------------------------------------------------------------------------
	 * -----------------------------------Crypto Stuffff----------------------------------------
	 * -----------------------------------------------------------------------------------------
	 */

	public static String obfuscateID(String s) {
		// Takes exactly four characters; any other length logs and returns an empty string, and
		// null throws NullPointerException at length().
		if(s.length()!=4) {
			Log.d(TAG,"Invalid Member ID");
			return new String();
		}
		StringBuilder out=new StringBuilder(new String());
		// Each character is mapped through CRYPTOLEX_INVERSE, e.g. "1234" becomes "ygji"; a
		// character missing from the table appends the text "null".
		for(int i=0;i<4;i++){
			String substr=s.substring(i,i+1);
			out.append(Constants.CRYPTOLEX_INVERSE.get(substr));
		}
		return out.toString();
	}

	public static String deObfuscateID(String obsfID) {
		if(obsfID.length()!=4) {
			Log.d(TAG,"Invalid Member ID");
			return new String();
		}
		StringBuilder out=new StringBuilder(new String());
		// Each letter is mapped back through CRYPTOLEX, e.g. "ygji" becomes "1234".
		for(int i=0;i<4;i++){
			String substr=obsfID.substring(i,i+1);
			out.append(Constants.CRYPTOLEX.get(substr));
		}
		return out.toString();
	}
}
