package com.mellarel.security.commandcentremobile.items;

/**
 * Enum for different functions progress circle can display
 */
enum ProgressCircleFunction {
    PROGRESS, //Represents XX/100 sampling progress of reader rssi
    REFRESH, //Represents a finished or failed run that can be refreshed
    /**
     * Draws a full grey ring with an 18° arc that only moves after startLoading().
     */
    LOADING //Continuous loop to represent loading
}
