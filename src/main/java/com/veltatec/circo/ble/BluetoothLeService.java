package com.veltatec.circo.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Holds the one GATT link to the followed circo. MainPage binds it, hands it the address its LE
 * scan found, and hears the link state through the two broadcasts below.
 */
public class BluetoothLeService extends Service {
	/**
	 * Log tag only; it follows the class name if the class is renamed.
	 */
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	public final static String ACTION_GATT_CONNECTED = "com.veltatec.circo.ble.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.veltatec.circo.ble.ACTION_GATT_DISCONNECTED";

	private BluetoothGatt mBluetoothGatt;
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Only CONNECTED and DISCONNECTED become broadcasts; the connecting and disconnecting states
	 * and the status code are not passed on.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}
	};

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// When the last client unbinds, the link is closed, so no GATT client stays open with
		// nobody listening.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Drops any earlier link and opens a new one to the device; the result comes as a broadcast.
	 */
	public boolean connect(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// At most one BluetoothGatt is held; the old one is freed before a new one replaces it.
		close();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		// autoConnect false makes one direct attempt instead of waiting for the device in the
		// background.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection to " + address);
		return true;
	}

	/**
	 * Ends the link; ACTION_GATT_DISCONNECTED follows. Does nothing when there is no link.
	 */
	public void disconnect() {
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.disconnect();
	}

	/**
	 * Frees the GATT client and forgets it. No broadcast follows, unlike disconnect(). A second
	 * call does nothing.
	 */
	public void close() {
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}
}
