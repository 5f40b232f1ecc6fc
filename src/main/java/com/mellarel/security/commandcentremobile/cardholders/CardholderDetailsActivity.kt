/*
 * Shows one cardholder's details as a sectioned list and lets the operator act on them. onCreate
 * takes the cardholder, search config and display mode from the shared data store.
 * loadAndMonitorCardholderAndOperatorDetails then fetches the cardholder, the operator and the
 * covid pass competency link together. updateView rebuilds the derived lists, the section order in
 * mConfiguredDisplayFields and the floating buttons before refreshing the adapter. The adapter
 * callbacks all index sections through mConfiguredDisplayFields, so that list must be rebuilt
 * whenever the lists it filters on change. Image edits, disabling, spot checks, covid pass scans
 * and moves each run through their own request or child activity, and onDestroy releases every
 * subscription.
 */
package com.mellarel.security.commandcentremobile.cardholders

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mellarel.nzcovidpass.CwtSecurityTokenValidationError
import com.mellarel.nzcovidpass.PassVerificationError
import com.mellarel.nzcovidpass.PassVerifier
import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler
import com.mellarel.security.commandcentremobile.ExpectHttpStatusCode
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.JsonHttpResponse
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.cardholders.CardholderChallengeActivity.ChallengeType
import com.mellarel.security.commandcentremobile.cardholders.CardholderSearchConfig.DisplayCardholderItem
import com.mellarel.security.commandcentremobile.cardholders.CardholderSearchConfigPDF.DataType
import com.mellarel.security.commandcentremobile.cardholders.CardholderItemStatus.ItemStatusType
import com.mellarel.security.commandcentremobile.cardholders.viewholders.ActionableViewHolder
import com.mellarel.security.commandcentremobile.cardholders.viewholders.AlertViewHolder
import com.mellarel.security.commandcentremobile.cardholders.viewholders.AttributeViewHolder
import com.mellarel.security.commandcentremobile.cardholders.viewholders.ProfileViewHolder
import com.mellarel.security.commandcentremobile.common.ActionDialog
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.FloatingActionButtonAnimator
import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.common.encodeBase64
import com.mellarel.security.commandcentremobile.items.AccessGroupMembership
import com.mellarel.security.commandcentremobile.items.Card
import com.mellarel.security.commandcentremobile.items.CardholderStatusable
import com.mellarel.security.commandcentremobile.items.CredentialClass
import com.mellarel.security.commandcentremobile.items.FTItem
import com.mellarel.security.commandcentremobile.login.ScanBarcodeActivity
import com.mellarel.security.commandcentremobile.services.DataStoreService
import com.mellarel.security.commandcentremobile.services.ServiceLocator
import com.mellarel.security.commandcentremobile.services.Session
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory

import rx.Observable
import rx.Subscription
import rx.subscriptions.SerialSubscription
import rx.subscriptions.Subscriptions

/**
 * Acts as the data source and row-click handler for RecyclerViewTableAdapter. It is also the click
 * listener for the disable row, and it receives barcode results as a ScanBarcodeDelegate through
 * scanCompleted and scanCancelled.
 */
class CardholderDetailsActivity : CenterTitleActivity(), RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface, View.OnClickListener, ScanBarcodeDelegate {

    /**
     * State of the disable row. NONE gives the DISABLE section zero rows, and onClick throws if it
     * is clicked in that state. DISABLE and UNDO_DISABLE pick the row's text and tint and the
     * action onClick takes. IN_PROGRESS makes clicks do nothing.
     */
    enum class DisableCardholderOption {
        NONE,
        DISABLE,
        UNDO_DISABLE,
        IN_PROGRESS
    }

    private lateinit var mToolbar: Toolbar
    private lateinit var mCardholder: Cardholder
    private lateinit var mCardholderSearchConfig: CardholderSearchConfig
    private lateinit var mConfiguredDisplayFields: List<DisplayCardholderItem>
    private lateinit var mFloatingActionButtonSpotCheck: FloatingActionButton
    private lateinit var mFloatingActionButtonMoveCardholder: FloatingActionButton
    private lateinit var mFloatingActionButtonScanCovidPass: ExtendedFloatingActionButton
    private lateinit var mProgressBar: ProgressBar
    /**
     * Nullable because readConfiguredDisplayFields first runs in onCreate before the view is
     * looked up; that method skips view-holder registration while this is null.
     */
    private var mRecyclerView: RecyclerView? = null
    /**
     * Assigned only in the edit branch of onCreateOptionsMenu. Reading it before that branch has
     * run throws UninitializedPropertyAccessException, so saveChanges and the photo callback
     * depend on the edit menu having been inflated.
     */
    private lateinit var mMenuItem: MenuItem
    private var mDetailsAdapter: RecyclerViewTableAdapter? = null
    private var mCardholderAndOperatorDetailsSubscription: Subscription? = null
    private var mCardholderAndOperatorMonitorSubscripton: Subscription? = null
    private var mCardholderImageLoadSubscription: Subscription? = null
    /**
     * True only while a save PATCH is outstanding; cancelButtonPressed uses it to choose between
     * aborting the request and discarding the edits.
     */
    private var mActiveNetworkCall = false
    private var mDisplayedImageName: String? = null
    private var mCardholderImageView: ImageView? = null
    private var mSuccessTickImageView: ImageView? = null
    private var mEditing: Boolean = false
    private var mCanEdit: Boolean = false
    /**
     * Until this becomes true in updateView, numberOfSectionsInRecyclerView reports zero sections,
     * so nothing is bound against a partly loaded cardholder.
     */
    private var mCardholderLoaded = false
    /**
     * Bit field read from the data store, defaulting to 0. Its low two bits, the 0xc mask and the
     * exact value 16 are each tested further down.
     */
    private var mDisplayMode = 0
    private var mFromReader = false
    private var mMoveToAccessZone: FTItem? = null
    private var mDisableCardholderViewHolder: ActionableViewHolder? = null
    private var mProfileViewHolder: ProfileViewHolder? = null
    private var mEditableFieldOptions: JSONObject? = null
    /**
     * The "update" link from the edit info response. Saving, disabling and covid pass handling all
     * need it, and the covid pass button only appears once it is set.
     */
    private var mModifyCardholderLink: Link? = null
    private var mNzCovidPassCompetencyLink: Link? = null
    private val mSessionService = ServiceLocator.session
    private val mDataStore = DataStoreService.getInstance()

    /**
     * Holds the companion's toolbar function names. setFloatingActionItemsToDefaultItems decides
     * which floating buttons are visible from its size and contents.
     */
    private var mFloatingActionItems = emptyList<String>()
    /**
     * A single instance that updateOperatorZone updates in place and never replaces;
     * onChallengeButtonClicked hands it to the challenge screen through the data store.
     */
    private val mOperatorZone = FTItem()
    private var mActiveAccessGroupMemberships: List<AccessGroupMembership> = emptyList()
    private var mActiveCards: List<Card> = emptyList()
    private var mNonImagePdfs: List<PersonalDataField> = emptyList()
    private var mImagePdfs: List<PersonalDataField> = emptyList()
    /**
     * Maps alert text to its colour. Insertion order is the row order of the alerts section, and
     * adding the same text twice still leaves one entry.
     */
    private val mAlertNotifications = LinkedHashMap<String, Int>()

    /**
     * A SerialSubscription, so each new photo capture unsubscribes the previous one and only one
     * capture callback is ever live.
     */
    private val mCardholderCaptureImageSubscription = SerialSubscription()
    private var mDisableCardholderOption = DisableCardholderOption.NONE
    private var mPendingChanges = JSONObject()
    /**
     * Holds the image shown before the first capture of an edit session, keyed like
     * mPendingChanges; cancelChanges puts it back.
     */
    private var mOriginalValues = JSONObject()
    private var mEditablePdfs : List<String> = emptyList()
    /**
     * Set after any successful save and never reset, so finish reports RESULT_CHANGES_SAVED even
     * if later edits were cancelled.
     */
    private var mDidSaveChanges = false
    /**
     * True when at least one pending change exists. It drives whether the save menu item is
     * enabled.
     */
    private val hasPendingChanges get() = mPendingChanges.keys().hasNext()
    private var mUpdateDisposable = SerialSubscription()
    private val mEditInfoSubscription = SerialSubscription()
    private val mCompetencyReloadSubscription = SerialSubscription()

