/*
 * Callbacks a reader reports through: logical and physical connection status changes, each read
 * card result with a cache flag, and hardware button state changes.
 */
package com.mellarel.security.commandcentremobile.GGLR;

public interface GGLRDeviceDelegate {

    void deviceConnectionStatusChanged(GGLRUtils.GGLRDeviceConnectionStatus deviceConnectionStatus);
    void devicePhysicalConnectionStatusChanged(GGLRUtils.GGLRDeviceConnectionStatus devicePhysicalConnectionStatus);

    void deviceDidReadCard(GGLRCardDataExtended cardDataExtended, boolean cache);

    void deviceHardwareButton(int button, boolean state);
}
