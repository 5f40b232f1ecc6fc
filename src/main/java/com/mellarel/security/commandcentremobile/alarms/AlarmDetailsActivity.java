/*
 * Shows one non-grouped alarm as a sectioned table of header, instructions, cardholder, details
 * and filtered history rows, with floating acknowledge, process and add-note actions. onCreate
 * gets the alarm in one of two ways: from the alarms service's local lookup, using a key passed in
 * the intent, or, when opened from a push notification, by fetching it over the network and
 * waiting for it to appear among the service's monitored additions. Both ways end in alarmSetup,
 * which marks the alarm viewed, reloads its details and re-renders on each property change. The
 * table adapter calls back into this activity for section counts, row binding and taps, and these
 * read the shared mSelectedAlarm. Rx subscriptions are kept in fields and released in onDestroy.
 */
package com.mellarel.security.commandcentremobile.alarms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.alarms.viewHolders.AlarmAccessoryImageViewHolder;
import com.mellarel.security.commandcentremobile.alarms.viewHolders.AlarmBaseViewHolder;
import com.mellarel.security.commandcentremobile.alarms.viewHolders.AlarmDetailsViewHolder;
import com.mellarel.security.commandcentremobile.alarms.viewHolders.AlarmHeaderViewHolder;
import com.mellarel.security.commandcentremobile.alarms.viewHolders.AlarmWebViewHolder;
import com.mellarel.security.commandcentremobile.cardholders.Cardholder;
import com.mellarel.security.commandcentremobile.cardholders.CardholderDetailsActivity;
import com.mellarel.security.commandcentremobile.common.BannerController;
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.login.ServerList;
import com.mellarel.security.commandcentremobile.services.AlarmsService;
import com.mellarel.security.commandcentremobile.services.DataStoreService;
import com.mellarel.security.commandcentremobile.services.PushNotificationService;
import com.mellarel.security.commandcentremobile.services.ServiceLocator;
import com.mellarel.security.commandcentremobile.services.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.SerialSubscription;

/**
 * The table adapter drives rendering by calling the RecyclerViewTableAdapterInterface methods
 * below. FloatingAlarmActions reports button taps and its show and hide events through the
 * listener methods.
 */
public class AlarmDetailsActivity extends CenterTitleActivity implements RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface, FloatingAlarmActions.FloatingAlarmActionsListener {
    private static final Logger LOG = LoggerFactory.getLogger(AlarmDetailsActivity.class);
    /**
     * Intent extra holding an AlarmLookupKey parcelable. When it is absent, onCreate takes the
     * push-notification path instead.
     */
    public static final String INTENT_ALARM_LOOKUP_KEY = "com.mellarel.security.commandcentremobile.AlarmDetailsActivity.INTENT_ALARM_LOOKUP_KEY";

    /**
     * Section indices, in the order the table shows them. Adding a section means raising
     * SECTION_COUNT and handling the new index in numberOfRowsInSection, registerViewHolders and
     * bindViewHolderForRowAtIndexPath.
     */
    private static final int SECTION_HEADER = 0;
    private static final int SECTION_INSTRUCTIONS = 1;
    private static final int SECTION_CARDHOLDER = 2;
    private static final int SECTION_DETAILS = 3;
    private static final int SECTION_HISTORY = 4;
    private static final int SECTION_COUNT = 5;

    /**
     * Applied to the fetch upstream of flatMap, so it watches that request's emissions, not the
     * later wait on the monitor stream. A timeout reaches the error handler, which shows a toast
     * and finishes.
     */
    private static final int TIMEOUT_IN_MILLISECONDS = 10000;

    /**
     * A load that resolves within this delay never shows the spinner, because the posted callback
     * is removed before it runs.
     */
    private static final int ENABLE_LOADING_SPINNER_AFTER_MILLISECONDS = 500;

