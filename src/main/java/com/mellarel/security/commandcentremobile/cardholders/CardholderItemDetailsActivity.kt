/*
 * Shows the details of one CardholderStatusable item, with extra handling for cards, competencies
 * and access group memberships, as a table of single-row sections. onCreate reads the item from
 * the shared DataStoreService, and loadCardholderItem copies its name, status, dates and
 * type-specific values into fields and picks the title. The table adapter asks this activity,
 * through the interface overrides, for the number of sections, each section's row count and how to
 * bind each row. A section shows its one row only when its backing field holds a value. onDestroy
 * writes the item back under the same store key.
 */
package com.mellarel.security.commandcentremobile.cardholders

import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.cardholders.viewholders.AlertViewHolder
import com.mellarel.security.commandcentremobile.cardholders.viewholders.ItemDetailViewHolder
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.items.AccessGroupMembership
import com.mellarel.security.commandcentremobile.items.Card
import com.mellarel.security.commandcentremobile.items.CardholderCompetency
import com.mellarel.security.commandcentremobile.items.CardholderStatusable
import com.mellarel.security.commandcentremobile.services.DataStoreService
import java.util.Date

class CardholderItemDetailsActivity : CenterTitleActivity(), RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface {

    /**
     * Each constant's ordinal is a table section index, in display order; COUNT is not a section
     * but marks the number of sections, which is 6.
     */
    private enum class CardholderItemDetailSections {
        STATUS, NAME, CARD_ISSUE_LEVEL, DATES_FROM, DATES_UNTIL, COMPETENCY_COMMENT, COUNT;
    }

    private val mDataStore = DataStoreService.getInstance()

