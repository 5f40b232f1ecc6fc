package com.mellarel.security.commandcentremobile.cardholders

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.common.Util
import com.google.android.gms.common.images.Size
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.math.max
import kotlin.math.roundToInt

import org.slf4j.LoggerFactory

import rx.Observable
import rx.Subscription
import rx.subjects.PublishSubject
import rx.subscriptions.SerialSubscription
import rx.subscriptions.Subscriptions.empty

/**
 * Fragment that shows the camera preview and is also the barcode detector's processor. Detections
 * are handed to the UI thread through runOnUiThread before reaching the delegate.
 */
class ScanBarcodeFragment : Fragment(), Detector.Processor<Barcode> {
    companion object {
        private const val CAMERA_REQUEST_CODE = 244
        /**
         * 60000 ms is one minute of detection before the camera is stopped and the paused view is
         * shown.
         */
        private const val DEFAULT_CAMERA_TIMEOUT_MS = 60000L

        // minimum pause between two vibrations
        private const val VIBRATE_DEFAULT_PAUSE_MS = 1000L

        // how long to vibrate for to notify user that a barcode has been detected
        private const val VIBRATE_DEFAULT_TIME_MS = 400L

        private val LOG = LoggerFactory.getLogger(ScanBarcodeFragment::class.java)

        @JvmStatic
        fun newInstance(): ScanBarcodeFragment {
            return ScanBarcodeFragment()
        }

        // Scales the surface by the larger of the two crop/preview ratios so the camera preview
        // fills the crop area; the preview width and height are swapped for the portrait surface.
        private fun ensureFlushCameraPreview(cropSize: Size, cameraSource: CameraSource, surface: SurfaceView) {
            val previewSize = cameraSource.previewSize
            val layoutParams = surface.layoutParams
            val scale = max(cropSize.height.toFloat() / previewSize.width, cropSize.width.toFloat() / previewSize.height)
            // Example: crop 800x800 and preview 1280x720 give scale max(800/1280, 800/720) =
            // 1.111, so the surface becomes 800 wide and about 1422 high.
            layoutParams.width = (previewSize.height * scale).roundToInt()
            layoutParams.height = (previewSize.width * scale).roundToInt()
            surface.layoutParams = layoutParams
        }
    }

    private lateinit var mCameraSurface: SurfaceView
    private lateinit var mBarcodeFrame: FrameLayout

    private var mBarcodeDetector: BarcodeDetector? = null
    private var mCameraSource: CameraSource? = null
    private var mVibrationSubscription: Subscription? = null
    private lateinit var mBarcodeDebugTextview: TextView
    var barcodeDelegate: ScanBarcodeDelegate? = null

    /**
     * Stays true until onResume, and becomes true again in onPause.
     */
    var isPaused: Boolean = true
    /**
     * Makes sure the system permission dialog is requested at most once per fragment instance.
     * Later denials show the disabled view instead.
     */
    private var mRequestedCameraPermissions = false

    /**
     * Setting a new subscription on a SerialSubscription unsubscribes the previous one. So only
     * one timeout and one resume-click handler are ever live.
     */
    private val mDisableCameraTimeoutSubscription = SerialSubscription()
    private val mDisabledCameraSubscription = SerialSubscription()
    /**
     * Every captured barcode emits here. Vibration is rate-limited downstream, not here.
     */
    private val mVibratePublishSubject = PublishSubject.create<Any>()

    private val mCameraSurfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            LOG.trace("The camera surface has been created")
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            LOG.trace("The camera surface has been changed")
            // fragment is in-view and camera source is ready
            if (userVisibleHint && mCameraSource != null) {
                startBarcodeDetection()
            }
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            LOG.trace("The camera surface has been destroyed")
            stopBarcodeDetection()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_barcode_scanner, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mCameraSurface = view.findViewById(R.id.barcode_scanner_viewport)
        mBarcodeFrame = view.findViewById(R.id.barcode_scanner_frame)
        mBarcodeDebugTextview = view.findViewById(R.id.debug_barcode_output)

