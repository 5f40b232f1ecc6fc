/*
 * Builds the reader configuration table and sends the edits back to the server. onCreate reads the
 * reader, its edit link and its editable-property map from the DataStore. It adds one
 * ConfigurationItem per setting to mItems, and each item becomes one single-row section of the
 * table. Taps on switches, slider drags and calibration results all go into the view model. After
 * each change, the save button is re-evaluated from the view model's pending changes and the table
 * is rebound. applyChanges sends those pending changes. mCommandInProgress blocks both back
 * navigation and leaving the screen while the request runs.
 */
package com.mellarel.security.commandcentremobile.items;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Switch;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.RecyclerView;

import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.ExpectHttpStatusCode;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.services.DataStoreService;
import com.mellarel.security.commandcentremobile.services.ServiceLocator;
import com.mellarel.security.commandcentremobile.services.bluetooth.BluetoothScanner;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscriber;
import rx.Subscription;

/**
 * The Bluetooth configuration of one reader: its connect switches, and the path losses and
 * transmit power, measured with ReaderCalibrationPopoverDialog or, with advanced settings on, set
 * on a slider. Save sends the pending changes as a PATCH to the reader's edit link and expects
 * 204. ReaderDetailsActivity leaves the reader and its edit data in the DataStore before starting
 * this screen.
 */