    /**
     * Set in onCreate from the data store; the fields below are copies of its values filled by
     * loadCardholderItem, and they decide which rows appear.
     */
    private var mSelectedItem: CardholderStatusable? = null
    private var mItemName: String? = null
    private var mItemStatus: String? = null
    private var mItemFrom: Date? = null
    private var mItemUntil: Date? = null
    private var mCardIssueLevel: String? = null
    private var mCompetencyComment: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cardholder_item_details)

        // Requires a CardholderStatusable to be stored under this key before the activity starts,
        // since the as cast fails otherwise.
        mSelectedItem = mDataStore.get("DataStoreService.SELECTED_STATUSABLE_DATA_STORE_KEY") as CardholderStatusable

        Util.setDisplayHomeAsUpEnabled(true, this)

        // Set up the RecyclerView
        val recyclerView = findViewById<RecyclerView>(R.id.cardholderItemDetailsRecyclerView)
        // The activity passes itself as the adapter's interface, so the section, row and binding
        // overrides below supply the table's content.
        RecyclerViewTableAdapter(recyclerView, this)

        loadCardholderItem()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Puts the item back under the same key, so the store still holds it after this screen is
        // gone.
        mDataStore.put("DataStoreService.SELECTED_STATUSABLE_DATA_STORE_KEY", mSelectedItem)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action bar up button closes this screen and reports the event as handled.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun loadCardholderItem() {
        val selectedItem = mSelectedItem
        mItemName = selectedItem?.name
        mItemStatus = selectedItem?.status?.value
        mItemFrom = selectedItem?.fromDate
        mItemUntil = selectedItem?.untilDate

        // The title follows the item's concrete type; for any other type setTitle is not called
        // here.
        if (selectedItem is Card) {
            // Only a positive issue level is shown: an issue level of 3 becomes "3" and its row
            // appears, while 0 leaves the field null, so the CARD_ISSUE_LEVEL section has no rows.
            if (selectedItem.issueLevel > 0L) {
                mCardIssueLevel = "" + selectedItem.issueLevel
            }
            setTitle(R.string.cardholder_card_details_title)
        } else if (selectedItem is CardholderCompetency) {
            mCompetencyComment = selectedItem.comment
            setTitle(R.string.cardholder_competency_details_title)
        } else if (selectedItem is AccessGroupMembership) {
            setTitle(R.string.cardholder_access_group_details_title)
        }
    }

    override fun registerViewHolders(recyclerView: RecyclerView, adapter: RecyclerViewTableAdapter) {
        // The status row uses the alert layout, and the other five sections share the detail
        // layout.
        adapter.registerViewHolderForSection(R.layout.viewholder_cardholder_detail_alert, { view -> AlertViewHolder(view) }, CardholderItemDetailSections.STATUS.ordinal)

        adapter.registerViewHolderForSections(R.layout.viewholder_cardholder_item_detail, { view -> ItemDetailViewHolder(view!!) },
                CardholderItemDetailSections.NAME.ordinal,
                CardholderItemDetailSections.CARD_ISSUE_LEVEL.ordinal,
                CardholderItemDetailSections.DATES_FROM.ordinal,
                CardholderItemDetailSections.DATES_UNTIL.ordinal,
                CardholderItemDetailSections.COMPETENCY_COMMENT.ordinal)
    }

    override fun bindViewHolderForRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        // Section indices map straight to enum ordinals, so the order of the constants decides the
        // order on screen.
        val section = CardholderItemDetailSections.values()[indexPath.section]

        when (section) {
            CardholderItemDetailSections.STATUS -> {
                val viewHolder = holder as AlertViewHolder
                val itemStatus = mSelectedItem?.status
                itemStatus?.let {
                    // Active items are shown in emerald, and any other status uses the colour
                    // resource that the status supplies. With no status, setColor is not called.
                    viewHolder.setColor(if (itemStatus.type == CardholderItemStatus.ItemStatusType.ACTIVE)
                        ContextCompat.getColor(this, R.color.emerald)
                    else
                        ContextCompat.getColor(this, itemStatus.statusColorResourceId))
                }
                viewHolder.setAlert(mItemStatus)
            }

            CardholderItemDetailSections.NAME, CardholderItemDetailSections.CARD_ISSUE_LEVEL, CardholderItemDetailSections.DATES_FROM,
            CardholderItemDetailSections.DATES_UNTIL, CardholderItemDetailSections.COMPETENCY_COMMENT -> {
                val viewHolder = holder as ItemDetailViewHolder
                val label: String
                // Starts empty, so a missing date leaves the detail blank; other branches may
                // assign null, which the elvis operator below turns into an empty string.
                var value: String? = ""

                when (section) {
                    CardholderItemDetailSections.NAME -> {
                        // Cards show their name under a card-number label.
                        label = if (mSelectedItem is Card) {
                            getString(R.string.cardholder_item_card_number)
                        } else {
                            getString(R.string.cardholder_item_name)
                        }
                        value = mItemName
                    }
                    CardholderItemDetailSections.CARD_ISSUE_LEVEL -> {
                        label = getString(R.string.cardholder_item_card_issue_level)
                        value = mCardIssueLevel
                    }
                    CardholderItemDetailSections.DATES_FROM -> {
                        label = getString(R.string.cardholder_item_from)
                        mItemFrom?.let { value = Util.formattedShortDateAndTime(it) }
                    }
                    CardholderItemDetailSections.DATES_UNTIL -> {
                        // Competencies label the end date as an expiry date, and other items use
                        // the until label.
                        label = if (mSelectedItem is CardholderCompetency) {
                            getString(R.string.cardholder_item_expires)
                        } else {
                            getString(R.string.cardholder_item_until)
                        }
                        mItemUntil?.let { value = Util.formattedShortDateAndTime(it) }
                    }
                    CardholderItemDetailSections.COMPETENCY_COMMENT -> {
                        label = getString(R.string.cardholder_item_comment)
                        value = mCompetencyComment
                    }
                    else -> label = ""
                }

                viewHolder.setTitle(label)
                viewHolder.setDetail(value ?: "")
                // The divider shows only when the next section has a row, and only that one
                // section is checked. For COMPETENCY_COMMENT (index 5), index 6 is COUNT, which
                // falls to the else branch and returns 0, so the last row never has a divider.
                viewHolder.setDividerVisible(numberOfRowsInSection(recyclerView, indexPath.section + 1) != 0)
            }

            else -> {
            }
        }
    }

    /**
     * Every section has one row or none: one when its backing field is non-null (dates) or
     * non-empty (text), otherwise control falls through to return 0.
     */
    override fun numberOfRowsInSection(recyclerView: RecyclerView, section: Int): Int {
        val detailSection = CardholderItemDetailSections.values()[section]
        when (detailSection) {
            CardholderItemDetailSections.STATUS -> {
                if (!Util.isNullOrEmpty(mItemStatus)) return 1
            }
            CardholderItemDetailSections.NAME -> {
                if (!Util.isNullOrEmpty(mItemName)) return 1
            }
            CardholderItemDetailSections.CARD_ISSUE_LEVEL -> {
                if (!Util.isNullOrEmpty(mCardIssueLevel)) return 1
            }
            CardholderItemDetailSections.DATES_FROM -> {
                if (!Util.isNull(mItemFrom)) return 1
            }
            CardholderItemDetailSections.DATES_UNTIL -> {
                if (!Util.isNull(mItemUntil)) return 1
            }
            CardholderItemDetailSections.COMPETENCY_COMMENT -> {
                if (!Util.isNullOrEmpty(mCompetencyComment)) return 1
            }
            else -> { }
        }
        return 0
    }

    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView): Int {
        // COUNT is declared last, so its ordinal 6 equals the number of real sections.
        return CardholderItemDetailSections.COUNT.ordinal
    }

    override fun didSelectRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        // Rows on this screen are not selectable.
    }
}
