/*
 * Names of reader JSON properties. name() supplies the keys of the save PATCH body and valueOf
 * parses the server's editable keys, so each spelling must match the server exactly.
 */
package com.mellarel.security.commandcentremobile.items;

public enum ReaderProperty {
    // Properties
    serial,
    bleUseSiteDefault,
    bleEnabled,
    bleAdvertiseReaderName,
    bleAutoConnect,
    bleAutoConnectPathLoss,
    bleManualConnect,
    bleManualConnectPathLoss,
    bleTxPower,

    // Defaults
    bleEnabledDefault,
    bleAdvertiseReaderNameDefault,
    bleAutoConnectDefault,
    bleAutoConnectPathLossDefault,
    bleManualConnectDefault,
    bleManualConnectPathLossDefault,
    bleTxPowerDefault,

    // Editable -> CCM config items
    bleSettings,
    gglBleAdvanced,
}
