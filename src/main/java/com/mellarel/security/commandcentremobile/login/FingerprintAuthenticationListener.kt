/*
 * Adapts fingerprint authentication callbacks into one lambda that takes (succeeded, isError,
 * message).
 */
package com.mellarel.security.commandcentremobile.login

import androidx.core.hardware.fingerprint.FingerprintManagerCompat

internal class FingerprintAuthenticationListener: FingerprintManagerCompat.AuthenticationCallback() {

    /**
     * A failure means a finger was read but not matched, and it carries no message. Help passes
     * its hint with isError false. Only onAuthenticationError sets isError true, with its message.
     */
    var onResultListener: ((Boolean, Boolean, String?) -> Unit)? = null

    override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult) {
        onResultListener?.invoke(true, false, null)
    }

    override fun onAuthenticationFailed() {
        onResultListener?.invoke(false, false, null)
    }

    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
        onResultListener?.invoke(false, false, helpString.toString())
    }

    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
        onResultListener?.invoke(false, true, errString.toString())
    }
}