        mCameraSurface.holder.addCallback(mCameraSurfaceCallback)

        // update barcode detection when the frame is laid out again
        mBarcodeFrame.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            // if the box size hasn't actually changed, don't restart the detection
            if (userVisibleHint && mCameraSource != null && (oldLeft - oldRight - (left - right) != 0 || oldTop - oldBottom - (top - bottom) != 0)) {
                stopBarcodeDetection()
                startBarcodeDetection()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Are we handling the camera permissions callback?
        if (requestCode != CAMERA_REQUEST_CODE) return
        val index = permissions.indexOf(Manifest.permission.CAMERA)
        // If we weren't able to get the permissions
        if (index == -1 || grantResults[index] != PackageManager.PERMISSION_GRANTED) {
            LOG.error("Was not able to get permissions")
            // put up the disabled view again, as if we were not able to set up the camera due to permissions.
            showDisabledCameraView(CameraDisabledReason.DeniedPermission)
            return
        }

        LOG.info("Permissions have been granted to app")
        dismissDisabledCameraView()
        // if the system can use the camera now, then either:
        // - the permission was accepted by the user for the first time
        // - the user had previously denied the permission and has granted it in settings
        startBarcodeDetection()
    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        // Start detection once the frame has been laid out
        mBarcodeFrame.post {
            dismissDisabledCameraView()
            startBarcodeDetection()
        }

        // sample emits at most one item per 1000 ms. Rapid repeated scans produce a single
        // vibration, delayed up to one second.
        mVibrationSubscription = mVibratePublishSubject.sample(VIBRATE_DEFAULT_PAUSE_MS, TimeUnit.MILLISECONDS).subscribe {
            // A sampled emission arriving after detach has no context and fails hard here.
            val context = context ?: throw FatalError("context is null")
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_DEFAULT_TIME_MS, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(VIBRATE_DEFAULT_TIME_MS)
            }
        }
    }

    override fun onPause() {
        // The camera is stopped and vibration unsubscribed before super.onPause().
        isPaused = true
        // stopping the camera to recover its resources while not in use
        stopBarcodeDetection()
        mVibrationSubscription?.unsubscribe()
        mVibrationSubscription = null
        super.onPause()
    }

    // Detector.Processor release callback
    override fun release() {
        Util.verifyMainThread()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Drops the resume-click handler and the pending timeout, so neither fires against a
        // destroyed view.
        mDisabledCameraSubscription.set(empty())
        mDisableCameraTimeoutSubscription.set(empty())
    }

    override fun receiveDetections(detections: Detector.Detections<Barcode>) {
        val activity = activity ?: run {
            LOG.warn("The host activity is null")
            return
        }

        val barcodes = detections.detectedItems
        // Only the first detected barcode is used. Any others in the same frame are ignored.
        if (barcodes.size() > 0) {
            val barcode = barcodes.valueAt(0) ?: return
            activity.runOnUiThread {
                captureOutput(barcode)
            }
        }
    }

    private fun captureOutput(barcode: Barcode) {
        barcodeDelegate?.scanCompleted(barcode.rawValue)
        mVibratePublishSubject.onNext(Any())
    }

    fun startBarcodeDetection() {
        // No camera or detector is built without the permission.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {

            requestCameraPermissions()
            return
        }

        // Releases any existing source first, so repeated starts never leave two cameras open.
        if (mCameraSource != null) {
            mCameraSource!!.release()
            mCameraSource = null
            mBarcodeDetector = null
        }

        // after a minute, show a paused camera view
        mDisableCameraTimeoutSubscription.set(
                Observable.interval(DEFAULT_CAMERA_TIMEOUT_MS, TimeUnit.MILLISECONDS).take(1).subscribe {
                    // If the fragment has been detached by then, nothing is shown.
                    val activity = this.activity ?: return@subscribe
                    activity.runOnUiThread {
                        showDisabledCameraView(CameraDisabledReason.Paused)
                        stopBarcodeDetection()
                    }
                }
        )

        // returns a new BarcodeDetector with default configs
        val barcodeDetector = BarcodeDetector.Builder(requireContext()).build()
        barcodeDetector.setProcessor(this)

        // The requested preview size comes from the frame, so the frame must already be laid out.
        val cameraSource = initializeCamera(mBarcodeFrame.width, mBarcodeFrame.height, barcodeDetector)
        if (cameraSource != null) {
            mBarcodeDetector = barcodeDetector
            mCameraSource = cameraSource
        } else {
            // If the camera could not start, the detector is released so it no longer holds this
            // processor.
            barcodeDetector.release()
            mBarcodeDetector = null
            mCameraSource = null
        }
    }

    private fun requestCameraPermissions() {
        val activity = requireActivity()

        // only request permissions if they have never been asked for before and are not granted
        val requestPermissionNeverAsked = !mRequestedCameraPermissions && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED

        if (requestPermissionNeverAsked) {
            // ask for camera permissions
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
            mRequestedCameraPermissions = true
            return
        } else {
            // Once the dialog has been requested, further calls only show the disabled view.
            showDisabledCameraView(CameraDisabledReason.DeniedPermission)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // updating the camera using the fragment's visibility, not just waiting for updates from the surface holder - instead proactively update
        // if surface view was updated out of user view we would normally not get updates from surface
        // this fragment is no longer visible
        if (!isVisibleToUser) {
            stopBarcodeDetection()
            return
        }

        // This ensures the camera preview surface has been laid out
        if (ViewCompat.isLaidOut(mBarcodeFrame)) {
            startBarcodeDetection()
        }
    }

    fun stopBarcodeDetection() {
        // Safe to call repeatedly. Each step is null-tolerant or simply replaces the subscription.
        mCameraSource?.release()
        mCameraSource = null
        mBarcodeDetector = null
        mDisableCameraTimeoutSubscription.set(empty())
    }

    /**
     * The permission is checked just below before the camera is started.
     */
    @SuppressLint("MissingPermission")
    private fun initializeCamera(width: Int, height: Int, barcodeDetector: BarcodeDetector): CameraSource? {
        val context = requireContext()

        // returns a new CameraSource
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            requestCameraPermissions()
            return null
        }

        LOG.trace("Camera permission has been granted, attempting to set-up camera")

        // Build a Google Play Services camera source.
        val cameraSource = CameraSource.Builder(context, barcodeDetector)
                .setRequestedPreviewSize(width, height)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(true)
                .build()

        try {
            cameraSource.start(mCameraSurface.holder)
            // Runs after start, so the size read from the camera source is the one actually in
            // use.
            ensureFlushCameraPreview(Size(width, height), cameraSource, mCameraSurface)

            return cameraSource
        } catch (e: IOException) {
            LOG.error("Could not start camera", e)
            return null
        }
    }

    private fun showDisabledCameraView(reason: CameraDisabledReason) {
        val instance = CameraDisabledFragment.createInstance(reason)
        // Replacing this subscription also drops the click handler of any previously shown
        // disabled view.
        mDisabledCameraSubscription.set(instance.resumeClicked.subscribe {
            // need to switch to app permissions if this permission is flagged as never asked again
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.CAMERA)) {
                // will only occur on the next deny due to the "Don't ask again" option being checked
                val intent = Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.fromParts("package", requireActivity().packageName, null)
                    addCategory(Intent.CATEGORY_DEFAULT)
                }
                startActivity(intent)
            } else {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST_CODE)
            }
        })

        childFragmentManager.beginTransaction()
                .replace(R.id.barcode_fragment_frame, instance, "CameraDisabledFragment")
                .commit()
    }

    private fun dismissDisabledCameraView() {
        mDisabledCameraSubscription.set(empty())

        // Nothing to remove when no disabled view is shown.
        val cameraDisabledViewFragment = childFragmentManager.findFragmentByTag("CameraDisabledFragment") ?: return

        childFragmentManager.beginTransaction().remove(cameraDisabledViewFragment).commit()
    }
}
