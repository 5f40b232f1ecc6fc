package com.mellarel.security.commandcentremobile.tagboards

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.cardholders.Cardholder
import com.mellarel.security.commandcentremobile.items.TagboardCardholder

@SuppressLint("ResourceType")
class TagboardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /** Small subtitle text, e.g. the last access zone the cardholder entered or visitor info **/
    private val mSubtitleLabel: TextView = itemView.findViewById(R.id.groupCountLabel)

    /** Image and initials are drawn on top of this. We have our own background to allow an image to be
     * drawn over it (A cardholder will have an ImageView inside a FrameLayout)
     * It can also be modified to make it have a color (Access Zone) and these have different shapes.
     *
     * */
    private val mCountFrame: View = itemView.findViewById(R.id.thumbnailFrame)
    private val mName: TextView = itemView.findViewById(R.id.tagboardDisplayedItemName)
    private val mCountOrInitials: TextView = itemView.findViewById(R.id.tagboardDisplayedItemCount)
    private val mImageSwitcher: ImageSwitcher = itemView.findViewById(R.id.thumbnailImage)
    private val mRelativeLayoutSwipeable: View = itemView.findViewById(R.id.tagboardViewholderSwipeableLayout)
    private val mPrimaryColor: Int
    private val mLightGrayColor: Int
    private val mOrangeColor: Int

    /** If null, then this view holder is an Access Zone otherwise it is the cardholderID **/
    var cardholderId: String? = null

    /**
     * Returns an empty string for a cardholder row. Only an access zone row yields its displayed
     * name.
     */
    fun nameIfAccessZone(): String {
        cardholderId?.let {
            //return empty string
            return ""
        } ?: run {
            return mName.text.toString()
        }
    }

    internal fun setAccessZone(accessZoneViewModel: TagboardAccessZoneViewModel) {
        mName.text = accessZoneViewModel.accessZoneDM.name
        // View holders are recycled, so each setter resets every visual it uses. Access zones get
        // a rounded square and cardholders a circle.
        mCountFrame.background = itemView.context.getDrawable(R.drawable.rounded_square)
        mCountOrInitials.text = accessZoneViewModel.accessZoneDM.totalCount.toString()
        mCountFrame.backgroundTintList = ColorStateList.valueOf(mPrimaryColor)
        mCountFrame.visibility = VISIBLE
        mImageSwitcher.visibility = GONE
        mSubtitleLabel.visibility = GONE
        mName.setTextColor(ContextCompat.getColor(itemView.context, R.color.clickableText))
        // A null cardholderId is what marks this row as an access zone.
        cardholderId = null
    }

    private fun setCardholder(cardholder: Cardholder, canViewThumbnails: Boolean, subtitleHidden: Boolean = true) {
        //Set the cardholder to be a circle
        val resources = itemView.resources
        mCountFrame.background = itemView.context.getDrawable(R.drawable.circle)
        if (subtitleHidden) {
            mSubtitleLabel.visibility = GONE
        } else {
            mSubtitleLabel.visibility = VISIBLE
        }
        if (canViewThumbnails) {
            mCountOrInitials.text = cardholder.initials
            mCountFrame.backgroundTintList = ColorStateList.valueOf(mLightGrayColor)
            mCountFrame.visibility = VISIBLE
            // No fade for a thumbnail already at hand when binding. thumbnailLoaded sets the fade
            // for images that arrive later.
            mImageSwitcher.inAnimation = null
            mImageSwitcher.visibility = VISIBLE
            val thumbnailImage = cardholder.thumbnailImage
            // The initials stay drawn in the frame underneath, so a null thumbnail leaves them
            // visible.
            mImageSwitcher.setImageDrawable(if (thumbnailImage != null) BitmapDrawable(resources, thumbnailImage) else null)
        } else {
            // INVISIBLE rather than GONE keeps the frame's space, so the name stays aligned with
            // rows that show a thumbnail.
            mCountFrame.visibility = INVISIBLE
        }
        mName.text = cardholder.displayName
        mName.setTextColor(ContextCompat.getColor(itemView.context, if (cardholder.href != null) R.color.clickableText else R.color.nonClickableText))
        cardholderId = cardholder.id
    }

    fun setCardholderWithLastAccessZoneEntered(cardholder: Cardholder, canViewThumbnails: Boolean) {
        mSubtitleLabel.text = cardholder.lastSuccessfulAccessZone?.name
        mSubtitleLabel.setTextColor(mLightGrayColor)
        // The subtitle is hidden when there is no zone name to show.
        setCardholder(cardholder, canViewThumbnails, mSubtitleLabel.text == "")
    }

    /**
     * For a non-visitor the subtitle is hidden, and its text and colour are left as they were.
     */
    fun setCardholderWithVisitorInfo(cardholderViewModel: TagboardCardholder, canViewThumbnails: Boolean) {
        if (cardholderViewModel.isVisitor) {
            // A non-zero tour group count replaces the plain visitor label and is shown in orange.
            if (cardholderViewModel.tourGroupCount != 0) {
                mSubtitleLabel.setTextColor(mOrangeColor)
                mSubtitleLabel.text = itemView.context.getString(R.string.tour_group_count, cardholderViewModel.tourGroupCount)
            } else {
                mSubtitleLabel.text = itemView.context.getString(R.string.visitor)
                mSubtitleLabel.setTextColor(mLightGrayColor)
            }
        }
        setCardholder(cardholderViewModel, canViewThumbnails, !cardholderViewModel.isVisitor)
    }

    /** The layout that represents this tagboard viewholder when swiping **/
    fun getSwipeableView(): View {
        return mRelativeLayoutSwipeable
    }

    /**
     * Once the thumbnail is loaded, use this method to set the image/bitmap
     * @param thumbnailImage Null is valid input and hides the image
     **/
    fun thumbnailLoaded(thumbnailImage: Bitmap?) {
        // A null bitmap hides the switcher, so the initials beneath show instead.
        if (thumbnailImage == null) {
            mImageSwitcher.visibility = GONE
            return
        }
        mImageSwitcher.inAnimation = AnimationUtils.loadAnimation(itemView.context, android.R.anim.fade_in)
        mImageSwitcher.setImageDrawable(BitmapDrawable(itemView.resources, thumbnailImage))
        mImageSwitcher.visibility = VISIBLE
    }

    init {
        // Clips the thumbnail to the frame's circle or rounded-square background.
        mCountFrame.clipToOutline = true
        // The switcher asks this factory for the views it alternates between. Each one fills the
        // frame and is cropped rather than letterboxed.
        mImageSwitcher.setFactory {
            val imageView = ImageView(itemView.context)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            imageView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            imageView
        }
        // Colours are resolved once per holder rather than on every bind.
        mPrimaryColor = ContextCompat.getColor(itemView.context, R.color.colorPrimary)
        mLightGrayColor = ContextCompat.getColor(itemView.context, R.color.iron)
        mOrangeColor = ContextCompat.getColor(itemView.context, R.color.alizarin)
    }
}
