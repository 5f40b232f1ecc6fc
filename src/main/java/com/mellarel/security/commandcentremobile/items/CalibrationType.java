/*
 * Links each calibration kind (auto-connect path loss, manual-connect path loss, transmit power)
 * to its ReaderProperty and to a display string. The constructor arguments and toCalibrationType
 * form a one-to-one mapping in both directions.
 */
package com.mellarel.security.commandcentremobile.items;

import android.content.Context;

import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.R;

/**
 * Bluetooth Calibration Type help to simplify sharing of common code between PathLoss and Tx.
 */
enum CalibrationType
{
    AUTO(ReaderProperty.bleAutoConnectPathLoss),
    MANUAL(ReaderProperty.bleManualConnectPathLoss),
    TX(ReaderProperty.bleTxPower);

    private final ReaderProperty mIdentifier;
    CalibrationType(ReaderProperty readerProperty)
    {
        mIdentifier = readerProperty;
    }

    public ReaderProperty getIdentifier()
    {
        return mIdentifier;
    }

    /**
     * Returns the localised label from the given context's string resources.
     */
    public String getDescription(Context context)
    {
        switch (this)
        {
            case AUTO:
                return context.getString(R.string.reader_calibration_auto_connect);
            case MANUAL:
                return context.getString(R.string.reader_calibration_manual_connect);
            case TX:
                return context.getString(R.string.reader_calibration_transmit_power);
            default:
                // Unreachable while the enum has only these three constants.
                throw new FatalError("unsupported CalibrationType");
        }
    }

    /**
     * Inverse of getIdentifier.
     */
    public static CalibrationType toCalibrationType(ReaderProperty readerProperty)
    {
        switch (readerProperty)
        {
            case bleAutoConnectPathLoss:
                return AUTO;

            case bleManualConnectPathLoss:
                return MANUAL;

            case bleTxPower:
                return TX;

            default:
                // Any ReaderProperty other than the three calibration properties throws.
                throw new FatalError("unsupported ReaderProperty");
        }
    }
}
