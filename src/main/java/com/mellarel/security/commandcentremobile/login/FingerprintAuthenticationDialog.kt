/*
 * A non-cancelable dialog fragment that shows fingerprint prompt status for one operator. The
 * caller sets operator and onCancelledListener before the view is created, because the title and
 * the cancel button's handler are read only in onCreateView. showError and showSuccess later swap
 * the status text and icon.
 */
package com.mellarel.security.commandcentremobile.login

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.OperatorInfo
import com.mellarel.security.commandcentremobile.R

class FingerprintAuthenticationDialog: DialogFragment() {
    private var mStatusTextView: TextView? = null
    private var mIconView: ImageView? = null
    var onCancelledListener: ((View) -> Unit)? = null
    var operator: OperatorInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is kept across configuration changes, and back presses or outside taps do
        // not dismiss it, so leaving it is up to the cancel button and the caller.
        retainInstance = true
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog)
        isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater?.inflate(R.layout.fragment_fingerprint_dialog, container, false) ?: throw FatalError("Unable to inflate FingerprintAuthenticationDialog")
        mStatusTextView = view.findViewById(R.id.fingerprint_dialog_status)
        mIconView = view.findViewById(R.id.fingerprint_dialog_icon)

        // With no listener set, null is passed, so the button does nothing.
        view.findViewById<Button>(R.id.fingerprint_dialog_cancel).setOnClickListener(
                onCancelledListener?.let { listener -> View.OnClickListener { listener(it) } }
        )
        dialog.setTitle(String.format("%s %s", operator?.firstName, operator?.lastName))
        return view
    }


    /**
     * Both updates are skipped silently if called before onCreateView has found the views.
     */
    fun showError(message: String, icon: Int) {
        mStatusTextView?.text = message
        mIconView?.setImageResource(icon)
    }

    fun showSuccess(message: String) {
        mStatusTextView?.text = message
        mIconView?.setImageResource(R.drawable.ic_fingerprint_success)
    }
}
