/*
 * Shows why the camera is off, using a reason that createInstance stores in the fragment
 * arguments. onCreateView reads the reason back, picks the message and button text, and wires the
 * button. Each click emits that reason on a subject held in the companion. Because the subject is
 * shared, resumeClicked on any instance sees clicks from all instances.
 */
package com.mellarel.security.commandcentremobile.cardholders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.R
import rx.Observable
import rx.subjects.PublishSubject

class CameraDisabledFragment : Fragment() {
    /**
     * Set in onCreateView; reading it before the view exists throws.
     */
    private lateinit var reason: CameraDisabledReason
    /**
     * Points at the single companion subject rather than a stream owned by this instance.
     */
    val resumeClicked: Observable<CameraDisabledReason> = sOnClickSubject

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // A missing argument throws FatalError; an unknown name makes valueOf throw.
        val reasonName = requireArguments().getString(REASON_ARG)
                ?: throw FatalError("no reason provided to ${FRAGMENT_TAG}")
        reason = CameraDisabledReason.valueOf(reasonName)
        val rootView = inflater.inflate(
                R.layout.fragment_camera_disabled,
                container,
                false
        )
        val textView = rootView.findViewById<TextView>(R.id.disabled_camera_text)
        val enableButton = rootView.findViewById<Button>(R.id.enable_camera_button)
        when (reason) {
            CameraDisabledReason.Paused -> {
                textView.setText(R.string.camera_paused_to_save_battery)
                enableButton.setText(R.string.resume)
            }
            CameraDisabledReason.DeniedPermission -> {
                textView.setText(R.string.camera_permissions_denied)
                enableButton.setText(R.string.enable)
            }
        }
        enableButton.setOnClickListener {
            // Emits the reason captured when the view was built, for example Paused after a tap on
            // Resume.
            sOnClickSubject.onNext(reason)
        }
        return rootView
    }

    companion object {
        const val FRAGMENT_TAG = "CameraDisabledFragment"
        /**
         * A PublishSubject delivers only to current subscribers, so clicks made while nobody is
         * subscribed are lost.
         */
        private val sOnClickSubject = PublishSubject.create<CameraDisabledReason>()

        private const val REASON_ARG = "reason"
        fun createInstance(reason: CameraDisabledReason): CameraDisabledFragment {
            val fragment = CameraDisabledFragment()
            val args = Bundle()
            // Stored by name so that onCreateView can rebuild the enum with valueOf.
            args.putString(REASON_ARG, reason.name)
            fragment.arguments = args
            return fragment
        }
    }
}
