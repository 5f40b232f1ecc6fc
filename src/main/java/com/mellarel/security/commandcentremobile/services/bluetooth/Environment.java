/*
 * Reports whether BLE scanning can run, by checking the BLE feature, the OS version, location
 * services, runtime permissions and whether the adapter is on. getScanState runs these checks in a
 * fixed order and returns the first one that fails as a ScanningState, or AVAILABLE. Which checks
 * apply depends on API level: location from M through R, and scan and connect permissions from S
 * onward.
 */
package com.mellarel.security.commandcentremobile.services.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class Environment {

	private final Context mContext;

	public Environment(final Context context) {
		mContext = context;
	}

	public Boolean isBluetoothEnabled() {
		BluetoothManager mgr = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = mgr.getAdapter();
		// False when the device has no adapter as well as when Bluetooth is switched off.
		return adapter != null && adapter.isEnabled();
	}

	public Boolean isDeviceSupported() {
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	public Boolean isLocationEnabled() {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;

		// Location providers are checked only on API M through R; on other levels location counts
		// as enabled.
		if (isLocationRequired()) {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} else {
			return true;
		}

		// Either the network or the GPS provider is enough.
		return network_enabled || gps_enabled;
	}

	public Boolean isLocationPermissionsEnabled() {
		String permission;
		// From Q onward, fine location is the permission that gets checked; before Q, coarse
		// location.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			permission = Manifest.permission.ACCESS_FINE_LOCATION;
		} else {
			permission = Manifest.permission.ACCESS_COARSE_LOCATION;
		}

		if (isLocationRequired()) {
			return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
		} else {
			return true;
		}
	}

	public boolean isBluetoothScanningPermissionsEnabled() {
		if (isBluetoothScanningPermissionRequired()) {
			return ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
		} else {
			return true;
		}
	}

	public boolean isBluetoothConnectPermissionsEnabled() {
		if (isBluetoothConnectPermissionsRequired()) {
			return ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
		} else {
			return true;
		}
	}

	/**
	 * The order decides which reason is reported. For example, with Bluetooth off and scan
	 * permission missing on S or later, the result is NO_BLUETOOTH_SCAN_PERMISSION, and connect
	 * permission is checked before scan permission.
	 */
	public ScanningState getScanState() {
		if (!isDeviceSupported()) {
			return ScanningState.DEVICE_NOT_SUPPORTED;
		}

		// An OS version below Lollipop is also reported as DEVICE_NOT_SUPPORTED.
		if (!isVersionCorrect()) {
			return ScanningState.DEVICE_NOT_SUPPORTED;
		}

		if (!isLocationEnabled()) {
			return ScanningState.NO_LOCATION_SERVICE;
		}

		if (!isLocationPermissionsEnabled()) {
			return ScanningState.NO_LOCATION_PERMISSION;
		}

		if (!isBluetoothConnectPermissionsEnabled()) {
			return ScanningState.NO_BLUETOOTH_CONNECT_PERMISSION;
		}

		if (!isBluetoothScanningPermissionsEnabled()) {
			return ScanningState.NO_BLUETOOTH_SCAN_PERMISSION;
		}

		if (!isBluetoothEnabled()) {
			return ScanningState.NO_BLUETOOTH_SERVICE;
		}

		return ScanningState.AVAILABLE;
	}

	public Boolean isLocationRequired() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R;
	}

	private boolean isBluetoothScanningPermissionRequired() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
	}

	private boolean isBluetoothConnectPermissionsRequired() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
	}

	public Boolean isVersionCorrect() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public enum ScanningState {
		DEVICE_NOT_SUPPORTED,
		NO_LOCATION_SERVICE,
		NO_LOCATION_PERMISSION,
		NO_BLUETOOTH_SERVICE,
		NO_BLUETOOTH_SCAN_PERMISSION,
		NO_BLUETOOTH_CONNECT_PERMISSION,
		/**
		 * getScanState never returns UNKNOWN; it serves as a starting value and as the reason for
		 * a platform scan failure.
		 */
		UNKNOWN,
		AVAILABLE
	}
}
