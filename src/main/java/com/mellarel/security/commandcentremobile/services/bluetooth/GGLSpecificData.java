/*
 * Decodes a 6-byte manufacturer-data payload into a version, two path-loss values and a facility
 * id; any other length leaves all of them zero. The version is the high nibble of byte 0.
 * Auto-connect path loss is a 6-bit value made of byte 1's low nibble and byte 2's top two bits,
 * then doubled; manual path loss is byte 2's low six bits, doubled. For example, byte 1 = 0x05 and
 * byte 2 = 0xC3 give (20 | 3) × 2 = 46.0 and 3 × 2 = 6.0.
 */
package com.mellarel.security.commandcentremobile.services.bluetooth;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

class GGLSpecificData {
	private int mVersion;
	private double mAutoConnectPathLoss;
	private double mManualConnectPathLoss;
	private int mFacilityId;

	GGLSpecificData(byte[] data, short companyID) {
		if (data.length != 6) return;

		final byte[] mCompanyIDLittleEndian = new byte[2];
		mCompanyIDLittleEndian[0] = (byte) (companyID & 0x00FF);
		mCompanyIDLittleEndian[1] = (byte) ((companyID >> 8) & 0x00FF);

		byte[] newData = new byte[data.length + 2];
		System.arraycopy(mCompanyIDLittleEndian, 0, newData, 0, 2);
		System.arraycopy(data, 0, newData, 2, data.length);
		mVersion = (data[0] & 0xF0) >> 4;

		int byte1t = (int) (data[1] & 0x0F);
		byte1t <<= 2;

		int byte2t = (int) (data[2] & 0xC0);
		byte2t >>= 6;


		mAutoConnectPathLoss = (double) (byte1t | byte2t);
		mAutoConnectPathLoss *= 2;

		int byte3t = (int) (data[2] & 0x3F);
		mManualConnectPathLoss = (double) byte3t;
		mManualConnectPathLoss *= 2;

		byte[] facilityIDBytes = Arrays.copyOfRange(data, 3, 6);

		// Bytes 3 to 5 are padded with a zero high byte and read little-endian, so 01 02 03 gives
		// 0x030201 = 197121.
		int facilityIDt = ByteBuffer.allocate(4)
				.put(facilityIDBytes).put((byte) 0)
				.order(ByteOrder.LITTLE_ENDIAN)
				.getInt(0);

		mFacilityId = facilityIDt;
	}

	public int getVersion() {
		return mVersion;
	}

	private double getAutoConnectPathLoss() {
		return mAutoConnectPathLoss;
	}

	private double getManualConnectPathLoss() {
		return mManualConnectPathLoss;
	}

	private int getFacilityId() {
		return mFacilityId;
	}

	@Override
	public String toString() {
		return "Version:" + getVersion() +
				" FacilityID:" + getFacilityId() +
				" AutoConnect:" + getAutoConnectPathLoss() +
				" ManualConnect:" + getManualConnectPathLoss();
	}
}
