/*
 * Shows a reader's details as a sectioned table and lets the user edit three Bluetooth switches
 * (use site default, enabled, advertise reader name) and save them. The reader arrives as JSON in
 * the launching intent. After the base class's item request finishes, a Bluetooth reader gets a
 * ReaderProperties working copy, and a second fetch of its edit URL supplies the update link and
 * the per-property editable flags. Switch clicks change only the working copy, Save sends the
 * differences as a PATCH, and back or up asks before discarding them. Later item updates refresh
 * the displayed reader but keep edits that are still pending.
 */
package com.mellarel.security.commandcentremobile.items;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Switch;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.ExpectHttpStatusCode;
import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.PopupDialog;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.services.DataStoreService;
import com.mellarel.security.commandcentremobile.services.ServiceLocator;
import com.mellarel.security.commandcentremobile.services.Session;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscription;

public class ReaderDetailsActivity extends ItemDetailsActivity {
    /**
     * Request timeout for the save PATCH in milliseconds, passed to the session in applyChanges;
     * the read timeout below allows twice as long (20 s against 10 s).
     */
    public static final int APPLY_CHANGES_REQUEST_TIMEOUT_MS = 10000;
    public static final int APPLY_CHANGES_READ_TIMEOUT_MS = 20000;
    private static final Logger LOG = LoggerFactory.getLogger(ReaderDetailsActivity.class);
    /**
     * Set once by setItem from the intent and then updated in place by getUpdateItem; most methods
     * assume it is non-null.
     */
    Reader mReader;
    /**
     * Target URL of the save PATCH, taken from the update object of the edit response; it is null
     * until that response arrives, and applyChanges asserts on it.
     */
    Link mUpdateLink;
    /**
     * Working copy of the Bluetooth switches; it stays null for non-Bluetooth readers and until
     * the item request finishes, and while it is null the switch and configure sections have no
     * rows.
     */
    ReaderProperties mReaderProperties;
    /**
     * Set when the options menu is inflated; made visible only when the edit response arrives, and
     * enabled only while changes are pending.
     */
    MenuItem mSaveButton;
    /**
     * Subscription to the edit-URL fetch, kept so that a new fetch or onDestroy can cancel the
     * previous one.
     */
    Subscription mLoadEditablePropertiesDisposable;
    /**
     * Which properties the server allows editing. It starts empty, so every switch is locked until
     * the edit response fills it, and a missing key counts as not editable.
     */
    Map<ReaderProperty, Boolean> mEditableItems = new HashMap<>();
    private final DataStoreService mDataStore = DataStoreService.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Route back presses through the unsaved-changes check
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any edit-URL fetch still running so its callback does not touch the finished
        // screen's views.
        Util.safeUnsubscribe(mLoadEditablePropertiesDisposable);
        mLoadEditablePropertiesDisposable = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reader_details_menu, menu);
        mSaveButton = menu.findItem(R.id.saveButton);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.saveButton:
                applyChanges();
                LOG.info("Apply was pressed");
                break;

            case android.R.id.home:
                // Goes through the dispatcher rather than finishing directly so the
                // unsaved-changes callback gets to run.
                getOnBackPressedDispatcher().onBackPressed();
                break;

            default:
                LOG.warn("Unknown id {} - Should not get here!", id);
        }
        // Returns true even for unknown ids, so every menu event is treated as handled.
        return true;
    }

    @Override
    public FTItem displayItem() {
        Util.ParameterAssert(mReader);
        return mReader;
    }

    @Override
    public FTItem itemToDisplay(JSONObject itemJSON) {
        return new Reader(itemJSON);
    }

    @Override
    public FTItem getUpdateItem(JSONObject itemJSON) {
        // Merges the fresh JSON into the held reader in place, and returns the freshly parsed copy
        // so the caller can see which values this update carried.
        Reader updatedItem = new Reader(itemJSON);
        mReader.updateFromItem(updatedItem);
        return updatedItem;
    }

    @Override
    public void updateDisplayItem(final FTItem itemToDisplay, final FTItem updatedItem) {
        Util.ParameterAssert(itemToDisplay);
        Util.ParameterAssert(updatedItem);

        Reader item = (Reader) itemToDisplay;
        Reader incomingReader = (Reader) updatedItem;
        // The base update runs first; the Bluetooth merge below is skipped for readers that are
        // not Bluetooth readers.
        super.updateDisplayItem(itemToDisplay, updatedItem);
        if (!item.isBluetoothReader()) {
            return;
        }

        boolean dataReceived = false;
        Util.ParameterAssert(mReaderProperties);
        // Pending changes are measured before the incoming values are copied in, so they reflect
        // the user's edits against the reader as it was shown.
        @SuppressWarnings("unchecked")
        Map<String, Boolean> pendingChanges = mReaderProperties.getPendingChanges(item);

        // Each incoming field overwrites the held reader only when it is non-null. Only the three
        // switch-backed fields set dataReceived; the connect, path-loss and power fields are
        // copied without redrawing the switches.
        if (incomingReader.getBleUseSiteDefault() != null) {
            dataReceived = true;
            item.setBleUseSiteDefault(incomingReader.getBleUseSiteDefault());
        }

        if (incomingReader.getBleEnabled() != null) {
            dataReceived = true;
            item.setBleEnabled(incomingReader.getBleEnabled());
        }

        if (incomingReader.getBleAdvertiseReaderName() != null) {
            dataReceived = true;
            item.setBleAdvertiseReaderName(incomingReader.getBleAdvertiseReaderName());
        }

        if (incomingReader.getBleAutoConnect() != null) {
            item.setBleAutoConnect(incomingReader.getBleAutoConnect());
        }

        if (incomingReader.getBleAutoConnectPathLoss() != null) {
            item.setBleAutoConnectPathLoss(incomingReader.getBleAutoConnectPathLoss());
        }

        if (incomingReader.getBleManualConnect() != null) {
            item.setBleManualConnect(incomingReader.getBleManualConnect());
        }

        if (incomingReader.getBleManualConnectPathLoss() != null) {
            item.setBleManualConnectPathLoss(incomingReader.getBleManualConnectPathLoss());
        }

        if (incomingReader.getBleTxPower() != null) {
            item.setBleTxPower(incomingReader.getBleTxPower());
        }

        // Each switch keeps the user's pending value if there is one, otherwise it takes the newly
        // received value. Example: the user turned enabled off (pending bleEnabled=false) and an
        // update reports enabled=true; the switch stays off and Save stays enabled.
        if (dataReceived) {
            mReaderProperties.setBleUseSiteDefault(pendingChanges.containsKey(ReaderProperty.bleUseSiteDefault.name()) ?
                    pendingChanges.get(ReaderProperty.bleUseSiteDefault.name()) :
                    item.getBleUseSiteDefault());

            mReaderProperties.setBleEnabled(pendingChanges.containsKey(ReaderProperty.bleEnabled.name()) ?
                    pendingChanges.get(ReaderProperty.bleEnabled.name()) :
                    item.getBleEnabled());

            mReaderProperties.setBleAdvertiseReaderName(pendingChanges.containsKey(ReaderProperty.bleAdvertiseReaderName.name()) ?
                    pendingChanges.get(ReaderProperty.bleAdvertiseReaderName.name()) :
                    item.getBleAdvertiseReaderName());

            mSaveButton.setEnabled(hasPendingChanges());
            mItemDetailsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setItem(FTItem item) {
        // A reader can be set only once, and it must be exactly a Reader, not a subclass.
        Util.ParameterAssert(mReader == null);
        Util.ParameterAssert(item.getClass().equals(Reader.class));
        mReader = (Reader) item;
    }


    @Override
    public void receiveIntent(Intent sourceIntent) {
        try {
            // The reader comes as a JSON string in the item extra; if parsing fails, the error is
            // only logged and no reader is set.
            JSONObject readerJson = new JSONObject(sourceIntent.getStringExtra("item"));
            setItem(new Reader(readerJson));
            mMetadata = getIntent().getStringExtra("data");
        } catch (JSONException jseE) {
            LOG.error(jseE.getMessage(), jseE);
        }
    }


    @Override
    public void finishedItemNetworkRequest() {
        // Only Bluetooth readers get the editable switches; other readers keep just the summary
        // and description sections.
        if (!mReader.isBluetoothReader()) {
            return;
        }

        // A new working copy is built each time the request finishes, so unsaved switch edits are
        // reset to the reader's current values here.
        mReaderProperties = new ReaderProperties(mReader);

        // No edit link
        if (mReader.getEdit() == null) {
            // Without an edit link the switches are shown, but no editable flags or update link
            // are fetched.
            mItemDetailsAdapter.notifyDataSetChanged();
            return;
        }

        // Cancels any earlier fetch so that only one edit response can arrive.
        Util.safeUnsubscribe(mLoadEditablePropertiesDisposable);
        mLoadEditablePropertiesDisposable = ServiceLocator.getSharedLocator().getSession()
                .getWithURL(mReader.getEdit().getUrl())
                .lift(new ExpectHttpStatusCode<>(200))
                .doOnTerminate(() -> mSwipeRefreshLayout.setRefreshing(false))
                .subscribe(response -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // The save button is shown only now, when the update link is about to be set.
                    mSaveButton.setVisible(mReader.isBluetoothReader());

                    Util.Assert(response.jsonObject.has("update"));
                    Util.Assert(response.jsonObject.has("editable"));

                    mUpdateLink = new Link(response.jsonObject.optJSONObject("update"));
                    // Starts a new map so that flags from an earlier response do not linger.
                    mEditableItems = new HashMap<>();

                    JSONObject editableJsonMap = response.jsonObject.optJSONObject("editable");
                    if (editableJsonMap == null) {
                        return;
                    }

                    for (Iterator<String> it = editableJsonMap.keys(); it.hasNext(); ) {
                        String key = it.next();
                        // optBoolean gives false for a value it cannot read as a boolean, which
                        // locks that property.
                        boolean value = editableJsonMap.optBoolean(key);
                        try {
                            // Keys must match a ReaderProperty constant name exactly, case
                            // included, because valueOf throws for any other key.
                            mEditableItems.put(ReaderProperty.valueOf(key), value);
                        } catch (IllegalArgumentException ignore) {
                            // Keys that are not reader properties are ignored
                        }

                    }
                    mItemDetailsAdapter.notifyDataSetChanged();
                }, e -> {
                    // A failed fetch leaves the update link and editable flags as they were.
                    LOG.error("Failed to fetch item {}", e.getMessage());
                    e.printStackTrace();
                });
    }

    @Override
    protected String[] getMonitorFields() {
        return new String[]{ReaderProperty.bleSettings.name()};
    }

    public void switchToggled(Switch view, int row) {
        // Rows run from 0 to 2 in ReaderRow order; COUNT is not a real row, so a row of 3 or more
        // is rejected.
        Util.ParameterAssert(row < ReaderRow.COUNT.ordinal());

        ReaderRow rowEnum = ReaderRow.values()[row];

        switch (rowEnum) {
            case SITE_DEFAULTS:
                // The click listener runs after the switch has flipped, so isChecked returns the
                // new value.
                mReaderProperties.setBleUseSiteDefault(view.isChecked());
                break;
            case ENABLE_BLUETOOTH:
                mReaderProperties.setBleEnabled(view.isChecked());
                break;
            case ADVERTISE_READER_NAME:
                mReaderProperties.setBleAdvertiseReaderName(view.isChecked());
                break;
            default:
                throw new FatalError("ReaderRowCount cannot be selected");
        }

        // Save is enabled only while the working copy differs from the reader, so toggling a
        // switch back to its original value disables Save again. The redraw also re-locks
        // dependent rows; for example, turning site defaults on locks the other two.
        mSaveButton.setEnabled(hasPendingChanges());
        mItemDetailsAdapter.notifyDataSetChanged();
    }

    /**
     * @return Returns true if mReaderProperties holds pending changes for a Bluetooth reader.
     */
    private boolean hasPendingChanges() {
        Util.ParameterAssert(mReader);
        if (!mReader.isBluetoothReader() || mReaderProperties == null) {
            return false;
        }

        @SuppressWarnings("unchecked")
        Map<String, Boolean> pendingChanges = mReaderProperties.getPendingChanges(mReader);

        return !pendingChanges.isEmpty();
    }

    private void applyChanges() {
        // Save can only be used after the edit response has set the update link.
        Util.ParameterAssert(mUpdateLink);
        // Disabled before sending so a second tap cannot issue another PATCH; only the error path
        // turns it back on.
        mSaveButton.setEnabled(false);
        mCommandInProgress = true;
        Util.setDisplayHomeAsUpEnabled(false, this); // Prevent leaving the screen while the request runs

        Session session = ServiceLocator.getSharedLocator().getSession();

        @SuppressWarnings("unchecked")
        Map<String, Boolean> pendingChanges = mReaderProperties.getPendingChanges(mReader);

        // The body holds only the changed keys, for example {"bleEnabled": false} when only that
        // switch moved.
        JSONObject jsonObject = new JSONObject(pendingChanges);

        // Only a 204 response counts as success for this PATCH.
        session.request(mUpdateLink.getUrl(), "PATCH", jsonObject, null, 0, APPLY_CHANGES_REQUEST_TIMEOUT_MS, APPLY_CHANGES_READ_TIMEOUT_MS)
                .lift(new ExpectHttpStatusCode<>(204))
                .observeOn(AndroidMainThreadScheduler.instance()).doOnTerminate(() -> {
                    // Runs on the main thread after both success and failure, restoring the up
                    // button.
                    mCommandInProgress = false;
                    Util.setDisplayHomeAsUpEnabled(true, this);
                }).subscribe(ignore -> {
                }, error -> {
                    Throwable alertError = error;
                    // A timeout is shown with the app's cannot-connect message instead of the
                    // exception's own text.
                    if (alertError instanceof TimeoutException) {
                        alertError = new RuntimeException(this.getString(R.string.cannot_connect_to_server_error));
                    }
                    Util.showAlertWithMessage(this, null, alertError.getLocalizedMessage());
                    // Re-enabled so the same changes can be retried; after a success it stays
                    // disabled.
                    mSaveButton.setEnabled(true);
                });
    }

    /** Asks whether to leave the screen with its changes unsaved: Exit finishes it, Cancel stays. */
    static void askBeforeLeavingUnsavedChanges(Activity activity) {
        PopupDialog builder = new PopupDialog(activity, R.style.AppTheme_Light_Dialog);
        builder.setMessage(activity.getString(R.string.reader_calibration_confirm_unsaved_changes));
        builder.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.exit), (dialog, which) -> {
            dialog.dismiss();
            // Finishing the passed activity discards the working copy without saving anything.
            activity.finish();
        });
        builder.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Enabled from the start, so back presses and up presses both come here; with no pending
     * changes it simply finishes.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (hasPendingChanges()) {
                askBeforeLeavingUnsavedChanges(ReaderDetailsActivity.this);
            } else {
                finish();
            }
        }
    };

    /**
     * Constant order gives the section indices used by the adapter; COUNT equals the number of
     * real sections (4) and is not a section itself.
     */
    private enum DetailsSections {
        SUMMARY,
        DESCRIPTION,
        BLUETOOTH_CONFIG_SWITCH,
        BLUETOOTH_CONFIG,
        COUNT;
    }
    /**
     * Order of the switch rows within BLUETOOTH_CONFIG_SWITCH; COUNT (3) is the row count.
     */
    private enum ReaderRow {
        SITE_DEFAULTS,
        ENABLE_BLUETOOTH,
        ADVERTISE_READER_NAME,
        COUNT
    }

    // Adapter registration
    @Override
    public void registerViewHolders(
            final RecyclerView recyclerView,
            final RecyclerViewTableAdapter adapter
    ) {
        adapter.registerViewHolderForSection(
                R.layout.itemview_item_details_summary_view_holder,
                SummaryViewHolder::new,
                DetailsSections.SUMMARY.ordinal());
        adapter.registerViewHolderForSection(
                R.layout.itemview_item_details_description_view_holder,
                DescriptionViewHolder::new,
                DetailsSections.DESCRIPTION.ordinal());
        adapter.registerViewHolderForSection(
                R.layout.itemview_item_details_reader_switch_view_holder,
                (itemView -> {
                    ReaderSwitchViewHolder holder = new ReaderSwitchViewHolder(itemView);
                    // The listener reads the holder's row at click time, because setupForConfig
                    // updates the row each time a recycled holder is rebound.
                    holder.getConfigSwitch().setOnClickListener(view -> {
                        switchToggled((Switch)view, holder.getRow());
                    });
                    return holder;
                }),
                DetailsSections.BLUETOOTH_CONFIG_SWITCH.ordinal());
        adapter.registerViewHolderForSection(
                R.layout.viewholder_singleline_withheader,
                ReaderConfigViewHolder::new,
                DetailsSections.BLUETOOTH_CONFIG.ordinal());
    }

    @Override
    public void didSelectRowAtIndexPath(
            @NonNull RecyclerView recyclerView,
            @NonNull RecyclerView.ViewHolder holder,
            @NonNull RecyclerViewTableAdapter.IndexPath indexPath
    ) {
        // Only the configure row opens the next screen; taps in other sections do nothing.
        if (indexPath.getSection() == DetailsSections.BLUETOOTH_CONFIG.ordinal()) {
            // Put all data for starting configuring the reader into the DataStore
            mDataStore.put("DataStoreService.SELECTED_READER_DATA_KEY", mReader);
            // The keys are literal strings, so the configure screen must read exactly these keys.
            mDataStore.put("DataStoreService.READER_EDITABLE_PROPERTIES_DATA_KEY", mEditableItems);
            mDataStore.put("DataStoreService.READER_EDIT_LINK_DATA_KEY", mUpdateLink);
            mDataStore.put("DataStoreService.READER_SHOW_SITE_DEFAULT_KEY", mReaderProperties.getBleUseSiteDefault());

            // The flag is true only when both the effective enabled value and the reader's own
            // stored value are true. Example: site defaults on with a default of enabled, but the
            // reader's own bleEnabled false, gives false; a null own value also gives false.
            boolean hasBluetoothEnabledSetting = false;
            // Only use true if the user selected to use "Bluetooth Enabled"
            if (mReaderProperties.getBleEnabled()) {
                // Fall back to false if the reader has no value
                if (mReader.getBleEnabled() != null) {
                    hasBluetoothEnabledSetting = mReader.getBleEnabled();
                }
            }
            mDataStore.put("DataStoreService.READER_BLUETOOTH_ENABLED_KEY", hasBluetoothEnabledSetting);
            startActivity(new Intent(this, ReaderConfigureActivity.class));
        }
    }

    @Override
    public void bindViewHolderForRowAtIndexPath(
            @NonNull RecyclerView recyclerView,
            @NonNull RecyclerView.ViewHolder holder,
            @NonNull RecyclerViewTableAdapter.IndexPath indexPath
    ) {
        int row = indexPath.getRow();
        switch (DetailsSections.values()[indexPath.getSection()]) {
            case SUMMARY:
                SummaryViewHolder summaryViewHolder = (SummaryViewHolder) holder;
                summaryViewHolder.setupForFTItem(mReader);
                break;

            case DESCRIPTION:
                DescriptionViewHolder descriptionViewHolder = (DescriptionViewHolder) holder;
                descriptionViewHolder.setDescription(mReader.getDescription());
                break;

            case BLUETOOTH_CONFIG_SWITCH:
                ReaderSwitchViewHolder readerSwitchViewHolder = (ReaderSwitchViewHolder) holder;
                Util.ParameterAssert(mReaderProperties);
                ReaderRow rowEnum = ReaderRow.values()[indexPath.getRow()];

                switch (rowEnum) {
                    case SITE_DEFAULTS: {
                        // A property absent from the editable map is locked.
                        boolean useSiteDefaultEditable = false;
                        if (mEditableItems.containsKey(ReaderProperty.bleUseSiteDefault)) {
                            useSiteDefaultEditable = mEditableItems.get(ReaderProperty.bleUseSiteDefault);
                        }
                        // setupForConfig hides the header, so setSectionHeader must follow it; a
                        // recycled holder therefore shows the header only in this row.
                        readerSwitchViewHolder.setupForConfig(getString(R.string.reader_config_use_site_default),
                                mReaderProperties.getBleUseSiteDefault(),
                                useSiteDefaultEditable,
                                row
                        );
                        // this item has the header of the entire section
                        readerSwitchViewHolder.setSectionHeader(getString(R.string.reader_details_bluetooth));
                        break;
                    }
                    case ENABLE_BLUETOOTH: {
                        boolean enabledEditable = false;
                        if (mEditableItems.containsKey(ReaderProperty.bleEnabled)) {
                            enabledEditable = mEditableItems.get(ReaderProperty.bleEnabled);
                        }

                        // Locked while site defaults are on, because the switch then shows the
                        // site default rather than the reader's own value. Example: editable=true
                        // with site default on gives locked.
                        if (!enabledEditable || mReaderProperties.getBleUseSiteDefault()) {
                            enabledEditable = false;
                        }
                        readerSwitchViewHolder.setupForConfig(getString(R.string.reader_config_enabled),
                                mReaderProperties.getBleEnabled(),
                                enabledEditable,
                                row
                        );
                        break;
                    }
                    case ADVERTISE_READER_NAME: {
                        boolean advertiseEditable = false;
                        if (mEditableItems.containsKey(ReaderProperty.bleAdvertiseReaderName)) {
                            advertiseEditable = mEditableItems.get(ReaderProperty.bleAdvertiseReaderName);
                        }

                        // Locked if the server forbids it, if site defaults are on, or if
                        // Bluetooth is effectively off. Example: editable, site default off,
                        // enabled switch off gives locked.
                        if (!advertiseEditable || mReaderProperties.getBleUseSiteDefault() || !mReaderProperties.getBleEnabled()) {
                            advertiseEditable = false;
                        }
                        readerSwitchViewHolder.setupForConfig(getString(R.string.reader_config_advertise_reader_name),
                                mReaderProperties.getBleAdvertiseReaderName(),
                                advertiseEditable,
                                row
                        );
                        break;
                    }
                    default:
                        Util.Assert(false, "Implementation error, should never reach this statement");
                        break;
                }
                break;

            case BLUETOOTH_CONFIG:
                Util.ParameterAssert(mReaderProperties);
                ReaderConfigViewHolder readerConfigViewHolder = (ReaderConfigViewHolder) holder;
                // The configure row is always drawn enabled, whatever the editable flags say.
                readerConfigViewHolder.setupForConfig(getString(R.string.reader_details_action_configure), true);
                break;

            default:
                LOG.warn("Unknown details section {} - Should not get here!", DetailsSections.values()[indexPath.getSection()]);
        }
    }

    @Override
    public int numberOfRowsInSection(@NonNull RecyclerView recyclerView, int section) {
        switch (DetailsSections.values()[section]) {
            case SUMMARY:
            case DESCRIPTION:
                return 1;
            // Bluetooth switches
            case BLUETOOTH_CONFIG_SWITCH:
                // The three switch rows and the configure row appear only once mReaderProperties
                // exists, which happens only for Bluetooth readers.
                if (mReaderProperties != null) {
                    return ReaderRow.COUNT.ordinal();
                } else {
                    return 0;
                }
            // Configure button
            case BLUETOOTH_CONFIG:
                if (mReaderProperties == null) {
                    return 0;
                } else {
                    return 1;
                }
            default:
                return 0;
        }
    }

    @Override
    public int numberOfSectionsInRecyclerView(RecyclerView recyclerView) {
        // The ordinal of COUNT equals the number of sections, 4.
        return DetailsSections.COUNT.ordinal();
    }
}
