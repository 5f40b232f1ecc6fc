/*
 * Runs the screen where an operator records a pass or fail challenge for a selected cardholder,
 * and posts the result to the cardholder's grant or deny link. onCreate reads the cardholder,
 * search config, operator zone and display mode from the shared data store and fails hard if any
 * required entry is missing. The table adapter calls back for section counts and bindings across
 * the zone, pass/fail and reasons sections. Tapping fail reveals the reasons section and the note
 * field, which together form the reason text. performChallenge then queues the POST, returns the
 * challenge type to the caller and finishes.
 */
package com.mellarel.security.commandcentremobile.cardholders

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.alarms.AddAlarmNoteActivity
import com.mellarel.security.commandcentremobile.common.BannerController
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.ConnectionStatus
import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.items.FTItem
import com.mellarel.security.commandcentremobile.services.DataStoreService
import com.mellarel.security.commandcentremobile.services.ServiceLocator

import java.util.Date

import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject
import org.slf4j.LoggerFactory

import rx.Subscription
import rx.subscriptions.SerialSubscription
import rx.subscriptions.Subscriptions

class CardholderChallengeActivity : CenterTitleActivity(),
        RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface,
        PassFailViewHolder.PassFailViewHolderActionListener, TextWatcher {
    private lateinit var mBannerController: BannerController
    /**
     * Holds the current offline-banner subscription; each set unsubscribes the previous one, so a
     * status change replaces or clears the shown banner.
     */
    private val mHideBanner = SerialSubscription()
    private val mSession = ServiceLocator.session
    private val mDataStore = DataStoreService.getInstance()
    private lateinit var mChallengeReasons: List<String>
    private lateinit var mAdapter: RecyclerViewTableAdapter
    private lateinit var mCardholder: Cardholder
    private lateinit var mCardholderSearchConfig: CardholderSearchConfig
    private lateinit var mOperatorZone: FTItem
    private lateinit var mGrantChallenge: Link
    private lateinit var mDenyChallenge: Link
    private var mZoneSwitchChangeSubscription: Subscription? = null
    private var mOperatorZoneItemChangeSubscription: Subscription? = null
    private var mConnectionStatusSubscription: Subscription? = null
    /**
     * Starts true, so the zone href is sent even if the zone switch never emits a change.
     */
    private var mZoneSwitchChecked = true
    /**
     * Drives the REASONS row count, which is mChallengeReasons.size when true and 0 when false.
     */
    private var mShowChallengeReasons: Boolean = false
    /**
     * Kept in tap order rather than list order, so the reason text follows the order the operator
     * picked them.
     */
    private val mSelectedReasons = mutableListOf<String>()
    /**
     * Only written in onCreate from the display mode; performChallenge adds cardPresent to the
     * payload only when this is true.
     */
    private var mCardPresent = false
    private lateinit var mEditTextAddNote: EditText
    private lateinit var mRelativeLayoutNoteInput: RelativeLayout


    override fun afterTextChanged(s: Editable) {}

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    /**
     * Trims the note so the combined reasons and note stay within MAX_REASON_LENGTH. If the
     * combined text is 1030 characters, limit is 6 and a 50-character note is cut to 44. setText
     * runs this listener again, and that pass may cut the note further, so the cursor goes to the
     * end of the text the field holds afterwards.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Positive only when the reasons plus the note exceed MAX_REASON_LENGTH.
        val limit = buildUnsafeReason().length - MAX_REASON_LENGTH
        val text: CharSequence = mEditTextAddNote.text
        if (limit > 0 && text.isNotEmpty()) {
            // If the overflow is larger than the note, the note is emptied. For example, 1100
            // characters of reasons and a 10-character note give limit 86, max(-76, 0) is 0, and
            // the field is cleared. The re-entrant pass then skips, because the text is empty.
            val newText = text.subSequence(0, max(text.length - limit, 0))
            mEditTextAddNote.setText(newText)
            mEditTextAddNote.setSelection(mEditTextAddNote.text.length)

        }
    }

    /**
     * The ordinals are used as the adapter's section indexes, so the declaration order sets the
     * display order and the section numbers.
     */
    enum class ChallengeSection {
        ZONE,
        PASS_FAIL,
        REASONS
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mCardholder = mDataStore["DataStoreService.SELECTED_CARDHOLDER_DATA_STORE_KEY"] as? Cardholder
                ?: throw FatalError("SELECTED_CARDHOLDER_DATA_STORE_KEY not populated")

        mCardholderSearchConfig = mDataStore["DataStoreService.CARDHOLDER_SEARCH_CONFIG_DATA_STORE_KEY"] as? CardholderSearchConfig
                ?: throw FatalError("CARDHOLDER_SEARCH_CONFIG_DATA_STORE_KEY not populated")
        mOperatorZone = mDataStore["DataStoreService.OPERATOR_ZONE_DATA_STORE_KEY"] as? FTItem
                ?: throw FatalError("OPERATOR_ZONE_DATA_STORE_KEY not populated")

        // Bit 1 of the display mode marks the card as present
        val displayMode: Int = mDataStore["DataStoreService.CARDHOLDER_DETAILS_DISPLAY_MODE_KEY"] as? Int ?: 0
        // For example, a display mode of 3 gives 3 and 2 = 2, so the card is present; a mode of 1
        // gives 0, so it is absent.
        mCardPresent = 0 != (displayMode and (1 shl 1))
        mChallengeReasons = mCardholderSearchConfig.getChallengeReasons()

        mGrantChallenge = mCardholder.grantChallenge ?: throw FatalError("Supplied cardholder did not have challenge link; calling activity should not have launched the CardholderChallengeActivity")

        mDenyChallenge = mCardholder.denyChallenge ?: throw FatalError("Supplied cardholder did not have challenge link; calling activity should not have launched the CardholderChallengeActivity")

        // Redraws only the zone row when the operator zone item reports a change; unsubscribed in
        // onDestroy.
        mOperatorZoneItemChangeSubscription = mOperatorZone.itemChangeObservable.subscribe {
            mAdapter.invalidateSection(ChallengeSection.ZONE.ordinal)
        }


        setContentView(R.layout.activity_recycler_view_with_notes)
        Util.setDisplayHomeAsUpEnabled(true, this)

        val recyclerView = findViewById<RecyclerView>(R.id.notesRecyclerView) ?: throw FatalError("missing notesRecyclerView")
        mAdapter = RecyclerViewTableAdapter(recyclerView, this)
        recyclerView.adapter = mAdapter

        mEditTextAddNote = findViewById(R.id.editTextAddNote) ?: throw FatalError("missing editTextAddNote")
        mEditTextAddNote.addTextChangedListener(this)

        mRelativeLayoutNoteInput = findViewById(R.id.relativeLayoutNoteInput) ?: throw FatalError("missing editTextAddNote")
        // The note input stays hidden until the fail button is pressed.
        mRelativeLayoutNoteInput.visibility = View.GONE

        val monitoredItemsService = mSession.monitoredItemsService

        mBannerController = BannerController(findViewById(R.id.bannerView) ?: throw FatalError("missing bannerView"))
        // Each status emission swaps the banner held by mHideBanner: OFFLINE pushes a new banner,
        // and any other status sets an empty subscription in its place.
        mConnectionStatusSubscription = monitoredItemsService.connectionStatus().subscribe { status: ConnectionStatus ->
            mHideBanner.set(
                    if (status === ConnectionStatus.OFFLINE) {
                        mBannerController.pushContent(getString(R.string.offline))
                    } else {
                        // connected, so dismiss existing 'offline' banner
                        Subscriptions.empty()
                    }
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Writes the three objects back under the same keys they were read from in onCreate.
        mDataStore.put("DataStoreService.SELECTED_CARDHOLDER_DATA_STORE_KEY", mCardholder)
        mDataStore.put("DataStoreService.CARDHOLDER_SEARCH_CONFIG_DATA_STORE_KEY", mCardholderSearchConfig)
        mDataStore.put("DataStoreService.OPERATOR_ZONE_DATA_STORE_KEY", mOperatorZone)
        mZoneSwitchChangeSubscription?.unsubscribe()
        mOperatorZoneItemChangeSubscription?.unsubscribe()
        mConnectionStatusSubscription?.unsubscribe()
        mHideBanner.unsubscribe()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each section index gets its own layout and holder factory, so
     * bindViewHolderForRowAtIndexPath can cast the holder by section.
     */
    override fun registerViewHolders(recyclerView: RecyclerView, adapter: RecyclerViewTableAdapter) {

        adapter.registerViewHolderForSection(R.layout.viewholder_cardholder_challenge_zone,
                { ZoneViewHolder(it) },
                ChallengeSection.ZONE.ordinal
        )

        adapter.registerViewHolderForSection(R.layout.viewholder_cardholder_challenge_pass_fail,
                { PassFailViewHolder(it) },
                ChallengeSection.PASS_FAIL.ordinal
        )

        adapter.registerViewHolderForSection(R.layout.viewholder_cardholder_challenge_reason,
                { ReasonViewHolder(it) },
                ChallengeSection.REASONS.ordinal
        )
    }

    override fun bindViewHolderForRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        // The background is reset on every bind because holders are reused between rows.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        val section = ChallengeSection.values()[indexPath.section]
        val row = indexPath.row

        when(section) {
            ChallengeSection.ZONE -> {
                val activeViewHolder = holder as ZoneViewHolder
                activeViewHolder.setupForZone(mOperatorZone)
                // This replaces any earlier subscription kept in this field, unsubscribing it
                // first. The latest one is unsubscribed in onDestroy.
                mZoneSwitchChangeSubscription?.unsubscribe()
                mZoneSwitchChangeSubscription = activeViewHolder.switchChangeObservable.subscribe { state ->
                    mZoneSwitchChecked = state
                }
            }

            ChallengeSection.PASS_FAIL -> {
                val activeViewHolder = holder as PassFailViewHolder
                activeViewHolder.setCardholder(mCardholder)
                activeViewHolder.setActionListener(this)
            }
            ChallengeSection.REASONS -> {
                // The row indexes straight into mChallengeReasons, which matches the row count
                // given for REASONS.
                val reason = mChallengeReasons[row]
                val isReasonSelected = mSelectedReasons.contains(reason)
                val activeViewHolder = holder as ReasonViewHolder
                activeViewHolder.setReason(reason)
                activeViewHolder.setChecked(isReasonSelected)
            }
        }
    }

    /**
     * Looks up the section through ChallengeSection.values(), so a section index outside the enum
     * range throws.
     */
    override fun numberOfRowsInSection(recyclerView: RecyclerView, section: Int): Int {
        return when(ChallengeSection.values()[section]) {
            ChallengeSection.ZONE -> 1
            ChallengeSection.PASS_FAIL -> 1
            ChallengeSection.REASONS -> if (mShowChallengeReasons) {
                mChallengeReasons.size
            } else {
                0
            }
        }
    }

    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView): Int {
        return ChallengeSection.values().size
    }

    override fun didSelectRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        val section = ChallengeSection.values()[indexPath.section]
        when(section) {
            ChallengeSection.ZONE -> {}
            ChallengeSection.PASS_FAIL -> {}
            ChallengeSection.REASONS -> {
                val row = indexPath.row

                val challengeReason = mChallengeReasons[row]
                // Membership is tested by string value, so two identical reason strings in the
                // list share one selection entry and toggle together.
                val isReasonSelected = mSelectedReasons.contains(challengeReason)
                if (isReasonSelected) {
                    mSelectedReasons.remove(challengeReason)
                } else {
                    mSelectedReasons.add(challengeReason)
                }

                val activeViewHolder = holder as ReasonViewHolder
                // Updates the tapped holder directly with the new state instead of rebinding the
                // row.
                activeViewHolder.setChecked(!isReasonSelected)
            }
        }
    }

    /**
     * Hides the reasons section and the note input. mSelectedReasons and the note text are not
     * cleared, so a later fail keeps the earlier choices.
     */
    override fun onPassedButtonClicked() {
        mAdapter.removeSection(ChallengeSection.REASONS.ordinal)
        mShowChallengeReasons = false

        // hide the keyboard
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            // Flag 0 hides the keyboard with no extra conditions.
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
        mRelativeLayoutNoteInput.visibility = View.GONE

    }

    override fun onConfirmPassedButtonClicked() {
        performChallenge(ChallengeType.PASS, mGrantChallenge)
    }

    /**
     * Shows the note input, adds the REASONS section back and sets the flag that gives it its
     * rows.
     */
    override fun onFailedButtonClicked() {
        mRelativeLayoutNoteInput.visibility = View.VISIBLE
        mAdapter.addSection(ChallengeSection.REASONS.ordinal)
        mShowChallengeReasons = true
    }

    /**
     * Sends a failed challenge through the deny link; the reason comes from the selected reasons
     * and the note.
     */
    fun save(v: View) {
        performChallenge(ChallengeType.FAIL, mDenyChallenge)
    }

    enum class ChallengeType {
        PASS,
        FAIL
    }



    /**
     * Builds the payload, queues the POST on challengeLink, returns RESULT_OK with the challenge
     * type under CHALLENGE_TYPE, and finishes. Any exception on the way is printed and turned into
     * a FatalError, so no result is set in that case.
     */
    private fun performChallenge(challengeType: ChallengeType, challengeLink: Link) {
        Util.ParameterAssert(challengeLink)

        // put together a json payload for the http post
        try {
            val jsonPayload = JSONObject()

            // the reason is only included for a failed challenge
            if (challengeType === ChallengeType.FAIL) {
                val reasonString = buildSafeReason()
                jsonPayload.put("reason", reasonString)
            }

            // time
            jsonPayload.put("time", Util.stringFromDate(Date()))

            // access zone
            if ((mOperatorZone.href != null) && mZoneSwitchChecked) {
                // The zone is sent only when it has an href and the zone switch was last reported
                // on.
                jsonPayload.put("accessZoneHref", mOperatorZone.href!!.url.toString())
            }
            if (mCardPresent) {
                // The key is left out entirely, rather than sent as false, when the card is not
                // present.
                jsonPayload.put("cardPresent", mCardPresent)
            }

            val requestQueueService = mSession.requestQueueService
            Util.ParameterAssert(requestQueueService, "RequestQueue cannot be null")
            // The request is only queued here. The activity finishes right after, without waiting
            // for a response.
            requestQueueService.enqueueRequest(challengeLink.url, "POST", jsonPayload)

            val intent = Intent()
            // ChallengeType is an enum and so Serializable, which lets it be passed as an intent
            // extra.
            intent.putExtra("CHALLENGE_TYPE", challengeType)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } catch (e: Exception) {
            e.printStackTrace()
            throw FatalError("Failed to successfully complete a Cardholder Challenge")
        }

    }

    private fun buildSafeReason(): String {
        val unsafeReason = buildUnsafeReason()
        // Cuts the text to at most MAX_REASON_LENGTH characters. For example, 1100 characters
        // become the first 1024, while 500 characters stay as they are.
        val upperBound = min(unsafeReason.length, MAX_REASON_LENGTH)
        return unsafeReason.substring(0, upperBound)
    }

    private fun buildUnsafeReason(): String {
        // Reads the live note field, so the result changes as the operator types; onTextChanged
        // uses it to measure overflow.
        return AddAlarmNoteActivity.buildUnsafeComment(mSelectedReasons, mEditTextAddNote.text.toString())
    }

    companion object {
        /**
         * This one limit both caps the sent reason in buildSafeReason and trims the note in
         * onTextChanged.
         */
        private const val MAX_REASON_LENGTH = 1024
        private val LOG = LoggerFactory.getLogger(CardholderChallengeActivity::class.java)
    }
}
