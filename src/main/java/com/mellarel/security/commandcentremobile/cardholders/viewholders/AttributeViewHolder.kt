/*
 * Binds one row of a cardholder detail list, for one of three kinds of data: a personal data
 * field, a relationship, or a statusable item such as an access group, competency or card. Each
 * setup method calls resetWithTitle before writing new text, because a recycled holder may still
 * show values from an earlier row. resetWithTitle shows the section header only when index is 0
 * and clears the title, content, accessory and status indicator. The setup methods then fill the
 * text and colours, and setClickable either gives the content area the theme's touch-feedback
 * background or removes it.
 */
package com.mellarel.security.commandcentremobile.cardholders.viewholders

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.cardholders.CardholderItemStatus
import com.mellarel.security.commandcentremobile.cardholders.CardholderRelationship
import com.mellarel.security.commandcentremobile.cardholders.CardholderSearchConfig
import com.mellarel.security.commandcentremobile.cardholders.CardholderSearchConfig.DisplayCardholderItem
import com.mellarel.security.commandcentremobile.cardholders.CardholderSearchConfigPDF
import com.mellarel.security.commandcentremobile.cardholders.PersonalDataField
import com.mellarel.security.commandcentremobile.items.Card
import com.mellarel.security.commandcentremobile.items.CardholderStatusable
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Date

class AttributeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(AttributeViewHolder::class.java)
    }

    private val mContext: Context = itemView.context

    private val mRelativeLayoutHeader: RelativeLayout = itemView.findViewById(R.id.header)
    private val mRelativeLayoutContent: RelativeLayout = itemView.findViewById(R.id.relativeLayoutContent)
    private val mViewIndicatorDetail: View = itemView.findViewById(R.id.viewholderCardholderDetailAttributesIndicationDetail)

    private val mTextViewHeader: TextView = itemView.findViewById(R.id.textViewHeader)
    private val mTextViewTitle: TextView = itemView.findViewById(R.id.textViewTitle)
    private val mTextViewContent: TextView = itemView.findViewById(R.id.textViewContent)
    private val mTextViewAccessory: TextView = itemView.findViewById(R.id.textViewAccessory)

    init {
        // An index of -1 hides the header, so a holder that has not been bound yet shows nothing
        // but empty, cleared views.
        resetWithTitle("", -1)
    }

    fun setupForPersonalDataField(pdf: PersonalDataField, index: Int) {
        val headerTitleText: String = mContext.getString(R.string.cardholder_details_personal_data_fields)
        resetWithTitle(headerTitleText, index)

        //Set this view holder visible
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)

        mTextViewTitle.text = mContext.getString(R.string.cardholder_details_personal_data_field_name, pdf.name)
        mTextViewContent.text = pdf.displayValue

        // A null type is treated as UNKNOWN, so it falls to the non-clickable branch. Only the
        // address, email, phone and mobile types get the primary colour and touch feedback.
        when (pdf.type ?: CardholderSearchConfigPDF.DataType.UNKNOWN) {
            CardholderSearchConfigPDF.DataType.ADDRESS,
            CardholderSearchConfigPDF.DataType.EMAIL,
            CardholderSearchConfigPDF.DataType.PHONE,
            CardholderSearchConfigPDF.DataType.MOBILE -> {
                mTextViewContent.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary))
                setClickable(true)
            }
            else -> {
                setClickable(false)
                mTextViewContent.setTextColor(ContextCompat.getColor(mContext, R.color.nonClickableText))
            }
        }
    }

    fun setupForRelationship(relationship: CardholderRelationship, index: Int) {
        val headerTitleText: String = mContext.getString(R.string.cardholder_details_relationships)
        resetWithTitle(headerTitleText, index)
        mTextViewTitle.text = relationship.roleName

        mTextViewContent.text = relationship.cardholder.displayName
        // A linked cardholder (one with an href) colours both lines as clickable. Without an href,
        // the title and the content get two separate non-clickable colours.
        if (relationship.cardholder.href != null) {
            setClickable(true)
            mTextViewTitle.setTextColor(ContextCompat.getColor(mContext, R.color.clickableText))
            mTextViewContent.setTextColor(ContextCompat.getColor(mContext, R.color.clickableText))
        } else {
            setClickable(false)
            mTextViewTitle.setTextColor(ContextCompat.getColor(mContext, R.color.cardholder_detail_text))
            mTextViewContent.setTextColor(ContextCompat.getColor(mContext, R.color.cardholder_title_text))
        }
    }

    /**
     * If statusable is null, the method only logs and returns, so no view is changed.
     */
    fun setupForStatusable(statusable: CardholderStatusable?, displayType: CardholderSearchConfig.DisplayCardholderItem?, index: Int) {
        if (statusable == null) {
            LOG.error("Attempting to view null statusable item {}", displayType)
            return
        }

        // The content starts as the item's name. For either card display type it is replaced by
        // the card's type name, but only when the card number is a UUID and the type name is not
        // null.
        var content: String? = statusable.name
        var headerTitleText: String = ""
        // Any other display type, null included, leaves the header text empty.
        when (displayType) {
            DisplayCardholderItem.ALL_ACCESS_GROUPS -> {
                headerTitleText = mContext.getString(R.string.cardholder_details_access_groups)
            }
            DisplayCardholderItem.ACTIVE_ACCESS_GROUPS -> {
                headerTitleText = mContext.getString(R.string.cardholder_details_active_access_groups)
            }
            DisplayCardholderItem.COMPETENCIES -> {
                headerTitleText = mContext.getString(R.string.cardholder_details_competencies)
            }
            DisplayCardholderItem.ALL_CARDS -> {
                // The cast throws if a non-Card item is passed with a card display type.
                val card = statusable as Card
                if (card.isNumberUUID() && card.typeName != null) {
                    content = card.typeName
                }
                headerTitleText = mContext.getString(R.string.cardholder_details_cards)
            }
            DisplayCardholderItem.ACTIVE_CARDS -> {
                val card = statusable as Card
                if (card.isNumberUUID() && card.typeName != null) {
                    content = card.typeName
                }
                headerTitleText = mContext.getString(R.string.cardholder_details_active_cards)
            }
            else -> {
            }
        }

        // The reset runs here, not at the top, because the header text is only known once the
        // display type has been resolved.
        resetWithTitle(headerTitleText, index)
        mTextViewContent.text = content
        mTextViewContent.setTextColor(ContextCompat.getColor(mContext, R.color.clickableText))
        // Statusable rows show only the content and the accessory, so the title that
        // resetWithTitle made visible is hidden again.
        mTextViewTitle.visibility = View.GONE
        mTextViewTitle.text = ""

        val status = statusable.status
        // With a null status the row keeps its content, but the accessory stays empty and the
        // indicator keeps the clear colour set by the reset.
        if (status == null) {
            LOG.error("Attempting to view statusable item with null status for {}", headerTitleText)
            return
        }
        // PENDING and INACTIVE show the status value. EXPIRED and EXPIRY_DUE show expiry text
        // built from the item's untilDate against the current time. Any other type leaves the
        // accessory empty.
        when (status.type) {
            CardholderItemStatus.ItemStatusType.PENDING,
            CardholderItemStatus.ItemStatusType.INACTIVE -> {
                mTextViewAccessory.text = status.value
            }
            CardholderItemStatus.ItemStatusType.EXPIRED,
            CardholderItemStatus.ItemStatusType.EXPIRY_DUE -> {
                mTextViewAccessory.text = status.getDisplayableExpiry(statusable.untilDate, Date())
            }
            else -> {
            }
        }

        // The indicator is coloured for every non-null status, including types that show no
        // accessory text.
        mViewIndicatorDetail.setBackgroundColor(ContextCompat.getColor(mContext, status.statusColorResourceId))
    }

    private fun resetWithTitle(title: String, index: Int) {
        if (index == 0) {
            mRelativeLayoutHeader.visibility = View.VISIBLE
            mTextViewHeader.text = title
        } else {
            mRelativeLayoutHeader.visibility = View.GONE
        }

        mTextViewTitle.visibility = View.VISIBLE
        mTextViewTitle.text = ""
        mTextViewContent.text = ""
        mViewIndicatorDetail.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clear))
        mTextViewAccessory.text = ""
    }

    /**
     * This writes into the item view's existing layout params, so those params must already be
     * set.
     */
    protected fun setHeight(height: Int) {
        itemView.layoutParams.height = height
    }

    /**
     * When clickable, this resolves selectableItemBackground from the context's theme and uses it
     * as the content background; passing false removes the background entirely.
     */
    private fun setClickable(clickable: Boolean) {
        if (clickable) {
            // Grab the attribute in the android system where a clickable background is stored.
            val outValue = intArrayOf(android.R.attr.selectableItemBackground)
            val ta = mContext.obtainStyledAttributes(outValue)
            val defaultBackground: Drawable? = ta.getDrawable(0)
            // Recycles the TypedArray, to be re-used by a later caller.
            ta.recycle()

            mRelativeLayoutContent.background = defaultBackground
        } else {
            mRelativeLayoutContent.background = null
        }
    }
}
