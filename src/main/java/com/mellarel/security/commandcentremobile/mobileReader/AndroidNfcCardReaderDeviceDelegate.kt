/*
 * Card reader delegate that must also expose an Android Activity, alongside the base callbacks.
 */
package com.mellarel.security.commandcentremobile.mobileReader

import android.app.Activity
import com.mellarel.security.commandcentremobile.services.CardReaderDeviceDelegate

interface AndroidNfcCardReaderDeviceDelegate : CardReaderDeviceDelegate {
    val activity: Activity
}
