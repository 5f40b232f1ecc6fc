/*
 * Binds the profile header of a cardholder's details: their name, where and when they last
 * entered, their photo and a take-photo button. setupForCardholder fills the text, and
 * setImageViewBitmap sets the photo on its own. setImageViewBitmap also stores the bitmap and a
 * clickable flag as properties other code can read. The text views are cleared at creation and
 * again on every bind, so a reused holder shows no stale values.
 */
package com.mellarel.security.commandcentremobile.cardholders.viewholders

import android.content.Context
import android.graphics.Bitmap
import android.text.format.DateUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.cardholders.Cardholder
import com.mellarel.security.commandcentremobile.common.Util

class ProfileViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {

    private val mContext: Context = itemView.context

    private val mImageView: ImageView = itemView.findViewById(R.id.imageView)
    private val mTextViewName: TextView = itemView.findViewById(R.id.textViewName)
    private val mTextViewTitle: TextView = itemView.findViewById(R.id.textViewLastEnteredTitle)
    private val mTextViewZone: TextView = itemView.findViewById(R.id.textViewLastEnteredZone)
    private val mTextViewDate: TextView = itemView.findViewById(R.id.textViewLastEnteredDate)
    private val mViewRippleEffect: View = itemView.findViewById(R.id.viewRippleEffect)
    private val mTakePhotoButton : Button = itemView.findViewById(R.id.takePhoto)

    /**
     * Only records whether the photo should respond to taps; nothing in this holder reads the
     * flag.
     */
    var cardholderImageClickable: Boolean = false
    var displayedImageBitmap: Bitmap? = null
        private set

    init {
        // The ripple overlay stays hidden until a bitmap is shown.
        mViewRippleEffect.visibility = View.INVISIBLE
        clearAllTextElements()
    }

    fun setupForCardholder(cardholder: Cardholder) {

        clearAllTextElements()

        mTextViewName.text = cardholder.displayName

        val lastEnteredZone = cardholder.lastSuccessfulAccessZone
        val lastEnteredDate = cardholder.lastSuccessfulAccessTime

        mTextViewTitle.text = mContext.getString(R.string.cardholder_details_last_entered)

        // A known zone wins. A date with no zone shows "not on site", and neither value shows
        // "never accessed".
        mTextViewZone.text = when {
            lastEnteredZone != null -> lastEnteredZone.name
            lastEnteredDate != null -> mContext.getString(R.string.cardholder_details_not_on_site)
            else -> mContext.getString(R.string.cardholder_details_never_accessed)
        }

        if (lastEnteredDate != null) {
            // An entry made today shows the today label followed by the long time; any other date
            // shows a short date with the long time. With no date, the date view stays empty.
            mTextViewDate.text = if (DateUtils.isToday(lastEnteredDate.time)) {
                String.format("%s %s", mContext.getString(R.string.calendar_day_today), Util.formattedLongTime(lastEnteredDate))
            } else {
                Util.formattedShortDateAndLongTime(lastEnteredDate)
            }
        }
    }

    /**
     * A null bitmap hides both the image and the ripple, and GONE lets the image's space collapse.
     * The bitmap and the flag are stored in either case.
     */
    fun setImageViewBitmap(bitmap: Bitmap?, clickable: Boolean) {
        displayedImageBitmap = bitmap
        cardholderImageClickable = clickable
        if (bitmap == null) {
            mImageView.visibility = View.GONE
            mViewRippleEffect.visibility = View.INVISIBLE
        } else {
            mImageView.visibility = View.VISIBLE
            mImageView.setImageBitmap(bitmap)
            mViewRippleEffect.visibility = View.VISIBLE
        }
    }

    private fun clearAllTextElements() {

        mTextViewTitle.text = ""
        mTextViewName.text = ""
        mTextViewZone.text = ""
        mTextViewDate.text = ""
    }

    fun setTakePhotoButtonVisible( visible: Boolean ) {
        if (visible) {
            mTakePhotoButton.visibility = View.VISIBLE
        } else {
            mTakePhotoButton.visibility = View.GONE
        }
    }
}
