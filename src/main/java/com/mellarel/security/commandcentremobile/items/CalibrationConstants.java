package com.mellarel.security.commandcentremobile.items;

/**
 * Calibration Constants
 * - Path Loss + Tx Power limits.
 * - Averaging timeout and accuracy.
 * - Transmit power calibration bounds.
 */
class CalibrationConstants
{
    final static int PATH_LOSS_MIN = 1;
    final static int PATH_LOSS_MAX = 120;

    /**
     * With CalibrationSeekBar.setRange(-26, 8), the underlying bar spans 0..34.
     */
    final static int TX_POWER_MIN = -26;
    final static int TX_POWER_MAX = 8;

    final static int AVERAGE_TIMEOUT_IN_SECONDS = 15;
    final static int AVERAGE_ACCURACY = 4;

    final static int SCAN_MESSAGE_TIMEOUT_IN_SECONDS = 10;

    /*
     * Transmit Power Calibration Bounds.
     */
    final static int TX_POWER_CALIBRATION_LOWERBOUND = -88;
    final static int TX_POWER_CALIBRATION_UPPERBOUND = -82;
    final static int TX_POWER_CALIBRATION_BOOST = 4;
}