    private final Session mSession = ServiceLocator.getSession();
    private final PushNotificationService mPushNotificationService = ServiceLocator.getSharedLocator().getPushNotificationService();
    private Subscription mSubscriptionAlarmService;
    /**
     * Non-null while a cardholder search-config load is in flight. onCardholderClicked uses it to
     * ignore repeated taps, and both of its callbacks reset it to null.
     */
    private Subscription mSubscriptionLoadCardholderSearchConfig;
    private final DataStoreService mDataStore = DataStoreService.getInstance();
    private ServerList mServerList = ServerList.Companion.getInstance();
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Field initializers run in declaration order, so this works only because mSession is assigned
     * earlier in the class.
     */
    private final AlarmsService mAlarmsService = mSession.getAlarmsService();
    private RecyclerViewTableAdapter mTableAdapter;
    private FloatingAlarmActions mFloatingAlarmActions;
    /**
     * Starts as SingleAlarm.empty() in onCreate, so adapter callbacks that arrive before the real
     * alarm loads still have an object to read.
     */
    private SingleAlarm mSelectedAlarm;
    /**
     * Together with the list size, forms the cache key for mFilteredHistoryEntries, which
     * getFilteredHistories rebuilds when either differs.
     */
    private int mFilteredHistoriesRevision = -1;
    private List<AlarmHistoryEntry> mFilteredHistoryEntries = new ArrayList<>();
    private BannerController mBannerController;
    /**
     * Setting a new subscription on a SerialSubscription unsubscribes the previous one, so only
     * the latest banner's subscription stays held here.
     */
    private final SerialSubscription mHideBanner = new SerialSubscription();
    /**
     * Each new instructions request replaces and cancels the previous one, so rebinding the row
     * does not stack requests.
     */
    private final SerialSubscription mInstructionsSubscription = new SerialSubscription();
    /**
     * After onDestroy unsubscribes this composite, any subscription added later is unsubscribed
     * immediately.
     */
    private final CompositeSubscription mSubscriptions = new CompositeSubscription();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_details);

        RecyclerView table = findViewById(R.id.alarmDetailsRecyclerView);
        mTableAdapter = new RecyclerViewTableAdapter(table, this, null);

        mFloatingAlarmActions = new FloatingAlarmActions(findViewById(R.id.floatingAlarmActions), this);
        mFloatingAlarmActions.setIsSingularAlarm(true);
        mFloatingAlarmActions.setVisible(false);

        mBannerController = new BannerController((RelativeLayout) findViewById(R.id.bannerView));
        mSwipeRefreshLayout = findViewById(R.id.alarmDetails_swipeRefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // Pull-to-refresh stays disabled. The layout serves only as a programmatic loading
        // indicator for the push path.
        mSwipeRefreshLayout.setEnabled(false);

        // Add back functionality
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
        Util.setDisplayHomeAsUpEnabled(true, this);

        mSelectedAlarm = SingleAlarm.empty();
        AlarmLookupKey alarmLookupKey = Util.getParcelableExtra(getIntent(), INTENT_ALARM_LOOKUP_KEY, AlarmLookupKey.class);

        // If a lookup key was passed in, we can immediately populate the Alarm Details view
        if (alarmLookupKey != null) {
            // Reads the service's local store, not the network. A miss ends the activity.
            Alarm alarm = mAlarmsService.lookupAlarm(alarmLookupKey);
            if (alarm == null) {
                LOG.error("Couldn't lookup alarm in alarm service");
                finish();
                return;
            }

            // The cast on the next line relies on the looked-up alarm being a single alarm.
            Util.Assert(!alarm.isGroup(), "Alarm cannot be a grouped alarm");
            mSelectedAlarm = (SingleAlarm) alarm;
            alarmSetup();
            return;
        }
        // Otherwise the alarm comes from a push notification and may not be loaded yet: fetch it,
        // show a loading spinner after a short delay and wait for it to appear in the monitored changes.
        else {
            AlarmNotification alarmNotification = mPushNotificationService.getAlarmNotification();
            if (alarmNotification == null) {
                // Without a lookup key or a pending notification there is no alarm to show, so
                // this throws instead of finishing.
                throw new FatalError("AlarmDetailsActivity - Push notification was null");
            }

            // The alarm URL is the selected server's logon URL followed by the notification href
            // with its first four characters dropped.
            final String alarmUrl = mServerList.getSelectedServer().getLogonUrl() + alarmNotification.getHref().substring(4);
            final Handler handler = new Handler(Looper.getMainLooper());
            // The spinner appears only if neither path below has removed this handler's callbacks
            // within the delay.
            handler.postDelayed(() -> mSwipeRefreshLayout.setRefreshing(true), ENABLE_LOADING_SPINNER_AFTER_MILLISECONDS);

            // One-element arrays let the lambdas share mutable state between flatMap and the
            // subscriber, since captured locals must be effectively final.
            final Alarm[] alarms = new Alarm[1];
            final boolean[] isAlarmFound = {false};

            mSubscriptionAlarmService = mAlarmsService.getAlarm(new Link(alarmUrl))
                    .timeout(TIMEOUT_IN_MILLISECONDS, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance())
                    .flatMap(alarm -> {
                        // A processed alarm is shown as is, without monitoring. alarmSetup is not
                        // called, so the floating actions stay hidden and the alarm is not marked
                        // viewed. The empty Changes gives the subscriber one pass that finds
                        // nothing to match.
                        if (alarm.getState() == Alarm.AlarmState.PROCESSED) {
                            LOG.debug("Alarm has already been processed");
                            mSelectedAlarm = (SingleAlarm) alarm;
                            invalidateAllUIElements();
                            handler.removeCallbacksAndMessages(null);
                            mSwipeRefreshLayout.setRefreshing(false);
                            return Observable.just(new AlarmsService.Changes(Collections.emptyList(), Collections.emptyList(), Collections.emptyList()));
                        }

                        alarms[0] = alarm;
                        // Switches to the monitor stream. The subscriber then waits until the
                        // fetched alarm shows up among the added alarms.
                        return mAlarmsService.monitor();
                    }).subscribe(changes ->
                    {
                        // Once matched, later change batches are ignored, although the
                        // subscription stays open until onDestroy.
                        if (isAlarmFound[0]) {
                            return;
                        }

                        for (Alarm addedAlarm : changes.getAdded()) {
                            // A group counts as a match when it contains the fetched alarm's id.
                            // For example, a fetched alarm with id X matches a single alarm with
                            // id X, or a group holding X.
                            boolean isMatchingAlarm = addedAlarm.isGroup() ? ((AlarmGroup) addedAlarm).containsAlarm(alarms[0].getId())
                                    : addedAlarm.getId().equals(alarms[0].getId());
                            if (isMatchingAlarm) {
                                isAlarmFound[0] = true;
                                handler.removeCallbacksAndMessages(null);
                                mSwipeRefreshLayout.setRefreshing(false);

                                // The service's stored copy is looked up again so the screen uses
                                // the instance it tracks, not the fetched one.
                                Alarm alarm = mAlarmsService.lookupAlarm(new AlarmLookupKey(alarms[0]));
                                if (alarm == null) {
                                    LOG.error("The alarm was found but couldn't be retrieved from the alarm service");
                                    Toast.makeText(this, R.string.alarm_list_alarm_not_found, Toast.LENGTH_LONG).show();
                                    finish();
                                    return;
                                }

                                Util.Assert(!alarm.isGroup(), "Alarm cannot be a grouped alarm");
                                mSelectedAlarm = (SingleAlarm) alarm;
                                alarmSetup();
                                // Stops scanning the rest of this batch once the alarm is set up.
                                break;
                            }
                        }
                    },
                    e -> {
                        // Reached on a fetch failure, a timeout or a monitor error. The spinner
                        // callback is not removed here.
                        LOG.error("Unable to load alarm", e);
                        Toast.makeText(AlarmDetailsActivity.this, R.string.alarm_list_alarm_not_found, Toast.LENGTH_LONG).show();
                        finish();
                    });
        }
    }

    /**
     * Runs once per activity, from whichever onCreate path finds the alarm. The actions are shown
     * and the current data is rendered before marking the alarm viewed and reloading.
     */
    private void alarmSetup() {
        mFloatingAlarmActions.setVisible(true);
        invalidateAllUIElements();

        // If we're viewing the details, then we can change the state to viewed.
        mAlarmsService.viewAlarm(mSelectedAlarm, getString(R.string.alarm_history_entry_operator_viewed));

        // Get all the information for this alarm
        loadSingularAlarmDetails();

        // A processed alarm closes the screen. Any other property change triggers a fresh reload
        // from the alarm's href.
        mSubscriptions.add(mSelectedAlarm.getPropertyChanges().subscribe(propertyChange ->
        {
            if (mSelectedAlarm.getState() == Alarm.AlarmState.PROCESSED) {
                finish();
            } else {
                loadSingularAlarmDetails();
            }
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds every row when returning to this screen, for example after AddAlarmNoteActivity,
        // so the rows show the alarm's current state.
        mTableAdapter.notifyDataSetChanged();

        // Clear any notifications for this alarm
        mPushNotificationService.clearAlarmNotification();
    }

    @Override
    protected void onDestroy() {
        // The two field subscriptions may still be null, depending on which onCreate path ran and
        // whether a cardholder was tapped.
        super.onDestroy();
        if (mSubscriptionAlarmService != null) {
            mSubscriptionAlarmService.unsubscribe();
        }
        if (mSubscriptionLoadCardholderSearchConfig != null) {
            mSubscriptionLoadCardholderSearchConfig.unsubscribe();
        }
        mInstructionsSubscription.unsubscribe();
        mSubscriptions.unsubscribe();
    }


    /// This happens when the back button is pressed in the nav bar
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Routes the up arrow through the back dispatcher, so it also collapses open
                // actions before it finishes.
                getOnBackPressedDispatcher().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Both the cardholder's href and the session's cardholders feature URL must be present. Either
     * missing makes the cardholder row ignore taps.
     */
    protected boolean canViewDetailsForCardholders(Cardholder cardholder) {
        if (cardholder == null || Util.isNull(cardholder.getHref())) {
            return false;
        }

        if (Util.isNull(mSession.urlForFeature("cardholders", "cardholders"))) {
            return false;
        }

        return true;
    }


    // --- RecyclerViewTableAdapterInterface ---


    public int numberOfSectionsInRecyclerView(RecyclerView recyclerView) {
        return SECTION_COUNT;
    }

    /**
     * A section without data returns 0 rows and so takes no space. The history count uses the
     * filtered list, so VIEWED entries are never counted.
     */
    public int numberOfRowsInSection(RecyclerView recyclerView, int section) {
        switch (section) {
            case SECTION_HEADER:
                return 1;

            case SECTION_CARDHOLDER:
                return mSelectedAlarm.getCardholder() == null ? 0 : 1;

            case SECTION_DETAILS:
                return Util.isNullOrEmpty(mSelectedAlarm.getDetails()) ? 0 : 1;

            case SECTION_INSTRUCTIONS:
                return Util.isNull(mSelectedAlarm.getInstruction()) ? 0 : 1;

            case SECTION_HISTORY:
                return getFilteredHistories().size();

            default:
                return 0;
        }
    }

    @Override
    public void registerViewHolders(RecyclerView recyclerView, RecyclerViewTableAdapter tableAdapter) {
        // The cardholder, details and history sections share one layout and holder type. The
        // header and instructions sections each have their own.
        tableAdapter.registerViewHolderForSection(R.layout.viewholder_alarm_header, AlarmHeaderViewHolder::new, SECTION_HEADER);
        tableAdapter.registerViewHolderForSection(R.layout.viewholder_alarm_webview, AlarmWebViewHolder::new, SECTION_INSTRUCTIONS);
        tableAdapter.registerViewHolderForSections(R.layout.viewholder_alarm_detail, AlarmDetailsViewHolder::new, SECTION_CARDHOLDER, SECTION_DETAILS, SECTION_HISTORY);
    }

    /**
     * Every holder is first set up with the alarm and its priority color, then given
     * section-specific data. The casts depend on the holder types registered in
     * registerViewHolders.
     */
    public void bindViewHolderForRowAtIndexPath(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerViewTableAdapter.IndexPath indexPath) {
        int section = indexPath.getSection();
        int row = indexPath.getRow();
        int color = mAlarmsService.getAlarmPriorityColorForNumericPriority(mSelectedAlarm.getPriority());

        AlarmBaseViewHolder baseViewHolder = (AlarmBaseViewHolder) holder;
        baseViewHolder.setupForAlarm(mSelectedAlarm, color);

        switch (section) {
            case SECTION_HEADER:
                AlarmHeaderViewHolder headerViewHolder = (AlarmHeaderViewHolder) holder;
                headerViewHolder.setupForAlarm(mSelectedAlarm, mAlarmsService);

                // The header holder is also treated as an AlarmAccessoryImageViewHolder, so the
                // registered header type must satisfy both casts.
                AlarmAccessoryImageViewHolder alarmActions = (AlarmAccessoryImageViewHolder) holder;
                alarmActions.setImageGroupVisibility(true);
                break;

            case SECTION_CARDHOLDER:
                AlarmDetailsViewHolder detailViewHolder = (AlarmDetailsViewHolder) holder;
                detailViewHolder.setupForCardholder(mSelectedAlarm.getCardholder());
                break;

            case SECTION_HISTORY:
                // We want to get the more recent history first
                List<AlarmHistoryEntry> alarmHistoryEntries = getFilteredHistories();
                // Reverses the order so the newest entry comes first. With 5 entries, row 0 shows
                // index 4 and row 4 shows index 0.
                int index = alarmHistoryEntries.size() - 1 - row;
                AlarmHistoryEntry historyEntry = alarmHistoryEntries.get(index);
                AlarmDetailsViewHolder detailsViewHolderHistory = (AlarmDetailsViewHolder) holder;
                detailsViewHolderHistory.setupForHistoryEntry(row, historyEntry);
                break;

            case SECTION_INSTRUCTIONS:
                AlarmWebViewHolder webViewHolder = (AlarmWebViewHolder) holder;
                // Each bind of this row starts a new request, and mInstructionsSubscription
                // cancels any earlier one.
                loadAlarmInstructions(mSelectedAlarm.getInstruction(), webViewHolder);
                break;

            default:
                LOG.warn("Unknown section {} - Should not get here!", section);
                break;
        }
    }

    public void didSelectRowAtIndexPath(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerViewTableAdapter.IndexPath indexPath) {
        int section = indexPath.getSection();

        // Only cardholder rows respond to taps. Taps on other sections do nothing.
        switch (section) {
            case SECTION_CARDHOLDER:
                onCardholderClicked(mSelectedAlarm.getCardholder());
                break;
        }
    }


    // --- Events ---


    @Override
    public void willShowActions() {
        // Paired with didHideActions, so AlarmBaseViewHolder is paused while the floating actions
        // are open and resumed once they close.
        AlarmBaseViewHolder.pause();
    }

    @Override
    public void didHideActions() {
        AlarmBaseViewHolder.resume();
    }

    @Override
    public void onActionClicked(int id) {
        // Each action's floating button and its text label map to the same handler.
        switch (id) {
            case R.id.floatingActionButtonAcknowledge:
            case R.id.textViewAcknowledge:
                handleAcknowledgeClicked();
                break;
            case R.id.floatingActionButtonAddNote:
            case R.id.textViewAddNote:
                handleAddNoteClicked();
                break;
            case R.id.floatingActionButtonProcess:
            case R.id.textViewProcess:
                handleProcessClicked();
                break;
            default:
                LOG.warn("Unknown id {} - Should not get here!", id);
                break;
        }
    }

    protected void onCardholderClicked(Cardholder cardholder) {
        if (!canViewDetailsForCardholders(cardholder)) {
            return;
        }

        // Prevents a second search-config load while one is pending. The field goes back to null
        // in either callback below.
        if (mSubscriptionLoadCardholderSearchConfig != null) {
            LOG.debug("Already Searching for config");
            return;
        }

        mSubscriptionLoadCardholderSearchConfig = mSession.getSearchService().loadCardholderSearchConfig()
                .subscribe(searchConfig ->
                {
                    // Cleared first so that a later tap can start a new load.
                    mSubscriptionLoadCardholderSearchConfig = null;
                    // Passes data to CardholderDetailsActivity through the shared data store. The
                    // values are stored before startActivity, so they are in place when that
                    // screen reads them.
                    mDataStore.put("DataStoreService.SELECTED_CARDHOLDER_DATA_STORE_KEY", cardholder);
                    mDataStore.put("DataStoreService.CARDHOLDER_SEARCH_CONFIG_DATA_STORE_KEY", searchConfig);
                    mDataStore.put("DataStoreService.CARDHOLDER_DETAILS_DISPLAY_MODE_KEY", 4);
                    startActivity(new Intent(this, CardholderDetailsActivity.class));
                },
                e ->
                {
                    mSubscriptionLoadCardholderSearchConfig = null;
                    LOG.error(e.getMessage(), e);
                    // Shows the error in the banner and keeps the new banner subscription,
                    // replacing the previous one.
                    mHideBanner.set(mBannerController.pushContent(e));
                });
    }


    // --- Helpers ---


    protected void updateSelectedAlarm(SingleAlarm newAlarm) {
        // Updates the existing object in place, so the property-change subscription made in
        // alarmSetup stays attached to it.
        if (mSelectedAlarm != null) {
            mSelectedAlarm.updateFrom(newAlarm, false);
        } else {
            mSelectedAlarm = newAlarm;
        }

        invalidateAllUIElements();
    }

    /**
     * Call this method when the viewed Alarm has changed.
     */
    protected void invalidateAllUIElements() {
        mTableAdapter.notifyDataSetChanged();
        invalidateFloatingActionButtons();
        setTitle(R.string.alarm_details_title);
    }

    protected void invalidateFloatingActionButtons() {

        // Acknowledge is enabled when either the plain link or the with-comment link exists.
        // Process below follows the same rule.
        boolean isAcknowledgeEnabled = !(Util.isNull(mSelectedAlarm.getAcknowledge()) && Util.isNull(mSelectedAlarm.getAcknowledgeWithComment()));
        mFloatingAlarmActions.setActionEnabled(R.id.floatingActionButtonAcknowledge, isAcknowledgeEnabled);

        boolean isProcessEnabled = !(Util.isNull(mSelectedAlarm.getProcess()) && Util.isNull(mSelectedAlarm.getProcessWithComment()));
        mFloatingAlarmActions.setActionEnabled(R.id.floatingActionButtonProcess, isProcessEnabled);

        boolean isAddNoteEnabled = !Util.isNull(mSelectedAlarm.getComment());
        mFloatingAlarmActions.setActionEnabled(R.id.floatingActionButtonAddNote, isAddNoteEnabled);
    }

    /**
     * Reloads all details for an alarm
     */
    protected void loadSingularAlarmDetails() {
        // Each call adds one more subscription to the composite. It is released only when the
        // activity is destroyed.
        mSubscriptions.add(mAlarmsService.getAlarm(mSelectedAlarm.getHref())
                .subscribe(
                        singleAlarm -> updateSelectedAlarm((SingleAlarm) singleAlarm),
                        e -> LOG.error("Unable to load singular alarm details", e)
                ));
    }

    /**
     * Calls into the WebView to load alarm instructions
     *
     * @param link      The instruction link
     * @param webHolder The view holder whose WebView shows the instructions
     */
    protected void loadAlarmInstructions(Link link, AlarmWebViewHolder webHolder) {
        // Fetches the instruction link with a GET and passes the response data to the WebView
        // holder. A failure shows the error in the banner.
        mInstructionsSubscription.set(mSession.dataRequest(link.getUrl(), "GET", null, null)
                .subscribe(
                        response ->
                        {
                            webHolder.loadData(response.Data);
                        },
                        e ->
                        {
                            LOG.error("Unable to load alarm instructions", e);
                            mHideBanner.set(mBannerController.pushContent(e));
                        }
                ));
    }

    private void startAddAlarmNoteActivity(EnumSet<AddAlarmNoteMode> addAlarmNoteModes) {
        Intent intent = new Intent(this, AddAlarmNoteActivity.class);
        // The mode set is packed into one int by AddAlarmNoteMode.toInt. The lookup key lets the
        // note screen find this alarm in the service.
        intent.putExtra("com.mellarel.security.commandcentremobile.activities.addAlarmNote.addAlarmNoteMode", AddAlarmNoteMode.toInt(addAlarmNoteModes));
        intent.putExtra("com.mellarel.security.commandcentremobile.activities.addAlarmNote.alarmKey", new AlarmLookupKey(mSelectedAlarm));
        startActivity(intent);
    }

    /**
     * Handles the process click action
     */
    private void handleProcessClicked() {
        // A note is mandatory only when the plain process link is missing but the with-comment
        // link exists. When both links exist, the alarm is processed directly with a null comment.
        boolean enableProcessNote = mSelectedAlarm.getProcess() == null && mSelectedAlarm.getProcessWithComment() != null;

        if (enableProcessNote) {
            startAddAlarmNoteActivity(EnumSet.of(AddAlarmNoteMode.Processing, AddAlarmNoteMode.IsMandatory));
        } else {
            mAlarmsService.processAlarm(mSelectedAlarm, null);
        }
    }

    /**
     * Handles the acknowledge click action
     */
    private void handleAcknowledgeClicked() {
        // Uses the same rule as processing: a mandatory note only when acknowledging is possible
        // with a comment and not without one.
        boolean enableAckNote = mSelectedAlarm.getAcknowledge() == null && mSelectedAlarm.getAcknowledgeWithComment() != null;

        if (enableAckNote) {
            startAddAlarmNoteActivity(EnumSet.of(AddAlarmNoteMode.Acknowledging, AddAlarmNoteMode.IsMandatory));
        } else {
            mAlarmsService.acknowledgeAlarm(mSelectedAlarm, null);
        }

        // Re-renders the table and buttons right after the acknowledge request is issued.
        updateSelectedAlarm(mSelectedAlarm);
    }

    /*
     * Handles the add note click action
     */
    private void handleAddNoteClicked() {
        startAddAlarmNoteActivity(EnumSet.of(AddAlarmNoteMode.AddNote));
    }

    private List<AlarmHistoryEntry> getFilteredHistories() {
        // Rebuilds when the alarm's revision or its history length differs from the cached values.
        // With no history, the last cached list is returned unchanged.
        if (mSelectedAlarm.getHistory() != null && (mFilteredHistoriesRevision != mSelectedAlarm.getRevision() || mFilteredHistoryEntries.size() != mSelectedAlarm.getHistory().size())) {
            mFilteredHistoryEntries = new ArrayList<>();
            mFilteredHistoriesRevision = mSelectedAlarm.getRevision();

            // Filter out "viewed" history entries
            for (AlarmHistoryEntry alarmHistoryEntry : mSelectedAlarm.getHistory()) {
                if (alarmHistoryEntry.getAction() != AlarmHistoryEntry.AlarmHistoryAction.VIEWED) {
                    mFilteredHistoryEntries.add(alarmHistoryEntry);
                }
            }
        }

        return mFilteredHistoryEntries;
    }

    /**
     * Registered as enabled in onCreate. While the floating actions are open, back closes them
     * instead of leaving the screen.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (mFloatingAlarmActions.areActionsVisible()) {
                mFloatingAlarmActions.hideActions();
            } else {
                finish();
            }
        }
    };
}
