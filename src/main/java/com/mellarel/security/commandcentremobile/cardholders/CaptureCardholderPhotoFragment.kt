/*
 * Shows a fullscreen camera dialog that asks for the camera permission, previews the chosen lens
 * with CameraX and captures a still photo. The captured bytes are downscaled, rotated by their
 * EXIF orientation and centre-cropped to the overlay's capture rectangle. The crop is then scaled
 * to the requested PDF size and emitted. One companion-level subject carries images from every
 * instance to subscribers of getCapturedImage. While permission is denied, a child fragment
 * replaces the preview and offers a retry that either asks again or opens the app settings.
 */
package com.mellarel.security.commandcentremobile.cardholders

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.LifecycleOwner

import com.mellarel.security.commandcentremobile.R

import java.io.ByteArrayInputStream
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.min

import org.slf4j.LoggerFactory

import rx.Observable
import rx.subjects.PublishSubject
import rx.subscriptions.SerialSubscription
import rx.subscriptions.Subscriptions

class CaptureCardholderPhotoFragment : DialogFragment(), LifecycleOwner {

    companion object {
        private const val PDF_WIDTH_ARG = "pdfWidth"
        private const val PDF_HEIGHT_ARG = "pdfHeight"
        /**
         * Key for the flag that records whether the permission prompt was already shown, so
         * recreation does not prompt again.
         */
        private const val REQUESTED_PERMISSIONS_STATE = "requestedPermissions"
        private const val REQUIRED_CAMERA_PERMISSION = Manifest.permission.CAMERA
        private const val CAMERA_PERMISSION_REQUEST_CODE = 1
        val TAG = CaptureCardholderPhotoFragment::class.java.simpleName
        private val LOG = LoggerFactory.getLogger(CaptureCardholderPhotoFragment::class.java)

        /**
         * Shared by all instances, so a subscriber sees images from whichever instance captures; a
         * PublishSubject only delivers items emitted after subscribing.
         */
        private val sCapturedImageSubject = PublishSubject.create<Bitmap>()

        /**
         * Creates a new instance of the CaptureCardholderPhotoFragment with the provided arguments.
         * @param pdfWidth The desired width of the PDF document.
         * @param pdfHeight The desired height of the PDF document.
         * @return A new instance of the CaptureCardholderPhotoFragment ready to be shown.
         */
        fun newInstance(
                pdfWidth: Int,
                pdfHeight: Int
        ) = CaptureCardholderPhotoFragment().apply {
            // These values are read back on every access by mPdfWidth and mPdfHeight, which fall
            // back to 0 when a key is absent.
            arguments = Bundle().apply {
                putInt(PDF_WIDTH_ARG, pdfWidth)
                putInt(PDF_HEIGHT_ARG, pdfHeight)
            }
        }

        /**
         * Decodes in two passes: first only the dimensions, then the pixels at a power-of-two
         * reduction chosen so both sides stay at least the target size.
         */
        private fun loadDownscaledBitmap(imageBytes: ByteArray, targetWidth: Int, targetHeight: Int): Bitmap {
            // First decode with inJustDecodeBounds=true to check dimensions
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel
            // memory is allocated.
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, options)

            // Calculate inSampleSize to down-sample to a reasonably close resolution
            val sampleRatio = calculateSampleSize(options, targetWidth, targetHeight)

            // Decode bitmap with inSampleSize set
            val decodedOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleRatio
            }

