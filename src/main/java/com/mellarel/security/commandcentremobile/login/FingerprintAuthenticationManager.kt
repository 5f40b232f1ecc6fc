package com.mellarel.security.commandcentremobile.login

import android.app.Activity
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler
import com.mellarel.security.commandcentremobile.OperatorInfo
import com.mellarel.security.commandcentremobile.R
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscriber

/**
 * This class is responsible for authenticating operators using fingerprints and fingerprint
 * reading hardware.
 *
 * @property activityContext The activity using this manager
 */
internal class FingerprintAuthenticationManager(private val activityContext: Activity) {

    private val mFingerprintManager: FingerprintManagerCompat = FingerprintManagerCompat.from(activityContext)
    private val mFingerprintListener = FingerprintAuthenticationListener()
    private val FRAGMENT_TAG: String = FingerprintAuthenticationDialog::class.java.name
    private var mCancel: CancellationSignal = CancellationSignal()

    /**
     * Is fingerprint authentication supported?
     */
    fun canAuthenticate(): Boolean {
        // Both checks must pass, so this is false when the hardware exists but no fingerprint is
        // enrolled.
        return mFingerprintManager.isHardwareDetected &&
                mFingerprintManager.hasEnrolledFingerprints()
    }

    /**
     * Starts fingerprint authentication.
     *
     * @param operator The operator to be authenticated
     */
    fun authenticate(operator: OperatorInfo): Observable<Boolean> {
        // Nothing runs until subscription. Each subscription shows a new dialog and replaces the
        // callback on the shared listener.
        return Observable.create { subscriber: Subscriber<in Boolean> ->
            // A cancelled signal stays cancelled, so each reading gets a new one.
            mCancel = CancellationSignal()

            // Listen for the cancel and show the dialog, if the dialog is cancelled cancel the fingerprint reading
            val fingerprintDialog = FingerprintAuthenticationDialog()
            fingerprintDialog.operator = operator
            // Cancelling the dialog stops the reading and ends the stream with a single false.
            fingerprintDialog.onCancelledListener = {_ ->

                mCancel.cancel()
                fingerprintDialog.dismiss()

                subscriber.onNext(false)
                subscriber.onCompleted()
            }
            fingerprintDialog.show(activityContext.fragmentManager, FRAGMENT_TAG)


            // When we get a result back from the fingerprint authentication listener
            mFingerprintListener.onResultListener = { succeeded, isFatal, error ->
                // Fingerprint auth succeeded
                if (succeeded == true) {

                    // Dismiss the dialog after 200ms so we can show a success message
                    Observable.timer(200, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance())
                            .first()
                            .subscribe({fingerprintDialog.dismiss()})
                    // The success text shows at once, and the timer above dismisses the dialog
                    // 200ms later on the main thread.
                    fingerprintDialog.showSuccess(
                            activityContext.getString(R.string.fingerprint_authentication_status_recognised))

                    // Success emits exactly one true and then completes.
                    subscriber.onNext(true)
                    subscriber.onCompleted()
                }
                else {
                    // If the error is not fatal (fingerprint not recognised)
                    if (isFatal == false)
                        // A non-fatal result leaves the reading running and emits nothing, so the
                        // operator can try again in the same dialog.
                        fingerprintDialog.showError(
                                activityContext.getString(R.string.fingerprint_authentication_status_not_recognised),
                                R.mipmap.ic_fingerprint_icon)

                    // If the error is fatal, stop reading fingerprints (fingerprint reading cannot be completed)
                    if (isFatal == true) {
                        // A fatal error stops the reading but leaves the dialog open. The stream
                        // only ends with false when the operator then cancels the dialog.
                        mCancel.cancel()

                        // If no error text is supplied, the generic unknown-error message is shown
                        // instead.
                        fingerprintDialog.showError(
                                error ?: activityContext.getString(R.string.fingerprint_authentication_status_unknown_error),
                                R.drawable.ic_fingerprint_error)
                    }
                }
            }

            // Start the authentication process
            mFingerprintManager.authenticate(null, 0, mCancel, mFingerprintListener, null)

        }
    }

}
