/*
 * A checked exception that carries a CalibrationErrorReason with its message, so callers can
 * branch on the cause.
 */
package com.mellarel.security.commandcentremobile.items;

class CalibrationError extends Exception
{
    private final CalibrationErrorReason mReason;

    CalibrationError(String message, CalibrationErrorReason reason)
    {
        super(message);
        mReason = reason;
    }

    public CalibrationErrorReason getReason()
    {
        return mReason;
    }
}