public class ReaderConfigureActivity extends CenterTitleActivity implements RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface {
    /**
     * Used only to log an unexpected property in switchToggled.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ReaderConfigureActivity.class);

    private final DataStoreService mDataStore = DataStoreService.getInstance();
    private Reader mReader;
    private Link mEditLink;
    /**
     * Holds the reader's current values and the pending-changes map; the Save state and the PATCH
     * body both come from that map.
     */
    private ReaderConfigurationViewModel mViewModel;
    /**
     * One section of one row per item, in display order.
     */
    private final ArrayList<ConfigurationItem> mItems = new ArrayList<>();
    private RecyclerViewTableAdapter mAdapter;
    private BluetoothScanner mBluetoothScanner;
    private Subscription mScanStateDisposable;
    private MenuItem mSaveButton;
    /**
     * True from the start of applyChanges until its request terminates; while it is set, back
     * presses are ignored.
     */
    private boolean mCommandInProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader_configure);
        // Registered with this activity as lifecycle owner, so system back and the up arrow both
        // reach onBackPressedCallback.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        mReader = (Reader) mDataStore.get(DataStoreService.SELECTED_READER_DATA_KEY);
        Util.ParameterAssert(mReader);
        // May be null: then no reader setting is editable and the Save item is hidden.
        mEditLink = (Link) mDataStore.get(DataStoreService.READER_EDIT_LINK_DATA_KEY);
        @SuppressWarnings("unchecked")
        Map<ReaderProperty, Boolean> editable = (Map<ReaderProperty, Boolean>) mDataStore.get(DataStoreService.READER_EDITABLE_PROPERTIES_DATA_KEY);
        // Boolean.TRUE.equals turns a missing entry into false, for both flags.
        boolean showSiteDefault = Boolean.TRUE.equals(mDataStore.get(DataStoreService.READER_SHOW_SITE_DEFAULT_KEY));
        boolean bluetoothEnabled = Boolean.TRUE.equals(mDataStore.get(DataStoreService.READER_BLUETOOTH_ENABLED_KEY));
        setTitle(mReader.getName());

        mViewModel = new ReaderConfigurationViewModel(mReader, showSiteDefault);

        // A setting can be changed only while the reader uses its own settings with Bluetooth on,
        // and only when the server lists it as editable.
        boolean canEdit = !showSiteDefault && bluetoothEnabled && mEditLink != null;
        // The order of these calls fixes the section order: manual connect, its path loss, auto
        // connect, its path loss, transmit power, then the advanced switch as section 5.
        addSwitch(ReaderProperty.bleManualConnect, canEdit && isEditable(editable, ReaderProperty.bleManualConnect));
        addSlider(ReaderProperty.bleManualConnectPathLoss, canEdit && isEditable(editable, ReaderProperty.bleManualConnectPathLoss));
        addSwitch(ReaderProperty.bleAutoConnect, canEdit && isEditable(editable, ReaderProperty.bleAutoConnect));
        addSlider(ReaderProperty.bleAutoConnectPathLoss, canEdit && isEditable(editable, ReaderProperty.bleAutoConnectPathLoss));
        addSlider(ReaderProperty.bleTxPower, canEdit && isEditable(editable, ReaderProperty.bleTxPower));
        // The advanced switch is a setting of this phone, not of the reader.
        addSwitch(ReaderProperty.gglBleAdvanced, true);

        mBluetoothScanner = new BluetoothScanner(this, ServiceLocator.getEnv());
        // Seeds the scan state; the subscription below keeps it current.
        mViewModel.setBluetoothScanState(ServiceLocator.getEnv().getScanState());

        RecyclerView recyclerView = findViewById(R.id.readerconfigure_recyclerview);
        mAdapter = new RecyclerViewTableAdapter(recyclerView, this);
        recyclerView.setAdapter(mAdapter);

        // Every scan state change rebinds the whole table, so each row can reflect the new state.
        mScanStateDisposable = mBluetoothScanner.listenToScanStateChanges().subscribe(state -> {
            mViewModel.setBluetoothScanState(state);
            mAdapter.notifyDataSetChanged();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops scan state updates so they no longer touch this activity's adapter.
        Util.safeUnsubscribe(mScanStateDisposable);
        mScanStateDisposable = null;
    }

    /**
     * A null map, a missing entry or an explicit false all count as not editable.
     */
    private static boolean isEditable(Map<ReaderProperty, Boolean> editable, ReaderProperty property) {
        return editable != null && Boolean.TRUE.equals(editable.get(property));
    }

    private void addSwitch(ReaderProperty property, boolean editable) {
        mItems.add(new ConfigurationItem(property, editable, ConfigurationItemType.SWITCH,
                R.layout.itemview_item_details_reader_switch_view_holder,
                itemView -> {
                    // This factory runs when the adapter creates the row's holder, and the
                    // listener captures the row's property.
                    ReaderSwitchViewHolder holder = new ReaderSwitchViewHolder(itemView);
                    // A click listener fires only on the user's tap, not when binding sets the
                    // checked state, so rebinding never records a change.
                    holder.getConfigSwitch().setOnClickListener(view -> switchToggled(property, ((Switch) view).isChecked()));
                    return holder;
                }));
    }

    private void addSlider(ReaderProperty property, boolean editable) {
        // Both the calibrate button and the slider of this row use the same CalibrationType.
        CalibrationType calibrationType = CalibrationType.toCalibrationType(property);
        mItems.add(new ConfigurationItem(property, editable, ConfigurationItemType.SLIDER,
                R.layout.viewholder_reader_calibration_config,
                itemView -> {
                    ReaderCalibrationConfigViewHolder holder = new ReaderCalibrationConfigViewHolder(itemView);
                    holder.getClbButton().setOnClickListener(view -> calibrate(calibrationType));
                    holder.getClbSlider().setOnSeekBarChangeListener(new CalibrationSeekBar.OnSeekBarWrapperChangeListener() {
                        @Override
                        public void onProgressChanged(CalibrationSeekBar seekBar, int progress, boolean fromUser) {
                        }

                        @Override
                        public void onStartTrackingTouch(CalibrationSeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(CalibrationSeekBar seekBar) {
                            // Only the transmit power runs below zero, through the bar's offset.
                            setValue(calibrationType, calibrationType == CalibrationType.TX ? seekBar.getNegativeProgress() : (int) seekBar.getProgress());
                        }
                    });
                    return holder;
                }));
    }

    /**
     * Each recognised switch updates the view model; an unknown property is only logged, but the
     * table still refreshes.
     */
    private void switchToggled(ReaderProperty property, boolean checked) {
        switch (property) {
            case bleManualConnect:
                mViewModel.setBleManualConnect(checked);
                break;
            case bleAutoConnect:
                mViewModel.setBleAutoConnect(checked);
                break;
            case gglBleAdvanced:
                mViewModel.setAdvancedConfigurationEnabled(checked);
                break;
            default:
                LOG.warn("Unknown switch {} - Should not get here!", property);
        }
        updateSaveButton();
        mAdapter.notifyDataSetChanged();
    }

    private void setValue(CalibrationType calibrationType, int value) {
        switch (calibrationType) {
            case AUTO:
                mViewModel.setBleAutoPathLoss(value);
                break;
            case MANUAL:
                mViewModel.setBleManualPathLoss(value);
                break;
            case TX:
                mViewModel.setBleTxPower(value);
                break;
        }
        // Recomputes Save from the view model and rebinds so the row shows the new value.
        updateSaveButton();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Measures the value with the calibration dialog. Its Save hands the value over; asking for
     * transmit power calibration instead opens that calibration.
     */
    private void calibrate(CalibrationType calibrationType) {
        // The dialog reports through this subscriber: onNext carries the measured value, and
        // onError carries either a request to calibrate transmit power or a failure to show.
        new ReaderCalibrationPopoverDialog(this, new Subscriber<Integer>() {
            @Override
            public void onNext(Integer value) {
                setValue(calibrationType, value);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof CalibrationError && ((CalibrationError) e).getReason() == CalibrationErrorReason.CALIBRATE_TRANSMIT_POWER) {
                    // Opens a new dialog for transmit power; its result goes to the TX value.
                    calibrate(CalibrationType.TX);
                } else {
                    Util.showAlertWithMessage(ReaderConfigureActivity.this, null, e.getLocalizedMessage());
                }
            }
        }, calibrationType, mBluetoothScanner, mEditLink, mReader).show();
    }

    private boolean hasPendingChanges() {
        // An empty map means there is nothing to save, which keeps Save disabled and lets back
        // leave without asking.
        return !mViewModel.getPendingChanges().isEmpty();
    }

    private void updateSaveButton() {
        // Values can change before the menu exists; onCreateOptionsMenu then sets the state
        // itself.
        if (mSaveButton != null) {
            mSaveButton.setEnabled(hasPendingChanges());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reader_details_menu, menu);
        mSaveButton = menu.findItem(R.id.saveButton);
        // With no edit link the item stays hidden, so applyChanges is reached only when the link
        // exists.
        mSaveButton.setVisible(mEditLink != null);
        updateSaveButton();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every item is reported as handled, including ones matched by neither branch.
        if (id == R.id.saveButton) {
            applyChanges();
        } else if (id == android.R.id.home) {
            // Up goes through the dispatcher so it gets the same in-progress and unsaved checks as
            // system back.
            getOnBackPressedDispatcher().onBackPressed();
        }
        return true;
    }

    /**
     * Sends only the changed keys, for example {"bleTxPower": -12}, and leaves the screen on 204.
     */
    private void applyChanges() {
        Util.ParameterAssert(mEditLink);
        // Save, the up arrow and back are all blocked before the request starts, so a second save
        // or leaving mid-save cannot happen.
        mSaveButton.setEnabled(false);
        mCommandInProgress = true;
        Util.setDisplayHomeAsUpEnabled(false, this);

        // The PATCH body is the pending-changes map and uses ReaderDetailsActivity's timeouts;
        // results come back on the main thread because the handlers touch views.
        ServiceLocator.getSharedLocator().getSession()
                .request(mEditLink.getUrl(), "PATCH", new JSONObject(mViewModel.getPendingChanges()), null, 0,
                        ReaderDetailsActivity.APPLY_CHANGES_REQUEST_TIMEOUT_MS, ReaderDetailsActivity.APPLY_CHANGES_READ_TIMEOUT_MS)
                .lift(new ExpectHttpStatusCode<>(204))
                .observeOn(AndroidMainThreadScheduler.instance())
                .doOnTerminate(() -> {
                    // Runs on both success and error, so the flag and the up arrow are restored
                    // either way.
                    mCommandInProgress = false;
                    Util.setDisplayHomeAsUpEnabled(true, this);
                })
                .subscribe(ignore -> finish(), error -> {
                    Throwable alertError = error;
                    // A timeout is shown as the cannot-connect message instead of the exception's
                    // own text.
                    if (alertError instanceof TimeoutException) {
                        alertError = new RuntimeException(getString(R.string.cannot_connect_to_server_error));
                    }
                    Util.showAlertWithMessage(this, null, alertError.getLocalizedMessage());
                    // The pending changes are kept, so a retry sends the same body.
                    mSaveButton.setEnabled(true);
                });
    }

    /**
     * Leaving with unsaved changes asks first; nothing is left while a save runs.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Back is ignored until the save request terminates.
            if (mCommandInProgress) {
                return;
            }
            if (hasPendingChanges()) {
                // With pending changes, ReaderDetailsActivity's prompt handles leaving; with none,
                // the screen closes directly.
                ReaderDetailsActivity.askBeforeLeavingUnsavedChanges(ReaderConfigureActivity.this);
            } else {
                finish();
            }
        }
    };

    // Adapter
    @Override
    public void registerViewHolders(RecyclerView recyclerView, RecyclerViewTableAdapter adapter) {
        // The section index is the item's index in mItems, so section 2 registers the auto-connect
        // switch's layout and holder factory.
        for (int section = 0; section < mItems.size(); section++) {
            ConfigurationItem item = mItems.get(section);
            adapter.registerViewHolderForSection(item.getResourceId(), item.getViewHolder(), section);
        }
    }

    @Override
    public int numberOfSectionsInRecyclerView(RecyclerView recyclerView) {
        return mItems.size();
    }

    @Override
    public int numberOfRowsInSection(RecyclerView recyclerView, int section) {
        // Each setting fills a single-row section.
        return 1;
    }

    @Override
    public void bindViewHolderForRowAtIndexPath(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerViewTableAdapter.IndexPath indexPath) {
        // The item binds from the view model's values and its own editable flag.
        mItems.get(indexPath.getSection()).bindViewHolder(viewHolder, indexPath, mViewModel, this);
    }

    @Override
    public void didSelectRowAtIndexPath(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerViewTableAdapter.IndexPath indexPath) {
        // The switches and calibrate buttons act on their own taps.
    }
}