            val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, decodedOptions)

            return bitmap as Bitmap
        }

        /**
         * Example: a 4000x3000 image with a 400x300 target gives halves of 2000x1500; the loop
         * doubles to 2, 4, then 8, and stops when 2000/8=250 falls below 400, so it returns 8 and
         * the decode is 500x375.
         */
        private fun calculateSampleSize(
                options: BitmapFactory.Options,
                targetWidth: Int,
                targetHeight: Int
        ): Int {
            // Raw height and width of image
            val (height: Int, width: Int) = options.run { outHeight to outWidth }
            var inSampleSize = 1

            // An image already within the target on both sides keeps a sample size of 1, which
            // means a full-resolution decode.
            if (height > targetHeight || width > targetWidth) {
                val halfHeight: Int = height / 2
                val halfWidth: Int = width / 2

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while (halfHeight / inSampleSize >= targetHeight &&
                        halfWidth / inSampleSize >= targetWidth) {
                    inSampleSize *= 2
                }
            }

            return inSampleSize
        }

        /**
         * Maps the EXIF orientation to clockwise degrees; a missing tag reads as 0, and mirrored
         * orientations fall to 0. In those cases the same bitmap is returned unchanged.
         */
        private fun rotateBitmap(bitmap: Bitmap, exif: ExifInterface): Bitmap? {
            val rotation =
                    when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                        else -> 0f
                    }

            if (rotation == 0f) {
                return bitmap
            }

            val matrix =
                    Matrix().apply {
                        postRotate(rotation)
                    }

            // Rotating by 90 or 270 swaps width and height in the new bitmap; the final true
            // enables filtering while transforming.
            return Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    true
            )
        }
    }

    /**
     * Runs the capture callback off the main thread; it is shut down in onDestroy.
     */
    private val mExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Toggled by the flip button and read by startCamera when building the camera selector.
     */
    private var mCameraMode = CameraSelector.LENS_FACING_BACK
    private var mRequestedPermissions = false

    private lateinit var mMainExecutor: Executor

    /**
     * Setting a new subscription here unsubscribes the previous one, so at most one resume-click
     * listener is active.
     */
    private val mDisabledCameraSubscription = SerialSubscription()

    private var mViewFinder: PreviewView? = null
    private var mOverlayView: CaptureCardholderPhotoOverlayView? = null
    private var mCapturePhotoButton: ImageButton? = null
    private var mFlipCameraButton: ImageButton? = null
    private var mCancelButton: ImageButton? = null

    /**
     * Stays null until the first bind in startCamera completes, and a capture click does nothing
     * before then.
     */
    private var mImageCapture: ImageCapture? = null

    private val mPdfWidth: Int get() {
        return requireArguments().getInt(PDF_WIDTH_ARG, 0)
    }

    private val mPdfHeight: Int get() {
        return requireArguments().getInt(PDF_HEIGHT_ARG, 0)
    }

    fun getCapturedImage(): Observable<Bitmap> {
        return sCapturedImageSubject
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mMainExecutor = ContextCompat.getMainExecutor(requireContext())

        // The bundle is null on first creation, so the flag starts false.
        mRequestedPermissions = savedInstanceState?.getBoolean(REQUESTED_PERMISSIONS_STATE) ?: false
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // The container layout becomes the parent that inflateFragmentView fills with the photo
        // layout.
        val v = inflater.inflate(R.layout.fragment_container, container)

        return inflateFragmentView(inflater, v as ViewGroup)
    }

    /**
     * Rebinds every view field and click listener, so it can run again from onConfigurationChanged
     * to rebuild the layout for the new configuration.
     */
    private fun inflateFragmentView(inflater: LayoutInflater, container: ViewGroup?): View {
        // Clears the previous photo layout so a re-inflation replaces it instead of stacking on
        // top.
        container?.removeAllViewsInLayout()
        val root = inflater.inflate(R.layout.fragment_capture_cardholder_photo, container, true)

        mViewFinder = root.findViewById(R.id.captureVideoPreviewView)
        mOverlayView = root.findViewById(R.id.capturePhotoOverlayView)
        mCapturePhotoButton = root.findViewById(R.id.capturePhotoButton)
        mFlipCameraButton = root.findViewById(R.id.flipCameraButton)
        mCancelButton = root.findViewById(R.id.closeCameraButton)

        mCapturePhotoButton?.setOnClickListener { onCapturePhotoClicked() }
        mFlipCameraButton?.setOnClickListener { onFlipCameraClicked() }
        mCancelButton?.setOnClickListener{ dismiss() }

        mOverlayView?.setCaptureSize(mPdfWidth, mPdfHeight)

        val maxCaptureAreaView = root.findViewById<View>(R.id.maxCaptureAreaView)

        // Passes the area's current size to the overlay after every layout change, including the
        // first layout.
        maxCaptureAreaView.addOnLayoutChangeListener {
            _,
            _,
            _,
            _,
            _,
            _,
            _,
            _,
            _ ->
            mOverlayView?.setMaxCaptureSize(maxCaptureAreaView.width, maxCaptureAreaView.height)
        }

        return root
    }

    override fun onResume() {
        super.onResume()

        // A granted permission starts the camera, a first denial prompts once, and a later denial
        // shows the disabled-camera view.
        if (ActivityCompat.checkSelfPermission(
                requireContext(),
                REQUIRED_CAMERA_PERMISSION
            ) == PackageManager.PERMISSION_GRANTED) {
            // Posting waits until the preview is attached, so startCamera can read its display
            // rotation.
            mViewFinder?.post {
                startCamera()
                dismissDisabledCameraView()
            }
        } else if (!mRequestedPermissions) {
            mRequestedPermissions = true
            requestPermissions(arrayOf(REQUIRED_CAMERA_PERMISSION), CAMERA_PERMISSION_REQUEST_CODE)
        } else {
            showDisabledCameraView()
        }
    }

    override fun getTheme(): Int {
        return R.style.AppTheme_FullscreenDialog
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val inflater = LayoutInflater.from(requireActivity())

        // Rebuilds the views for the new configuration, then restarts the camera so the preview
        // binds to the new PreviewView with the current rotation.
        inflateFragmentView(inflater, view as ViewGroup)

        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
            mViewFinder?.post { startCamera() }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(REQUESTED_PERMISSIONS_STATE, mRequestedPermissions)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Releases the disabled-view listener and the capture worker along with the fragment.
        mDisabledCameraSubscription.set(Subscriptions.empty())
        // Queued tasks may still finish, but the executor accepts no new ones.
        mExecutor.shutdown()
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // A cancelled request gives an empty result array, so firstOrNull yields null and the
            // request is treated as denied.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                startCamera()
                dismissDisabledCameraView()
            } else {
                showDisabledCameraView()
            }
        }
    }

    /**
     * Reads the display rotation synchronously and needs an attached preview view; the binding
     * itself happens later on the main executor.
     */
    private fun startCamera() {
        val viewFinder = requireNotNull(mViewFinder)
        val rotation = viewFinder.display.rotation

        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())

        cameraProviderFuture.addListener(
                Runnable {
                    // Runs only once the future has completed, so get returns without waiting.
                    val cameraProvider = cameraProviderFuture.get() as ProcessCameraProvider

                    val cameraSelector =
                            CameraSelector.Builder().requireLensFacing(mCameraMode).build()

                    val preview = Preview.Builder().setTargetRotation(rotation).build()

                    val imageCapture =
                            ImageCapture.Builder()
                                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                                    .setTargetRotation(rotation)
                                    .build()

                    mImageCapture = imageCapture

                    // Unbinding first lets a flip or restart replace the previous use cases
                    // instead of adding to them.
                    cameraProvider.unbindAll()

                    // Tied to this fragment's lifecycle, so the camera stops and resumes along
                    // with it.
                    cameraProvider.bindToLifecycle(
                            this,
                            cameraSelector,
                            preview,
                            imageCapture
                    )

                    preview.setSurfaceProvider(viewFinder.surfaceProvider)

                    // Re-enables the buttons that a capture or flip disabled, but only once the
                    // new binding is ready.
                    enableButtons(true)
                },
                mMainExecutor
        )
    }

    private fun onCapturePhotoClicked() {
        val imageCapture = mImageCapture ?: return
        val overlayView = requireNotNull(mOverlayView)

        // Disabling the buttons blocks a second capture; both callbacks dismiss the dialog, so the
        // buttons are not re-enabled here.
        enableButtons(false)

        imageCapture.takePicture(
                mExecutor,
                object : ImageCapture.OnImageCapturedCallback() {
                    // Runs on mExecutor, not on the main thread.
                    override fun onCaptureSuccess(image: ImageProxy) {
                        val buffer = image.planes[0].buffer
                        // Rewinding makes the copy start at the first byte whatever the buffer's
                        // current position is.
                        buffer.rewind()
                        val imageBytes = ByteArray(buffer.remaining())
                        buffer.get(imageBytes)
                        // The image is closed once its bytes are copied, and it is not touched
                        // again.
                        image.close()

                        var bitmap = loadDownscaledBitmap(imageBytes, mPdfWidth, mPdfHeight)

                        // EXIF is read from the original bytes because the decoded bitmap carries
                        // no orientation metadata.
                        val exif = ExifInterface(ByteArrayInputStream(imageBytes))

                        bitmap = rotateBitmap(bitmap, exif) as Bitmap

                        // Converts overlay view pixels into bitmap pixels using the smaller axis
                        // ratio. Example: a 1000x750 bitmap and a 500x1000 overlay give 2.0 and
                        // 0.75, so the ratio is 0.75, and a 400x300 capture rect becomes 300x225.
                        val ratio = min(
                                bitmap.width.toDouble() / overlayView.width.toDouble(),
                                bitmap.height.toDouble() / overlayView.height.toDouble()
                        )

                        val croppedSize = Size(
                                (overlayView.captureRect.width() * ratio).toInt(),
                                (overlayView.captureRect.height() * ratio).toInt()
                        )

                        // Centres the crop. With the example above it spans from (350, 262) to
                        // (650, 487), which is 300x225.
                        val cropRect = Rect(
                                (bitmap.width - croppedSize.width) / 2,
                                (bitmap.height - croppedSize.height) / 2,
                                (bitmap.width + croppedSize.width) / 2,
                                (bitmap.height + croppedSize.height) / 2
                        )

                        val finalBitmap = Bitmap.createBitmap(
                                bitmap,
                                cropRect.left,
                                cropRect.top,
                                cropRect.width(),
                                cropRect.height()
                        )

                        // Scales and centre-crops the result to exactly the PDF width by height.
                        val thumb = ThumbnailUtils.extractThumbnail(
                                finalBitmap,
                                mPdfWidth,
                                mPdfHeight
                        )

                        // Subscribers receive the bitmap on the executor thread unless they
                        // observe on another scheduler.
                        sCapturedImageSubject.onNext(thumb)

                        dismiss()
                    }

                    override fun onError(exception: ImageCaptureException) {
                        // The shared subject is not terminated, so later captures still reach
                        // their subscribers.
                        LOG.error("Photo capture failed", exception)
                        dismiss()
                    }
                }
        )
    }

    /**
     * Buttons stay disabled until the rebind in startCamera finishes with the new lens.
     */
    private fun onFlipCameraClicked() {
        enableButtons(false)
        mCameraMode =
                if (mCameraMode == CameraSelector.LENS_FACING_BACK)
                        CameraSelector.LENS_FACING_FRONT
                else CameraSelector.LENS_FACING_BACK

        startCamera()
    }

    /**
     * Places the disabled-camera fragment in the preview container and listens for its resume
     * button.
     */
    private fun showDisabledCameraView() {
        val fragment = CameraDisabledFragment.createInstance(CameraDisabledReason.DeniedPermission)

        mDisabledCameraSubscription.set(
                fragment.resumeClicked.subscribe {
                    // When the permission is still denied and no rationale would be shown, as
                    // after the user chooses not to be asked again, a new request may not show a
                    // dialog, so the app's settings page is opened instead.
                    if (ActivityCompat.checkSelfPermission(
                                    requireContext(),
                                    REQUIRED_CAMERA_PERMISSION
                            ) == PackageManager.PERMISSION_DENIED &&
                                    !ActivityCompat.shouldShowRequestPermissionRationale(
                                            requireActivity(),
                                            REQUIRED_CAMERA_PERMISSION
                                    )
                    ) {
                        val intent =
                                Intent().apply {
                                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                    // The package URI points the settings screen at this app's
                                    // details.
                                    data = Uri.fromParts("package", requireActivity().packageName, null)
                                    addCategory(Intent.CATEGORY_DEFAULT)
                                }

                        startActivity(intent)
                    } else {
                        requestPermissions(
                                arrayOf(REQUIRED_CAMERA_PERMISSION),
                                CAMERA_PERMISSION_REQUEST_CODE
                        )
                    }
                }
        )

        // The tag lets dismissDisabledCameraView find and remove this fragment later.
        childFragmentManager
                .beginTransaction()
                .replace(R.id.capturePhotoContainer, fragment, "CameraDisabledFragment")
                .commit()
    }

    private fun dismissDisabledCameraView() {
        // Drops the resume-click listener before the fragment is removed.
        mDisabledCameraSubscription.set(Subscriptions.empty())
        childFragmentManager.findFragmentByTag("CameraDisabledFragment")?.let {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    /**
     * Toggles all three buttons together, so a cancel cannot run while a capture or rebind is in
     * progress.
     */
    private fun enableButtons(enable: Boolean) {
        mCapturePhotoButton?.isEnabled = enable
        mFlipCameraButton?.isEnabled = enable
        mCancelButton?.isEnabled = enable
    }
}
