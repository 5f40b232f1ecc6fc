package com.mellarel.security.commandcentremobile.items;

/**
 *  Reasons for calibration to fail.
 */
enum CalibrationErrorReason
{
    /**
     * Lets callers branch on the cause instead of parsing the message.
     */
    INVALID_DATA_SPREAD,
    INVALID_READER,
    INVALID_PARAMETER,
    CALIBRATE_TRANSMIT_POWER
}
