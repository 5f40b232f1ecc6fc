/*
 * Checked exception that carries the ScanningState that stopped or failed a scan, returned by
 * getReason.
 */
package com.mellarel.security.commandcentremobile.services.bluetooth;

class BluetoothScannerException extends Exception {
	private final Environment.ScanningState mReason;

	BluetoothScannerException(final String message, final Environment.ScanningState reason) {
		super(message);
		mReason = reason;
	}

	public Environment.ScanningState getReason() {
		return mReason;
	}
}