    /**
     * A result that carries no data intent is dropped entirely, even with RESULT_OK.
     */
    private val mCardholderChallengeLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            res.data?.let { data ->
                handleChallengeActivityResult(res.resultCode, data)
            }
        }
    /**
     * A successful result without a "barcode" extra is ignored. A failed result reports its
     * "error" extra, or "unknown error" when that extra is absent.
     */
    private val mScanBarcodeLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode == RESULT_OK) {
                val result = res.data?.getStringExtra("barcode") ?: return@registerForActivityResult
                scanCompleted(result)
            } else {
                val error = res.data?.getStringExtra("error")
                if (error != null) {
                    scanCancelled(BarcodeScanError(error))
                } else {
                    scanCancelled(BarcodeScanError("unknown error"))
                }
            }
        }
    /**
     * Competencies are reloaded only when the result screen reports RESULT_OK and the modify link
     * is still known.
     */
    private val mShowCovidPassResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            val modifyCardholderLink = mModifyCardholderLink
            if (r.resultCode == RESULT_OK && modifyCardholderLink != null) {
                covidPassDidSaveCompetency(modifyCardholderLink)
            }
        }

    /**
     * The data store must be read before readConfiguredDisplayFields, because that method reads
     * the lateinit mCardholder and mCardholderSearchConfig.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Puts NFC into reader mode for NFC-A tags, skipping the NDEF check and platform sounds,
        // and passes no callback. Devices without an NFC adapter get null here and skip the call.
        val adapter = NfcAdapter.getDefaultAdapter(this)
        adapter?.enableReaderMode(this, null, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null)


        setContentView(R.layout.activity_cardholder_details)
        mToolbar = findViewById(R.id.action_bar)

        // These unchecked casts fail if the store lacks the entries. Callers must put them first,
        // as didSelectRelationship does before starting another instance of this activity.
        mCardholder = mDataStore.get(DataStoreService.SELECTED_CARDHOLDER_DATA_STORE_KEY) as Cardholder
        mCardholderSearchConfig = mDataStore.get(DataStoreService.CARDHOLDER_SEARCH_CONFIG_DATA_STORE_KEY) as CardholderSearchConfig
        // A missing or non-Int entry falls back to mode 0.
        mDisplayMode = mDataStore.get(DataStoreService.CARDHOLDER_DETAILS_DISPLAY_MODE_KEY) as? Int ?: 0

        mMoveToAccessZone = mDataStore.get(DataStoreService.CARDHOLDER_DETAILS_MOVE_TO_ZONE_KEY) as? FTItem

        Util.setDisplayHomeAsUpEnabled(true, this)

        // mRecyclerView is still null at this point, so this only builds the section list and
        // registers no view holders.
        readConfiguredDisplayFields()

        mRecyclerView = findViewById<RecyclerView>(R.id.cardholderDetailsRecyclerView).also { recyclerView ->
            mDetailsAdapter = RecyclerViewTableAdapter(recyclerView, this).also {
                recyclerView.adapter = it
            }
        }

        // All three floating buttons start hidden. updateFloatingActionItems shows the ones that
        // apply once the cardholder and the edit info are known.
        mFloatingActionButtonSpotCheck = findViewById(R.id.floatingActionButtonSpotCheck)
        mFloatingActionButtonSpotCheck.setOnClickListener { onChallengeButtonClicked(it) }
        mFloatingActionButtonSpotCheck.hide()

        mFloatingActionButtonMoveCardholder = findViewById(R.id.floatingActionButtonMoveCardholder)
        mFloatingActionButtonMoveCardholder.setOnClickListener { onMoveCardholderButtonClicked(it) }
        mFloatingActionButtonMoveCardholder.hide()

        mFloatingActionButtonScanCovidPass = findViewById(R.id.floatingActionButtonScanCovidPass)
        mFloatingActionButtonScanCovidPass.setOnClickListener { onScanCovidPassClicked() }
        mFloatingActionButtonScanCovidPass.hide()

        mDetailsAdapter?.notifyDataSetChanged()


        // Starts the asynchronous fetch. Sections stay empty until its result reaches updateView.
        loadAndMonitorCardholderAndOperatorDetails()

        // Swapped in as the save menu item's action view while a save is running.
        mProgressBar = ProgressBar(this)
        mProgressBar.isIndeterminate = true
        mProgressBar.indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
    }

    /**
     * Writes the current cardholder, config, mode and zone back into the shared store slots, which
     * the click handlers and didSelectRelationship overwrite, then releases every subscription.
     */
    override fun onDestroy() {
        super.onDestroy()

        mDataStore.put(DataStoreService.SELECTED_CARDHOLDER_DATA_STORE_KEY, mCardholder)
        mDataStore.put(DataStoreService.CARDHOLDER_SEARCH_CONFIG_DATA_STORE_KEY, mCardholderSearchConfig)
        mDataStore.put(DataStoreService.CARDHOLDER_DETAILS_DISPLAY_MODE_KEY, mDisplayMode)
        mDataStore.put(DataStoreService.CARDHOLDER_DETAILS_MOVE_TO_ZONE_KEY, mMoveToAccessZone)
        Util.safeUnsubscribe(mCardholderAndOperatorDetailsSubscription)
        Util.safeUnsubscribe(mCardholderAndOperatorMonitorSubscripton)
        Util.safeUnsubscribe(mCardholderImageLoadSubscription)
        mCardholderAndOperatorDetailsSubscription = null
        mCardholderAndOperatorMonitorSubscripton = null
        mCardholderImageLoadSubscription = null
        mCardholderCaptureImageSubscription.unsubscribe()
        mUpdateDisposable.unsubscribe()
        mEditInfoSubscription.unsubscribe()
        mCompetencyReloadSubscription.unsubscribe()
    }

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu inflate the editing menu. The spot check
     * button and the disable row are hidden for the length of the edit.
     */
    private fun beginEditing() {
        mEditing = true
        invalidateOptionsMenu()
        mProfileViewHolder?.setTakePhotoButtonVisible(true)
        mFloatingActionButtonSpotCheck.hide()
        mDisableCardholderViewHolder?.setVisibility(false)
    }

    /**
     * The disable row comes back only for an authorised cardholder with an edit link, and the spot
     * check button only when both challenge links exist. Pending and original values are then
     * discarded.
     */
    private fun stopEditing() {
        mEditing = false
        mProfileViewHolder?.setTakePhotoButtonVisible(false)
        invalidateOptionsMenu()

        if (mCardholder.isAuthorised) {
            if (mCardholder.edit != null) {
                mDisableCardholderViewHolder?.setVisibility(true)
            }
        }
        if (mCardholder.grantChallenge != null && mCardholder.denyChallenge != null) {
            mFloatingActionButtonSpotCheck.show()
        }

        mPendingChanges = JSONObject()
        mOriginalValues = JSONObject()
    }

    /**
     * Throws FatalError when no modify link is known. The image is dimmed and the menu item shows
     * the progress bar during the request. On success, editing ends, the success tick is shown,
     * and after a 2000 ms delay the image fades back in while the tick fades out over 500 ms. On
     * error an alert is shown and editing stays active with the pending changes kept.
     */
    private fun saveChanges() {
        val modifyCardholderLink = mModifyCardholderLink ?:
            throw FatalError("saveChanges called with no valid modify cardholder link")

        mActiveNetworkCall = true
        mCardholderImageView?.alpha = 0.6f
        mMenuItem.actionView = mProgressBar
        // Held in a SerialSubscription so that cancelButtonPressed can replace it and drop the
        // callbacks.
        mUpdateDisposable.set(patchNewPdfValues(modifyCardholderLink, mPendingChanges).subscribe(
        { response->
            stopEditing()
            mDidSaveChanges = true
            mActiveNetworkCall = false
            mSuccessTickImageView?.alpha = 1f
            mCardholderImageView?.animate()?.alpha(1f)?.setDuration(500)?.setListener(null)?.setStartDelay(2000)
            mSuccessTickImageView?.animate()?.alpha(0f)?.setDuration(500)?.setListener(null)?.setStartDelay(2000)
        },{ error ->
            Util.showAlertWithMessage(this, null, error.message)
            mActiveNetworkCall = false
            mCardholderImageView?.alpha = 1f
            invalidateOptionsMenu()
        },
        ))
    }

    /**
     * The request is passed through ExpectHttpStatusCode with HTTP 204, so the success callback in
     * saveChanges sees only a no-content response.
     */
    private fun patchNewPdfValues(link: Link, updates: JSONObject): Observable<JsonHttpResponse> {
        // 256 marks the request as sensitive
        return mSessionService.request(link.url, "PATCH", updates, 256)
            .lift<JsonHttpResponse>(ExpectHttpStatusCode(HttpURLConnection.HTTP_NO_CONTENT))
    }

    /**
     * During a save, replacing the subscription with an empty one unsubscribes the request so
     * neither callback runs, and edit mode stays active. Otherwise the edits are reverted.
     */
    private fun cancelButtonPressed() {
        if (mActiveNetworkCall) {
            mUpdateDisposable.set(Subscriptions.empty())
            mActiveNetworkCall = false
            mCardholderImageView?.alpha = 1f
            invalidateOptionsMenu()
        } else {
            cancelChanges()
        }
    }

    /**
     * Only the entry stored under mDisplayedImageName is restored, and only when it is a Bitmap.
     * stopEditing then clears both JSON objects.
     */
    private fun cancelChanges() {
        for (key in mOriginalValues.keys()) {
            val original = mOriginalValues.opt(key)
            // only image fields are restored
            if (key == mDisplayedImageName && original is Bitmap) {
                mProfileViewHolder?.setImageViewBitmap(original, true)
            }
        }
        stopEditing()
    }

    /**
     * A successful save overrides any result set earlier, including RESULT_OK from the move button
     * and RESULT_FIRST_USER from the read menu item.
     */
    override fun finish() {
        if (mDidSaveChanges) {
            setResult(RESULT_CHANGES_SAVED)
        }
        super.finish()
    }

    /**
     * Returns without showing the camera when no options object exists for the displayed image
     * field. A present object missing a key makes optInt yield 0 for that dimension.
     */
    private fun takePhoto() {
        val imageOptions = mEditableFieldOptions?.optJSONObject(mDisplayedImageName)
        val imageWidth = imageOptions?.optInt(IMAGE_WIDTH) ?: return
        val imageHeight = imageOptions.optInt(IMAGE_HEIGHT)

        val captureCardholderPhotoFragment = CaptureCardholderPhotoFragment.newInstance(imageWidth, imageHeight)
        captureCardholderPhotoFragment.show(supportFragmentManager, CaptureCardholderPhotoFragment.TAG)

        mCardholderCaptureImageSubscription.set(captureCardholderPhotoFragment.getCapturedImage()
            .observeOn(AndroidMainThreadScheduler.instance())
            .subscribe { bitmap ->
                val name = mDisplayedImageName ?: return@subscribe
                // org.json removes a key when put is given null. If no bitmap was shown yet,
                // nothing is recorded, and cancelChanges then has nothing to restore.
                if (mOriginalValues.opt(name) == null) {
                    mOriginalValues.put(name, mProfileViewHolder?.displayedImageBitmap)
                }
                // The new image replaces any earlier pending capture for the same field, and the
                // save item is enabled once a change exists.
                val base64String = convertImageToBase64String(bitmap)
                mPendingChanges.put(name, base64String)
                mProfileViewHolder?.setImageViewBitmap(bitmap, true)
                mMenuItem.isEnabled = hasPendingChanges
                captureCardholderPhotoFragment.dismiss()
            })
    }

    /**
     * The compression defaults to 75 only when no options object exists; a present object without
     * the key yields 0, which maps to quality 100. The default 75 becomes JPEG quality 71 through
     * mapCompressionValue.
     */
    private fun convertImageToBase64String(image: Bitmap): String {
        val outputStream = ByteArrayOutputStream()
        val imageOptions = mEditableFieldOptions?.optJSONObject(mDisplayedImageName)
        val imageCompression = imageOptions?.optInt(IMAGE_COMPRESSION) ?: 75
        val compress = mapCompressionValue(imageCompression)
        image.compress(Bitmap.CompressFormat.JPEG, compress, outputStream)
        val imageBytes = outputStream.toByteArray()
        return imageBytes.encodeBase64()
    }

    /**
     * Fetches the edit link and expects HTTP 200. Nothing changes unless both the "editable"
     * object and the "update" link are present. Editing is enabled only if the profile row has
     * already set mDisplayedImageName, a low display-mode bit is set and that image field is
     * editable. The floating buttons are recomputed last because the covid pass button needs the
     * modify link just stored.
     */
    private fun canEditCardholder(cardholder: Cardholder) {
        val editLink = cardholder.edit ?: return
        mEditInfoSubscription.set(mSessionService.getWithURL(editLink.url).lift<JsonHttpResponse>(ExpectHttpStatusCode(HttpURLConnection.HTTP_OK))
            .subscribe({ response ->
                if (response.jsonObject == null) {
                    LOG.error("CanEditCardholder Retrieved invalid object for cardholder edit link")
                    return@subscribe
                } else {
                    val updateLink = Link.create(response.jsonObject!!.optJSONObject("update"))
                    val editableObject = response.jsonObject!!.optJSONObject("editable")
                    mEditableFieldOptions =  response.jsonObject!!.optJSONObject("options")
                    if (editableObject != null && updateLink != null) {
                        mModifyCardholderLink = updateLink
                        // The disable row appears only when the cardholder is currently authorised
                        // and the server marks "authorised" as editable.
                        if (cardholder.isAuthorised && editableObject.optBoolean("authorised")) {
                            mDisableCardholderOption = DisableCardholderOption.DISABLE
                            mDetailsAdapter?.notifyDataSetChanged()
                        }
                        val mutableEditablePdfs = mutableListOf<String>()
                        for (field in cardholder.personalDataFields) {
                            // Editability flags are keyed by the field name prefixed with "@", the
                            // same form used for mDisplayedImageName.
                            val propertyName = "@${field.name}"
                            if (editableObject.optBoolean(propertyName)) {
                                mutableEditablePdfs.add(propertyName)
                            }
                        }
                        mEditablePdfs = mutableEditablePdfs
                        val displayedImageName = mDisplayedImageName
                        if (displayedImageName != null && mDisplayMode and 3 != 0 && mEditablePdfs.contains(displayedImageName)) {
                            mCanEdit = true
                            invalidateOptionsMenu()
                        }
                        updateFloatingActionItems(cardholder)
                    }
                }
            }) { error -> LOG.error("error getting edit info", error) })
    }

    /**
     * Recomputes the floating buttons whenever the window regains focus, for example after a
     * dialog or a child activity closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            updateFloatingActionItems(mCardholder)
        }
    }

    /**
     * Reads the "fromRead" extra on every call. The reader menu takes precedence over the edit
     * menus, and when neither applies no menu is inflated and mMenuItem stays unassigned. Item 0
     * of both edit menus is taken as the edit or save item.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (intent.hasExtra("fromRead")) {
            mFromReader = intent.getBooleanExtra("fromRead", true)
        }
        val menuInflater = menuInflater
        when {
            mFromReader -> menuInflater.inflate(R.menu.cardholder_read_menu, menu)
            mCanEdit -> {
                if (mEditing) {
                    menuInflater.inflate(R.menu.cardholder_editing_menu, menu)
                    mToolbar.setNavigationIcon(R.drawable.ic_cancel_white)
                    mToolbar.setNavigationOnClickListener { cancelButtonPressed() }
                    // The save item stays disabled until a photo has produced a pending change.
                    menu.getItem(0).isEnabled = hasPendingChanges
                } else {
                    menuInflater.inflate(R.menu.cardholder_details_menu, menu)
                    mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white)
                    mToolbar.setNavigationOnClickListener { finish() }
                }
                mMenuItem = menu.getItem(0)
            }
        }

        return true
    }

    /**
     * Home, read, edit and save are handled here; any other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // back button: when entered from a reader view, finish() is used instead of onBackPressed.
        if (id == android.R.id.home && !mFromReader) {
            onBackPressedDispatcher.onBackPressed()
            return true
        } else if (id == android.R.id.home) {
            setResult(RESULT_CANCELED)
            finish()
            return true
        }
        // read menu item, only shown when entered from a reader view
        if (id == R.id.cardholder_read) {
            // RESULT_FIRST_USER tells the reader screen that the read action was chosen.
            setResult(RESULT_FIRST_USER)
            finish()
            return true
        }
        else if (id == R.id.cardholder_edit) {
            beginEditing()
            return true
        }
        else if (id == R.id.cardholder_save) {
            saveChanges()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Passes the bitmap through a static field on the viewer activity rather than through the
     * intent.
     */
    fun onProfileImageClicked(view: View) {
        if (mProfileViewHolder?.cardholderImageClickable == true) {
            CardholderProfileImageViewerActivity.sImageBitmap = mProfileViewHolder?.displayedImageBitmap
            startActivity(Intent(this, CardholderProfileImageViewerActivity::class.java))
        }
    }

    /**
     * Each section index gets one view holder type and layout. Every section that is not alerts,
     * profile or disable uses AttributeViewHolder. This runs again on each rebuild of
     * mConfiguredDisplayFields because section indexes can shift.
     */
    override fun registerViewHolders(recyclerView: RecyclerView, adapter: RecyclerViewTableAdapter?) {
        val items = mConfiguredDisplayFields
        if (Util.isNullOrEmpty(items)) {
            return
        }

        for ((i, displayCardholderItem) in items.withIndex()) {

            val viewHolderCreator: RecyclerViewTableAdapter.ViewHolderCreator
            val viewHolderReuseId: Int
            if (displayCardholderItem == DisplayCardholderItem.ALERTS) {
                viewHolderCreator = RecyclerViewTableAdapter.ViewHolderCreator { itemView -> AlertViewHolder(itemView) }
                viewHolderReuseId = R.layout.viewholder_cardholder_detail_alert
            } else if (displayCardholderItem == DisplayCardholderItem.GENERAL_DETAILS) {
                viewHolderCreator = RecyclerViewTableAdapter.ViewHolderCreator { itemView ->
                    ProfileViewHolder(itemView)
                }
                viewHolderReuseId = R.layout.viewholder_cardholder_detail_profile
            } else if (displayCardholderItem == DisplayCardholderItem.DISABLE) {
                viewHolderCreator = RecyclerViewTableAdapter.ViewHolderCreator { itemView -> ActionableViewHolder(itemView) }
                viewHolderReuseId = R.layout.viewholder_actionable
            } else {
                viewHolderCreator = RecyclerViewTableAdapter.ViewHolderCreator { itemView ->
                    AttributeViewHolder(itemView)
                }
                viewHolderReuseId = R.layout.viewholder_cardholder_detail_attributes
            }

            adapter?.registerViewHolderForSection(viewHolderReuseId, viewHolderCreator, i)        }
    }

    /**
     * The section index selects the display field and the row index selects an item within that
     * field's list. The list chosen for each field matches numberOfRowsInSection.
     */
    override fun bindViewHolderForRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        val row = indexPath.row
        val displayField = mConfiguredDisplayFields[indexPath.section]
        when (displayField) {
            DisplayCardholderItem.ALERTS -> {
                // Alert rows follow the map's insertion order; a row whose key has no colour is
                // left unbound.
                val key = ArrayList<String>(mAlertNotifications.keys)[row]
                val color = mAlertNotifications[key] ?: return
                (holder as AlertViewHolder).setAlert(key)
                holder.setColor(color)
            }
            DisplayCardholderItem.GENERAL_DETAILS -> {
                // The holder is kept so that live updates, editing and cancelling can reach the
                // profile row without rebinding.
                mProfileViewHolder = (holder as ProfileViewHolder).apply {
                    setupForCardholder(mCardholder)
                }
                // With no image fields the image is blanked and the photo button, image views and
                // image load are never wired.
                if (mImagePdfs.isEmpty()) {
                    mProfileViewHolder?.setImageViewBitmap(null, false)
                    return
                } else {
                    mProfileViewHolder?.let {
                        it.itemView.findViewById<Button>(R.id.takePhoto).setOnClickListener {
                            takePhoto()
                        }
                        mCardholderImageView = it.itemView.findViewById(R.id.imageView)
                        mSuccessTickImageView = it.itemView.findViewById(R.id.successTick)
                    }
                }

                // The image is loaded only while the row shows no bitmap, so rebinding does not
                // fetch it again. Only the first image field whose value is a Link is requested,
                // and it becomes mDisplayedImageName.
                if (mProfileViewHolder?.displayedImageBitmap == null) {
                    // only the first linked image is loaded
                    var imageLoadEnabled = true
                    for (pdf in mImagePdfs) {
                        if (pdf.value !is Link || !imageLoadEnabled) {
                            continue
                        }

                        imageLoadEnabled = false
                        mDisplayedImageName = "@${pdf.name}"
                        val imageURL = (pdf.value as Link).url
                        mCardholderImageLoadSubscription = mSessionService.requestImage(imageURL).subscribe({ image ->
                            mProfileViewHolder?.setImageViewBitmap(image, true)
                        }) { error -> LOG.error("Error loading image", error) }
                    }

                    // When no image field holds a link, the placeholder is shown and the first
                    // image field becomes the edit target. mImagePdfs is non-empty here because of
                    // the check above.
                    if (mDisplayedImageName == null) {
                        val placeholderPicture = BitmapFactory.decodeResource(resources, R.drawable.cardholder_details_placeholder)
                        mDisplayedImageName = "@${mImagePdfs.first().name}"
                        mProfileViewHolder?.setImageViewBitmap(placeholderPicture, false)
                    }

                    // A long press on an editable image starts editing if needed and opens the
                    // camera straight away.
                    mCardholderImageView?.setOnLongClickListener {
                        if(mCanEdit) {
                            if (!mEditing) {
                                beginEditing()
                            }
                            takePhoto()
                        }
                        true
                    }
                }
            }
            DisplayCardholderItem.DISABLE -> {

                // Any state other than UNDO_DISABLE shows the disable text in red; UNDO_DISABLE
                // shows the undo text in the primary colour.
                mDisableCardholderViewHolder = (holder as ActionableViewHolder).apply {
                    val title: Int
                    val tint: Int
                    if (mDisableCardholderOption == DisableCardholderOption.UNDO_DISABLE) {
                        title = R.string.action_undo_disable_cardholder
                        tint = ContextCompat.getColor(this@CardholderDetailsActivity, R.color.colorPrimary)
                    } else {
                        title = R.string.action_disable_cardholder
                        tint = ContextCompat.getColor(this@CardholderDetailsActivity, R.color.alizarin)
                    }
                    setupForAction(title, tint, this@CardholderDetailsActivity, row)
                }
            }
            DisplayCardholderItem.PERSONAL_DATA_FIELDS -> {
                val pdf = mNonImagePdfs[row]
                (holder as AttributeViewHolder).setupForPersonalDataField(pdf, row)
            }
            DisplayCardholderItem.ALL_RELATIONSHIPS -> {
                val relationship = mCardholder.relationships[row] as CardholderRelationship
                (holder as AttributeViewHolder).setupForRelationship(relationship, row)
            }
            else -> {
                // The remaining list sections hold statusable items; for any other field this
                // yields null.
                val statusable = getStatusableForIndexPath(indexPath)

                (holder as AttributeViewHolder).setupForStatusable(statusable, displayField, row)
            }
        }
    }

    /**
     * Alerts have one row per entry, the profile always has one row, and the disable row has zero
     * or one. List sections use their list size, and unknown fields have 0 rows.
     */
    override fun numberOfRowsInSection(recyclerView: RecyclerView, section: Int): Int {
        val displayField = mConfiguredDisplayFields[section]

        if (displayField == DisplayCardholderItem.ALERTS) {
            return if (Util.isNullOrEmpty(mAlertNotifications)) 0 else mAlertNotifications.size
        } else if (displayField == DisplayCardholderItem.GENERAL_DETAILS) {
            return 1
        } else if (displayField == DisplayCardholderItem.DISABLE) {
            return if (mDisableCardholderOption == DisableCardholderOption.NONE) 0 else 1
        }

        val items: List<*>? = when (displayField) {
            DisplayCardholderItem.PERSONAL_DATA_FIELDS -> mNonImagePdfs
            DisplayCardholderItem.ALL_RELATIONSHIPS -> mCardholder.relationships
            DisplayCardholderItem.COMPETENCIES -> mCardholder.competencies
            DisplayCardholderItem.ALL_ACCESS_GROUPS -> mCardholder.accessGroups
            DisplayCardholderItem.ACTIVE_ACCESS_GROUPS -> mActiveAccessGroupMemberships
            DisplayCardholderItem.ALL_CARDS -> mCardholder.cards
            DisplayCardholderItem.ACTIVE_CARDS -> mActiveCards
            else -> null
        }
        return items?.size ?: 0
    }

    override fun numberOfSectionsInRecyclerView(recyclerView: RecyclerView): Int {
        return if (mCardholderLoaded) {
            mConfiguredDisplayFields.size
        } else {
            // nothing is shown until the cardholder is loaded
            0
        }
    }

    /**
     * Rows of the alerts, profile and disable sections do nothing on selection. The disable row is
     * handled through onClick instead.
     */
    override fun didSelectRowAtIndexPath(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, indexPath: RecyclerViewTableAdapter.IndexPath) {
        val row = indexPath.row
        val displayField = mConfiguredDisplayFields[indexPath.section]
        when (displayField) {
            DisplayCardholderItem.ALERTS,
            DisplayCardholderItem.GENERAL_DETAILS,
            DisplayCardholderItem.DISABLE -> {
            }
            DisplayCardholderItem.PERSONAL_DATA_FIELDS -> didSelectPersonalDataField(mNonImagePdfs[row])
            DisplayCardholderItem.ALL_RELATIONSHIPS -> {
                val relationship = mCardholder.relationships[row] as CardholderRelationship
                didSelectRelationship(relationship)
            }
            else -> {
                val statusable = getStatusableForIndexPath(indexPath)
                statusable?.run { didSelectStatusable(this) }
            }
        }
    }

    /**
     * Maps list sections to their item. The "all" lists come from the cardholder, and the "active"
     * lists come from the filtered copies made in populateActiveItems.
     */
    private fun getStatusableForIndexPath(indexPath: RecyclerViewTableAdapter.IndexPath): CardholderStatusable? {
        val displayField = mConfiguredDisplayFields[indexPath.section]
        val row = indexPath.row
        return when (displayField) {
            DisplayCardholderItem.COMPETENCIES -> mCardholder.competencies[row] as CardholderStatusable
            DisplayCardholderItem.ALL_ACCESS_GROUPS -> mCardholder.accessGroups[row] as CardholderStatusable
            DisplayCardholderItem.ACTIVE_ACCESS_GROUPS -> mActiveAccessGroupMemberships[row]
            DisplayCardholderItem.ALL_CARDS -> mCardholder.cards[row] as CardholderStatusable
            DisplayCardholderItem.ACTIVE_CARDS -> mActiveCards[row]
            else -> null
        }
    }

    /**
     * The challenge screen reads the cardholder, config and operator zone from the store; its
     * result comes back through mCardholderChallengeLauncher.
     */
    fun onChallengeButtonClicked(v: View) {
        mDataStore.put(DataStoreService.SELECTED_CARDHOLDER_DATA_STORE_KEY, mCardholder)
        mDataStore.put(DataStoreService.CARDHOLDER_SEARCH_CONFIG_DATA_STORE_KEY, mCardholderSearchConfig)
        mDataStore.put(DataStoreService.OPERATOR_ZONE_DATA_STORE_KEY, mOperatorZone)
        mCardholderChallengeLauncher.launch(Intent(this, CardholderChallengeActivity::class.java))
    }

    /**
     * The caller is expected to read the cardholder and target zone back from the store after
     * RESULT_OK.
     */
    fun onMoveCardholderButtonClicked(v: View) {
        mDataStore.put(DataStoreService.SELECTED_CARDHOLDER_DATA_STORE_KEY, mCardholder)
        mDataStore.put(DataStoreService.CARDHOLDER_DETAILS_MOVE_TO_ZONE_KEY, mMoveToAccessZone)
        setResult(RESULT_OK)
        finish()
    }

    fun onScanCovidPassClicked() {
        mScanBarcodeLauncher.launch(Intent(this, ScanBarcodeActivity::class.java))
    }

    /**
     * Verifies the barcode against a single trusted issuer. A missing given name or date of birth
     * becomes an empty string, a missing family name stays null and is left out of the combined
     * name, and a missing expiry becomes Date(0). For example, given name "Ana" with no family
     * name gives "Ana". Any exception goes to the error overload.
     */
    override fun scanCompleted(barcode: String) {
        val trustedIssuerURLs = listOf("did:web:nzcp.identity.health.nz")
        val passVerifier = PassVerifier(trustedIssuerURLs)
        try {
            val token = passVerifier.verify(barcode)
            val firstName = token.payload.credential?.credentialSubject?.givenName ?: ""
            val familyName = token.payload.credential?.credentialSubject?.familyName
            val dateOfBirth = token.payload.credential?.credentialSubject?.dateOfBirth ?: ""
            var combinedName = firstName
            if (familyName != null) {
                combinedName += " $familyName"
            }
            val expiry = token.payload.expiry ?: Date(0)
            LOG.debug("Read NZ Covid pass for {}, expiring on {}", combinedName, expiry)
            pushCovidPassResult(NzCovidPassContents(firstName, familyName, dateOfBirth, expiry))
        } catch (error: Exception) {
            pushCovidPassResult(error)
        }
    }

    override fun scanCancelled(error: BarcodeScanError) {
        // no need to do anything here. Just leave everything as it was before
    }

    /**
     * Invalid prefix or pass components mean the code is not a covid pass at all. Expired and
     * not-yet-valid tokens get their own messages, and every other exception gets the issuer
     * message.
     */
    private fun pushCovidPassResult(error: Exception) {
        val intent = Intent(this, NzCovidPassResultActivity::class.java)
        when (error) {
            is PassVerificationError.InvalidPrefix, is PassVerificationError.InvalidPassComponents -> {
                intent.putExtra("errorMessage", "This is not an NZ Covid Pass QR Code.")
            }
            is CwtSecurityTokenValidationError.Expired -> {
                intent.putExtra("errorMessage", "Pass Expired.")
            }
            is CwtSecurityTokenValidationError.NotYetValid -> {
                intent.putExtra("errorMessage", "Pass Not Active.")
            }
            else -> {
                intent.putExtra("errorMessage", "This pass was not issued by the Ministry of Health.")
            }
        }
        mShowCovidPassResultLauncher.launch(intent)
    }

    /**
     * Throws FatalError when either link is missing. These are the same two links that
     * updateFloatingActionItems requires before adding the covid pass button. The membership link
     * is null when the cardholder does not yet hold that competency.
     */
    private fun pushCovidPassResult(contents: NzCovidPassContents) {
        val modifyCardholderLink = mModifyCardholderLink ?: throw FatalError("can't show covid pass if can't modify cardholder")
        val competencyDefinitionLink = mNzCovidPassCompetencyLink ?: throw FatalError("can't show covid pass if no competency")
        val competencyMembershipLink = mCardholder.competencies.find { it.definitionHref == competencyDefinitionLink.url.toString() }?.href

        val intent = Intent(this, NzCovidPassResultActivity::class.java)
        intent.putExtra("contents", contents)
        intent.putExtra("modifyCardholderLink", modifyCardholderLink.url.toString())
        intent.putExtra("competencyDefinitionLink", competencyDefinitionLink.url.toString())
        intent.putExtra("competencyMembershipLink", competencyMembershipLink)
        mShowCovidPassResultLauncher.launch(intent)
    }

    /**
     * Fetches only the competencies, replaces them on the current cardholder, then rebuilds the
     * view. updateView also starts canEditCardholder again.
     */
    private fun covidPassDidSaveCompetency(modifyCardholderLink: Link) {
        Toast.makeText(this, getString(R.string.saved_to_competency), Toast.LENGTH_LONG).show()
        val cardholderWithCompetenciesLink = modifyCardholderLink.withQueryParameter("fields", "competencies")
        mCompetencyReloadSubscription.set(mSessionService.getWithURL(cardholderWithCompetenciesLink.url)
            .subscribe({ response->
                val cardholderJSON = response.jsonObject
                if (cardholderJSON == null) {
                    LOG.error("jsonObject is nil or otherwise not coercible to [String: Any]")
                    Toast.makeText(applicationContext, "Internal Error", Toast.LENGTH_SHORT).show()
                    return@subscribe
                } else {
                    val cardholder = Cardholder(cardholderJSON)
                    mCardholder.competencies = cardholder.competencies
                    updateView(mCardholder)
                }
        }) { error -> LOG.error("can't reload cardholder details: $error")
            Toast.makeText(applicationContext, "Internal Error", Toast.LENGTH_SHORT).show() })
    }

    /**
     * Returns a stream of the covid pass competency definition link, or null when the server lacks
     * support. The version is major times 10000 plus minor: "8.20" gives 80020 and is accepted,
     * "8.3" gives 80003 and is rejected, "1.0" gives 10000 and is accepted, and fewer than two
     * segments give 0 and are rejected. A non-numeric segment makes toInt throw before any
     * observable is built.
     */
    private fun determineNzCovidPassCompetencyHandling(session: Session, configuration: JSONObject?): Observable<Link?> {
        if (configuration == null) {
            return Observable.just(null)
        }
        // only search for competencies when the server is recent enough
        val versionString = configuration.optString("version", "")
        val versionSegments = versionString.split('.')
        var majorVersion = 0
        var minorVersion = 0
        if (versionSegments.size >= 2) {
            majorVersion = versionSegments[0].toInt()
            minorVersion = versionSegments[1].toInt()
        }
        val version = majorVersion * 10000 + minorVersion

        // version 1.0 is accepted as well as anything from 8.20 on
        if (version != 10000 && version < 80020) {
            return Observable.just(null)
        }

        val logoffObject = configuration.optJSONObject("logoff")
        val logoffLink = if (logoffObject != null) Link(logoffObject) else null
        if (logoffLink == null) {
            return Observable.just(null)
        }
        val logoffURLString = logoffLink.url!!.toString()
        // The competency search URL is derived from the logoff URL by swapping its "/session" part
        // for a competencies query on the quoted name.
        val updatedString = logoffURLString.replace("/session", "/competencies?name=%22$COVID_PASS_COMPETENCY_NAME%22")
        // A failed search becomes null rather than an error, so combineLatest in the caller still
        // emits and the screen loads without covid pass support.
        return session.getWithURL(URL(updatedString))
            .onErrorResumeNext { error ->
                LOG.debug("covid pass competency search failed with error {}. Assuming no covid pass support", error)
                Observable.just(null)
            }
            .map { response ->
                val results = response?.jsonObject?.optJSONArray("results")
                if (results == null || results.length() < 1) {
                    null
                } else {
                    Link.create(results[0])
                }
            }
    }

    /**
     * combineLatest emits only after the cardholder, operator and competency streams have each
     * produced a value. Throws FatalError when the session has no operator link. Live monitoring
     * starts only when both parsed items carry updates links. Load errors are shown in a dialog.
     */
    private fun loadAndMonitorCardholderAndOperatorDetails() {
        // Bundles the three combined results; either JSON object may be null.
        class LoadCardholderInfo(val cardholderJson: JSONObject?, val operatorJson: JSONObject?, val covidPassCompetencyLink: Link?)

        val operator = mSessionService.operator
        val myLink = operator?.link ?: throw FatalError("Operator link cannot be null")

        // request the cardholder and operator details together
        val cardholderLink = filteredCardholderLink(mCardholder.href)
        val myItemLink = myLink.withQueryParameterF("fields", "id,href,lastSuccessfulAccessZone,updates")

        val cardholderObservable = mSessionService.request(cardholderLink.url, "GET", null)
        val myItemObservable = mSessionService.request(myItemLink.url, "GET", null)

        mCardholderAndOperatorDetailsSubscription = Observable.combineLatest(cardholderObservable, myItemObservable, determineNzCovidPassCompetencyHandling(mSessionService, mSessionService.configuration)) { r1, r2, r3 ->
            LoadCardholderInfo(r1.jsonObject, r2.jsonObject, r3)
        }
            .subscribe ({ info ->
                val cardholderJson = info.cardholderJson
                val operatorJson = info.operatorJson
                if (cardholderJson != null && operatorJson != null) {
                    val cardholder = Cardholder(cardholderJson)
                    val operator = Cardholder(operatorJson)
                    updateView(cardholder, operator, info.covidPassCompetencyLink)
                    val cardholderUpdatesLink = cardholder.updates
                    val operatorUpdatesLink = operator.updates

                    if (cardholderUpdatesLink != null && operatorUpdatesLink != null) {
                        setMonitorOperatorSubscription(monitorCardholderAndOperatorLinks(cardholderUpdatesLink, operatorUpdatesLink))
                    }
                } else {
                    LOG.error("Retrieved invalid object")
                    LOG.debug("cardholderResponse: {}", cardholderJson)
                    LOG.debug("operatorResponse: {}", operatorJson)
                }

            }) { error ->
                LOG.error("Error Loading Cardholder", error)
                AlertDialog.Builder(this)
                    .setMessage(error.localizedMessage)
                    .setPositiveButton(getString(R.string.ok), null)
                    .show()
            }
    }

    /**
     * Stores the competency link before updateView, because updateFloatingActionItems reads it.
     */
    private fun updateView(cardholder: Cardholder, operator: Cardholder, nzCovidPassCompetencyLink: Link?) {
        mNzCovidPassCompetencyLink = nzCovidPassCompetencyLink
        updateView(cardholder)
        updateOperatorZone(operator.lastSuccessfulAccessZone)
    }

    /**
     * The order matters. Active lists come before alerts, which read them, and personal data
     * fields come before readConfiguredDisplayFields, whose section filter reads them.
     * mCardholderLoaded must be set before the adapter refresh. Alerts are rebuilt only when both
     * bits of mask 0xc are clear.
     */
    private fun updateView(cardholder: Cardholder) {
        mCardholder = cardholder
        updateFloatingActionItems(cardholder)
        populateActiveItems(mCardholder)
        if (mDisplayMode and 0xc == 0) {
            mAlertNotifications.clear()
            populateAlertsFromCardholder(cardholder)
        }
        populatePersonalDataFieldsFromCardholder(mCardholder)
        mCardholderLoaded = true
        readConfiguredDisplayFields()
        mDetailsAdapter?.notifyDataSetChanged()

        if (cardholder.edit != null) {
            canEditCardholder(cardholder)
        }
    }

    /**
     * Asks for fewer fields on each updates link. A cardholder update copies any non-null zone or
     * access time and then refreshes only the profile row. An operator update moves the operator
     * zone. Errors are logged only while the stored subscription is still active.
     */
    private fun monitorCardholderAndOperatorLinks(cardholderUpdateLink: Link?, operatorUpdateLink: Link?): Subscription {
        Util.ParameterAssert(cardholderUpdateLink)
        Util.ParameterAssert(operatorUpdateLink)

        val monitoredItemsService = ServiceLocator.session.monitoredItemsService

        val updateCardholderLinkWithFields = cardholderUpdateLink!!.withQueryParameterF("fields", "firstName,lastName,lastSuccessfulAccessTime,lastSuccessfulAccessZone")
        val updateOperatorLinkWithAccessZone = operatorUpdateLink!!.withQueryParameterF("fields", "firstName,lastName,lastSuccessfulAccessZone")

        val linksToMonitor = arrayListOf(updateCardholderLinkWithFields, updateOperatorLinkWithAccessZone)
        return monitoredItemsService.monitorUpdatesLinks(linksToMonitor)
            .subscribe({ result ->

                val cardholder = Cardholder(result.updates)
                if (result.link == updateCardholderLinkWithFields) {
                    var updateUI = false
                    if (!Util.isNull(cardholder.lastSuccessfulAccessZone)) {
                        mCardholder.lastSuccessfulAccessZone = cardholder.lastSuccessfulAccessZone
                        updateUI = true
                    }

                    if (!Util.isNull(cardholder.lastSuccessfulAccessTime)) {
                        mCardholder.lastSuccessfulAccessTime = cardholder.lastSuccessfulAccessTime
                        updateUI = true
                    }

                    if (updateUI) {
                        mProfileViewHolder?.setupForCardholder(mCardholder)
                    }

                } else if (result.link == updateOperatorLinkWithAccessZone) {
                    updateOperatorZone(cardholder.lastSuccessfulAccessZone)
                }
            }) { error ->
                if (mCardholderAndOperatorMonitorSubscripton != null && !mCardholderAndOperatorMonitorSubscripton!!.isUnsubscribed) {
                    LOG.error("CardholderDetailsActivity Subscription Error", error)
                }
                // Otherwise we've unsubscribed so no more updates...
            }
    }

    /**
     * A null zone is ignored, leaving the previous zone in place.
     */
    private fun updateOperatorZone(newZone: FTItem?) {
        if (newZone != null) {
            mOperatorZone.updateFromItem(newZone)
        }
    }

    /**
     * Asserts that the monitor subscription is assigned only once.
     */
    private fun setMonitorOperatorSubscription(subscription: Subscription) {
        Util.ParameterAssert(mCardholderAndOperatorMonitorSubscripton == null, "Setting mCardholderAndOperatorMonitorSubscription twice is not allowed")
        this.mCardholderAndOperatorMonitorSubscripton = subscription
    }

    /**
     * Spot check needs a low display-mode bit and both challenge links. Covid pass needs a low
     * display-mode bit plus the competency and modify links. Move needs mode exactly 16 and an
     * update location link. Since 16 and 3 share no bits, move never appears together with the
     * other two.
     */
    private fun updateFloatingActionItems(cardholder: Cardholder) {
        val items = mutableListOf<String>()
        if (mDisplayMode and 3 != 0) {
            val grantLink = cardholder.grantChallenge
            val denyLink = cardholder.denyChallenge
            if (grantLink != null && denyLink != null) {
                items.add(CARDHOLDER_TOOLBAR_FUNCTION_SPOT_CHECK)
            }
            if (mNzCovidPassCompetencyLink != null && mModifyCardholderLink != null) {
                items.add(CARDHOLDER_TOOLBAR_FUNCTION_COVID_PASS)
            }
        }
        if (mDisplayMode == 16 && cardholder.updateLocation != null) {
            items.add(CARDHOLDER_TOOLBAR_FUNCTION_MOVE)
        }

        mFloatingActionItems = items
        setFloatingActionItemsToDefaultItems()
    }

    /**
     * A single item shows only its own button. Two items can only be spot check and covid pass, so
     * both are shown. Zero items hides all three.
     */
    private fun setFloatingActionItemsToDefaultItems() {

        if (mFloatingActionItems.size == 1) {
            when (mFloatingActionItems[0]) {
                CARDHOLDER_TOOLBAR_FUNCTION_MOVE -> {
                    hideActionButton(mFloatingActionButtonSpotCheck)
                    hideActionButton(mFloatingActionButtonScanCovidPass)
                    showActionButton(mFloatingActionButtonMoveCardholder)
                }
                CARDHOLDER_TOOLBAR_FUNCTION_SPOT_CHECK -> {
                    hideActionButton(mFloatingActionButtonMoveCardholder)
                    hideActionButton(mFloatingActionButtonScanCovidPass)
                    showActionButton(mFloatingActionButtonSpotCheck)
                }
                CARDHOLDER_TOOLBAR_FUNCTION_COVID_PASS -> {
                    hideActionButton(mFloatingActionButtonMoveCardholder)
                    hideActionButton(mFloatingActionButtonSpotCheck)
                    showActionButton(mFloatingActionButtonScanCovidPass)
                }
            }
        } else if (mFloatingActionItems.size == 2) {
            showActionButton(mFloatingActionButtonSpotCheck)
            showActionButton(mFloatingActionButtonScanCovidPass)
            hideActionButton(mFloatingActionButtonMoveCardholder)
        } else {
            hideActionButton(mFloatingActionButtonSpotCheck)
            hideActionButton(mFloatingActionButtonScanCovidPass)
            hideActionButton(mFloatingActionButtonMoveCardholder)
        }
    }

    /**
     * Sections run in this order: alerts, profile, configured fields, then disable. A configured
     * field is kept only when its list is non-empty, and configured items missing from the map are
     * dropped because their lookup is not true. For example, config [COMPETENCIES, ALL_CARDS] with
     * no cards gives [ALERTS, GENERAL_DETAILS, COMPETENCIES, DISABLE].
     */
    private fun readConfiguredDisplayFields() {
        val configuredCardholderDisplayFields = mCardholderSearchConfig.getCardholderFieldsToDisplay()
        val fixedLeadingFields = listOf(DisplayCardholderItem.ALERTS, DisplayCardholderItem.GENERAL_DETAILS)

        // Fields to be hidden if empty/disabled & not configured
        val conditionalFields = mapOf(
           DisplayCardholderItem.ALL_ACCESS_GROUPS to !Util.isNullOrEmpty(mCardholder.accessGroups),
           DisplayCardholderItem.ACTIVE_ACCESS_GROUPS to !Util.isNullOrEmpty(mActiveAccessGroupMemberships),
           DisplayCardholderItem.COMPETENCIES to !Util.isNullOrEmpty(mCardholder.competencies),
           DisplayCardholderItem.ALL_CARDS to !Util.isNullOrEmpty(mCardholder.cards),
           DisplayCardholderItem.ACTIVE_CARDS to !Util.isNullOrEmpty(mActiveCards),
           DisplayCardholderItem.ALL_RELATIONSHIPS to !Util.isNullOrEmpty(mCardholder.relationships),
           DisplayCardholderItem.PERSONAL_DATA_FIELDS to !Util.isNullOrEmpty(mNonImagePdfs))

        val configuredAndConditionalFields = configuredCardholderDisplayFields.filter{conditionalFields[it] == true}

        val alwaysShownTrailingFields = listOf(DisplayCardholderItem.DISABLE)

        // DISABLE always ends up last; setCardholderAuthorized relies on that to find its section.
        mConfiguredDisplayFields = listOf(fixedLeadingFields,configuredAndConditionalFields,alwaysShownTrailingFields).flatten()

        // Setting the adapter again and re-registering view holders keeps section indexes in step
        // with the rebuilt list.
        mRecyclerView?.let { recyclerView ->
            recyclerView.adapter = mDetailsAdapter
            registerViewHolders(recyclerView, mDetailsAdapter)
        }
    }

    /**
     * Throws FatalError for a null link or when the query parameter cannot form a valid URL. The
     * thumbnail field ids from the search metadata are passed to the config when building the
     * field list.
     */
    private fun filteredCardholderLink(cardholderLink: Link?): Link {
        if (cardholderLink == null) {
            throw FatalError("filteredCardholderLink called with no link!")
        }

        val metaData = mSessionService.searchService.getCardholderSearchMetadata()
        val pdfIds = metaData?.thumbnails?.pdfIds

        val displayFields = mCardholderSearchConfig.cardholderDetailFields(true, pdfIds)
        val fields = TextUtils.join(",", displayFields)
        try {
            return cardholderLink.withQueryParameter("fields", fields)
        } catch (urlMalformed: MalformedURLException) {
            val errorString = String.format(Locale.US, "Could not generate link for displayFields of %s", fields)
            throw FatalError(errorString)
        }
    }

    /**
     * Items with no status are treated as inactive.
     */
    private fun populateActiveItems(cardholder: Cardholder) {
        mActiveAccessGroupMemberships = cardholder.accessGroups.filter { membership ->
            val status = membership.status
            return@filter status != null && status.type == ItemStatusType.ACTIVE
        }
        mActiveCards = cardholder.cards.filter { card ->
            val status = card.status
            return@filter status != null && status.type == ItemStatusType.ACTIVE
        }
    }

    /**
     * Adds red alerts for an unauthorised cardholder, for no active access group and for no active
     * physical card, meaning DigitalId and FIDO2 credentials do not count. Expired competencies
     * get a red count alert and competencies due to expire get a green one. For example, 2 expired
     * and 1 due produce two alerts, with counts 2 and 1.
     */
    private fun populateAlertsFromCardholder(cardholder: Cardholder) {
        val red = ContextCompat.getColor(this, R.color.alizarin)
        val green = ContextCompat.getColor(this, R.color.colorPrimary)

        if (!cardholder.isAuthorised) {
            addAndUpdateAlertNotifications(getString(R.string.cardholder_details_not_authorised), red)
        }
        if (Util.isNullOrEmpty(mActiveAccessGroupMemberships)) {
            addAndUpdateAlertNotifications(getString(R.string.cardholder_details_no_access_anywhere), red)
        }
        val activeCardsExcludingVirtualCards = mActiveCards.filter { card ->
            return@filter !listOf(CredentialClass.DigitalId, CredentialClass.FIDO2).map { it.value }.contains(card.credentialClass)
        }
        if (Util.isNullOrEmpty(activeCardsExcludingVirtualCards)) {
            addAndUpdateAlertNotifications(getString(R.string.cardholder_details_no_active_cards), red)
        }
        var expiredCompetencies = 0
        var expiryDueCompetencies = 0
        for (competency in mCardholder.competencies) {
            val status = competency.status
            val type = status?.type
            when (type) {
                ItemStatusType.EXPIRY_DUE -> {
                    expiryDueCompetencies++
                }
                ItemStatusType.EXPIRED -> {
                    expiredCompetencies++
                }
                else -> {
                }
            }
        }

        if (expiredCompetencies > 0) {
            val expiredCompetencyText = resources.getQuantityString(R.plurals.cardholder_details_competency_expired_count, expiredCompetencies, expiredCompetencies)
            addAndUpdateAlertNotifications(expiredCompetencyText, red)
        }
        if (expiryDueCompetencies > 0) {
            val expiryDueCompetencyText = resources.getQuantityString(R.plurals.cardholder_details_competency_expiring_count, expiryDueCompetencies, expiryDueCompetencies)
            addAndUpdateAlertNotifications(expiryDueCompetencyText, green)
        }
    }

    /**
     * Non-image fields are listed only when they have a display value. Image fields are kept
     * whatever their value, since binding picks the first one holding a link.
     */
    private fun populatePersonalDataFieldsFromCardholder(cardholder: Cardholder) {
        mNonImagePdfs = cardholder.personalDataFields.filter { pdf ->
            return@filter !(pdf.type == DataType.IMAGE || Util.isNullOrEmpty(pdf.displayValue))
        }

        mImagePdfs = cardholder.personalDataFields.filter { pdf ->
            return@filter pdf.type == DataType.IMAGE
        }
    }

    /**
     * Inserts the row at the last index of the alerts section; that section's index is taken from
     * the enum ordinal.
     */
    private fun addAndUpdateAlertNotifications(alert: String?, color: Int) {
        alert?.let {
            mAlertNotifications[it] = color
        }

        val indexPath = RecyclerViewTableAdapter.IndexPath(mAlertNotifications.size - 1, DisplayCardholderItem.ALERTS.ordinal )
        mDetailsAdapter?.insertItemAtIndexPath(indexPath)
    }

    /**
     * Builds the available actions from the field type. Other types open no dialog. Dialog
     * positions follow the map's insertion order, so the index clicked picks the matching intent.
     * A missing handling app is logged and the dialog still closes.
     */
    private fun didSelectPersonalDataField(field: PersonalDataField?) {
        if (field == null) {
            return
        }
        val displayValue = field.displayValue
        val actions = LinkedHashMap<Int, Intent>()

        when (field.type) {
            DataType.MOBILE -> {
                val smsIntent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("sms:$displayValue") }
                actions[R.string.action_send_sms] = smsIntent

                val dialIntent = Intent(Intent.ACTION_DIAL).apply { data = Uri.parse("tel:$displayValue") }
                actions[R.string.action_call_phone] = dialIntent
            }
            DataType.PHONE -> {
                val dialIntent = Intent(Intent.ACTION_DIAL).apply { data = Uri.parse("tel:$displayValue") }
                actions[R.string.action_call_phone] = dialIntent
            }
            DataType.ADDRESS -> {
                val mapIntent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse("geo:0,0?q=${Uri.encode(displayValue)}") }
                actions[R.string.action_view_location_map] = mapIntent
            }
            DataType.EMAIL -> {
                val emailIntent = Intent(Intent.ACTION_SENDTO).apply { data = Uri.parse("mailto:") }
                emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(displayValue))
                actions[R.string.action_send_email] = emailIntent
            }
            else -> {
                return
            }
        }

        val actionStrings = ArrayList<Int>(actions.keys)
        val actionDialog = ActionDialog(this, displayValue, actionStrings)
        actionDialog.setOnClickListener { dialog, which ->
            val action = actionStrings[which]
            val intent = actions[action]
            try {
                startActivity(intent)
            } catch (error: ActivityNotFoundException) {
                LOG.warn("Can't launch $action from intent $intent", error)
            }

            dialog.dismiss()
        }
        actionDialog.show()
    }

    /**
     * Opens another instance of this activity with a cardholder built from the href alone; that
     * instance fetches the full details. Mode 4 has no low bits set and is not 16, so the new
     * screen shows no floating buttons, and because 4 falls within mask 0xc it skips the alerts.
     */
    private fun didSelectRelationship(relationship: CardholderRelationship) {
        val cardholderHref = relationship.cardholder.href ?: return
        val cardholder = Cardholder(cardholderHref)

        mDataStore.put(DataStoreService.SELECTED_CARDHOLDER_DATA_STORE_KEY, cardholder)
        mDataStore.put(DataStoreService.CARDHOLDER_SEARCH_CONFIG_DATA_STORE_KEY, mCardholderSearchConfig)
        mDataStore.put(DataStoreService.CARDHOLDER_DETAILS_DISPLAY_MODE_KEY, 4)

        startActivity(Intent(this, CardholderDetailsActivity::class.java))
    }

    private fun didSelectStatusable(statusable: CardholderStatusable) {
        mDataStore.put(DataStoreService.SELECTED_STATUSABLE_DATA_STORE_KEY, statusable)
        startActivity(Intent(this, CardholderItemDetailsActivity::class.java))
    }

    /**
     * Uses the typed getter on Android 13 and later, and a safe cast on older versions. Results
     * other than RESULT_OK are ignored.
     */
    private fun handleChallengeActivityResult(resultCode: Int, data: Intent) {
        if (resultCode == RESULT_OK) {
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data.getSerializableExtra("CHALLENGE_TYPE", ChallengeType::class.java)
            }
            else {
                @Suppress("DEPRECATION")
                data.getSerializableExtra("CHALLENGE_TYPE") as? ChallengeType
            }

            if (type != null) {
                flashChallengeResultFeedback(type)
            } else {
                LOG.error("Failed to cast type to ChallengeType")
            }
        }
    }

    /**
     * Tints the spot check button and changes its icon for the outcome. After two seconds on the
     * main thread it returns to the primary colour and the flag icon. The timer subscription is
     * not kept.
     */
    private fun flashChallengeResultFeedback(type: ChallengeType) {
        var colorId = 0
        var iconId = 0
        var message = ""
        when (type) {
            ChallengeType.PASS -> {
                colorId = R.color.emerald
                iconId = R.mipmap.ic_challenge_passed
                message = getString(R.string.cardholder_challenge_result_passed)
            }
            ChallengeType.FAIL -> {
                colorId = R.color.alizarin
                iconId = R.mipmap.ic_challenge_failure
                message = getString(R.string.cardholder_challenge_result_failed)
            }
        }
        mFloatingActionButtonSpotCheck.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(this, colorId)
        )
        mFloatingActionButtonSpotCheck.setImageResource(iconId)
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
        Observable.timer(2L, TimeUnit.SECONDS, AndroidMainThreadScheduler.instance()).subscribe {
            mFloatingActionButtonSpotCheck.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(this, R.color.colorPrimary)
            )
            mFloatingActionButtonSpotCheck.setImageResource(R.drawable.ic_flag_24dp)
        }
    }

    /**
     * The show is posted 100 ms late, so hides posted in the same pass have already run when it
     * starts.
     */
    private fun showActionButton(view: View): Boolean {
        return view.postDelayed({ FloatingActionButtonAnimator.show(view) }, 100)
    }

    private fun hideActionButton(view: View): Boolean {
        return view.post { FloatingActionButtonAnimator.hide(view) }
    }

    /**
     * The disable row is the only view using this listener, so its state alone decides the action.
     */
    override fun onClick(v: View) {
        when (mDisableCardholderOption) {
            DisableCardholderOption.DISABLE -> {
                showDisableCardholderConfirmationDialog()
            }
            DisableCardholderOption.UNDO_DISABLE -> {
                setCardholderAuthorized(true)
            }
            DisableCardholderOption.IN_PROGRESS -> {
            }
            else -> {
                throw RuntimeException("Disable Cardholder was clicked but it should not have been visible...")
            }
        }
    }

    /**
     * Dialog index 0 is the disable action and index 1 is cancel.
     */
    private fun showDisableCardholderConfirmationDialog() {
        val actions = mutableListOf<Int>().apply {
            add(R.string.action_disable_cardholder)
            add(R.string.cancel)
        }
        val actionDialog = ActionDialog(this, R.string.action_please_confirm, 0, actions, false)
        actionDialog.setOnClickListener { dialog, which ->
            if (which == 0) {
                // disable the cardholder was clicked..
                setCardholderAuthorized(false)
            }
            dialog.dismiss()
        }
        actionDialog.show()
    }

    /**
     * Sends a PATCH of {"authorised": value} to the modify link and expects HTTP 204. On success,
     * re-authorising removes the not-authorised alert and the row at the map's new size, which was
     * the last row before the removal. Disabling appends that alert. Either way the state toggles
     * between DISABLE and UNDO_DISABLE and the disable row is redrawn.
     */
    private fun setCardholderAuthorized(authorize: Boolean) {
        try {
            val json = JSONObject("{ \"authorised\" : $authorize }")
            val url = mModifyCardholderLink!!.url
            mSessionService.request(url!!, "PATCH", json).lift<JsonHttpResponse>(ExpectHttpStatusCode(HttpURLConnection.HTTP_NO_CONTENT)).subscribe( { response ->
                val adapter = mDetailsAdapter ?: return@subscribe

                val result: DisableCardholderOption
                if (authorize) {
                    mAlertNotifications.remove(getString(R.string.cardholder_details_not_authorised))

                    val alertIndex = RecyclerViewTableAdapter.IndexPath(mAlertNotifications.size, DisplayCardholderItem.ALERTS.ordinal)
                    adapter.removeItemAtIndexPath(alertIndex)
                    result = DisableCardholderOption.DISABLE
                } else {
                    val red = ContextCompat.getColor(this, R.color.alizarin)
                    val alert = getString(R.string.cardholder_details_not_authorised)
                    addAndUpdateAlertNotifications(alert, red)
                    result = DisableCardholderOption.UNDO_DISABLE
                }
                mDisableCardholderOption = result
                // The disable row is row 0 of the last section, since readConfiguredDisplayFields
                // always puts DISABLE last.
                val disableAuthIndex = RecyclerViewTableAdapter.IndexPath(0, mConfiguredDisplayFields.size - 1)
                adapter.invalidateItemAtIndexPath(disableAuthIndex)
            }) { error ->
                error.printStackTrace()
                Util.showAlertWithMessage(this, null, error.message)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    companion object {

        /**
         * Result code reported by finish after any successful save.
         */
        const val RESULT_CHANGES_SAVED = 3

        /**
         * Names held in mFloatingActionItems to decide which floating buttons show.
         */
        private const val CARDHOLDER_TOOLBAR_FUNCTION_SPOT_CHECK = "spotCheck"
        private const val CARDHOLDER_TOOLBAR_FUNCTION_COVID_PASS = "nzCovidPass"
        private const val CARDHOLDER_TOOLBAR_FUNCTION_MOVE = "move"

        private val LOG = LoggerFactory.getLogger(CardholderDetailsActivity::class.java)
        /**
         * Spaces are already written as "+", and the name is wrapped in encoded quotes where the
         * search URL is built.
         */
        private const val COVID_PASS_COMPETENCY_NAME = "NZ+Covid+Pass"
        private const val IMAGE_WIDTH = "imageWidth"
        private const val IMAGE_HEIGHT = "imageHeight"
        private const val IMAGE_COMPRESSION = "imageCompression"

        /**
         * Converts a compression value on a 0 to 255 scale into JPEG quality, where more
         * compression means lower quality. For example, 75 gives 75/255 = 0.294, which becomes 29
         * after truncation, so the quality is 100 - 29 = 71. An input of 0 gives 100 and 255 gives
         * 0.
         */
        fun mapCompressionValue(compressionValue: Int): Int {
            val percentage = compressionValue.toDouble() / 255
            return 100 - (percentage * 100).toInt()
        }
    }
}
