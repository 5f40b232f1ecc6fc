package com.mellarel.security.commandcentremobile.tagboards

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.TextView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.cardholders.Cardholder

/**
 * A notification dialog displayed when a cardholder has been moved during Tagboards.
 * Displays the cardholder photo image, name and the access zone that the cardholder
 * has been moved to.
 *
 * @param context The context for this dialog.
 * @param cardholder The cardholder to display notification for.
 * @param zoneName The name of the access zone the cardholder has been moved to.
 */
class TagboardMoveNotification(
    context: Context,
    cardholder: Cardholder,
    zoneName: String
) : Dialog(context) {

    private val mCardholder = cardholder
    private val mZoneName = zoneName
    private val mDisplayMilliseconds = 5000L // Show the notification for 5 seconds.

    /**
     * The whole dialog is built on every call. requestWindowFeature must run before
     * setContentView, so it comes first.
     */
    override fun show() {
        // Remove the title from the notification message
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCanceledOnTouchOutside(false) // Tapping outside the dialog will no longer dismiss it.
        setCancelable(true) // Pressing the back button when the dialog is focused will dismiss it.

        // Set the dialog content layer and add an onTouchListener to the dialog to allow us to
        // manually dismiss the dialog when clicked.
        val inflater = LayoutInflater.from(this.getContext())
        // Inflated with no parent, so the root's layout params are dropped. Width and height are
        // set on the window after show.
        val contentView = inflater.inflate(R.layout.viewholder_tagboard_move_notification, null)

        // Set cardholder thumbnail
        val thumbnailFrame = contentView.findViewById<FrameLayout>(R.id.thumbnailFrame)
        // Clips the photo to the outline of the frame's background.
        thumbnailFrame.clipToOutline = true

        val thumbnailImageSwitcher = contentView.findViewById<ImageSwitcher>(R.id.thumbnailImage)
        // The switcher creates its child views from this factory, so it must be set before
        // setImageDrawable.
        thumbnailImageSwitcher.setFactory {
            val imageView = ImageView(context)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            imageView
        }
        thumbnailImageSwitcher.setImageDrawable(
            // No drawable when the cardholder has no thumbnail.
            if (mCardholder.thumbnailImage != null) BitmapDrawable(context.resources, mCardholder.thumbnailImage) else null)

        val initialsTextView = contentView.findViewById<TextView>(R.id.initialsTextView)
        initialsTextView.text = mCardholder.initials

        val cardholderName = contentView.findViewById<TextView>(R.id.cardholderMovedToLabel)
        // Uses the generic cardholder string when displayName is null.
        cardholderName.text = context.getString(
            R.string.tagboards_cardholder_moved_to,
            mCardholder.displayName ?: context.getString(R.string.cardholder)
        )

        val zoneLabel = contentView.findViewById<TextView>(R.id.zoneLabel)
        zoneLabel.text = mZoneName

        // Configure the window the dialog is running on.
        val currentWindow = this.getWindow()
        if (currentWindow != null) {
            // Let touches outside the dialog reach the windows behind it.
            currentWindow.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            // Don't dim the content behind the dialog.
            currentWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Align the dialog to the top of the screen and use a preferred slide down animation.
            currentWindow.setGravity(Gravity.TOP)
            currentWindow.attributes.windowAnimations = R.style.slide_from_top_style
        }

        // Close the dialog when any touch happens on the dialog.
        contentView.setOnTouchListener { _, _ ->
            dismiss()
            // Returning true consumes the touch.
            true
        }

        // Close the dialog after 5 seconds.
        val handler = Handler(Looper.getMainLooper())
        // This still fires after a manual dismiss. The pending callback keeps the dialog
        // referenced for up to 5000 ms.
        handler.postDelayed({
            dismiss()
        }, mDisplayMilliseconds)

        setContentView(contentView)
        // The window layout is set after super.show so that showing does not override the full
        // width.
        super.show()
        currentWindow?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * For a photo that arrives after show. If no switcher is found, for example before show,
     * nothing changes.
     */
    fun updateThumbnailImage(thumbnailImage: Bitmap) {
        findViewById<ImageSwitcher>(R.id.thumbnailImage)?.apply {
            setImageDrawable(BitmapDrawable(this@TagboardMoveNotification.context.resources, thumbnailImage))
        }
    }
}
