/*
 * Shows the alarm list from the alarms service in a one-section table and keeps it live. onCreate
 * subscribes to the connection status, offline servers, load status, pending request count and
 * alarm monitor streams. Each emission updates a banner, the loading state or the sorted
 * mDisplayedAlarms list. The adapter reads rows only from mDisplayedAlarms through the table
 * callbacks, so every change to that list here is followed by the matching notify call. Tapping a
 * row opens a group or detail screen, swiping left acknowledges, and the floating button opens the
 * filter editor on a copy of the current filter.
 */
package com.mellarel.security.commandcentremobile.alarms;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.alarms.filter.AlarmFilterSummaryActivity;
import com.mellarel.security.commandcentremobile.alarms.viewHolders.AlarmListViewHolder;
import com.mellarel.security.commandcentremobile.common.BannerAlertCategory;
import com.mellarel.security.commandcentremobile.common.BannerController;
import com.mellarel.security.commandcentremobile.common.BannerIcon;
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity;
import com.mellarel.security.commandcentremobile.common.ConnectionStatus;
import com.mellarel.security.commandcentremobile.common.FloatingActionButtonAnimator;
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.items.FTItem;
import com.mellarel.security.commandcentremobile.services.AlarmsService;
import com.mellarel.security.commandcentremobile.services.DataStoreService;
import com.mellarel.security.commandcentremobile.services.ServiceLocator;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.SerialSubscription;
import rx.subscriptions.Subscriptions;

public class AlarmListActivity extends CenterTitleActivity implements RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface, RecyclerViewTableAdapter.RecyclerViewTableAdapterSwipeInterface {
    private static final Logger LOG = LoggerFactory.getLogger(AlarmListActivity.class);
    /**
     * Both services are looked up when the activity object is constructed, before onCreate runs.
     */
    private final DataStoreService mDataStore = DataStoreService.getInstance();
    private final AlarmsService mAlarmsService = ServiceLocator.getSession().getAlarmsService();

    /**
     * Collects the subscriptions made in onCreate and monitorPendingActions, including the
     * SerialSubscriptions that hold banners and timers, so one unsubscribe in onDestroy ends them
     * together.
     */
    private final CompositeSubscription mSubscriptions = new CompositeSubscription();
    /**
     * Shared sentinel: setting a SerialSubscription to it unsubscribes whatever that slot held,
     * and monitorPendingActions compares against it by identity to tell that no timer is waiting.
     */
    private static final Subscription emptySubscription = Subscriptions.empty();
    /**
     * Kept apart from mSubscriptions and released on its own in onDestroy; it stays null until
     * onCreate subscribes.
     */
    private Subscription mAlarmsServiceMonitoring;

    private RecyclerView mRecyclerView;
    private RelativeLayout mRelativeLayoutFilterPane;
    private FloatingActionButton mFabFilter;
    private TextView mTextViewAlarmsCount;
    private View mViewLoadingBlocker;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private BannerController mBannerController;
    private RecyclerViewTableAdapter mTableAdapter;

    // Keeps the alarms sorted: each added alarm is inserted at its binary search position
    private List<Alarm> mDisplayedAlarms = new ArrayList<Alarm>() {
        @Override
        public boolean add(final Alarm alarm) {
            // binarySearch needs the list already sorted by Alarm's natural order. A negative
            // result r encodes the insertion point as ~r, e.g. inserting between elements 0 and 1
            // gives r = -2 and ~r = 1. When an equal element is found, its own index is returned
            // and the new alarm goes just before it.
            final int index = Collections.binarySearch(this, alarm);
            super.add((index < 0) ? ~index : index, alarm);
            return true;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_list);

        Util.setDisplayHomeAsUpEnabled(true, this);

        mRelativeLayoutFilterPane = findViewById(R.id.relativeLayoutFilterPane);
        mFabFilter = findViewById(R.id.floatingActionButtonFilter);
        // The filter button stays hidden until showFilterPane animates it in, which first happens
        // when the window gains focus.
        mFabFilter.setVisibility(View.GONE);
        mTextViewAlarmsCount = findViewById(R.id.textViewAlarmsCount);
        // The count text stays empty until the first monitor update calls updateFilterPane.
        mTextViewAlarmsCount.setText("");

        mRecyclerView = findViewById(R.id.alarmListRecyclerView);
        // The activity is both the data source and the swipe handler for the adapter, so the table
        // callbacks below drive every row.
        mTableAdapter = new RecyclerViewTableAdapter(mRecyclerView, this, this);
        mRecyclerView.setAdapter(mTableAdapter);

        // View for blocking input.
        // Wire blocking view to swipe refresh to guarantee they show and hide at the same time
        mViewLoadingBlocker = findViewById(R.id.viewLoadingBlocker);
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
        // Pull-to-refresh gestures are off; the spinner is only switched on and off by
        // setCurrentLoadStatus to show loading.
        mSwipeRefreshLayout.setEnabled(false);

        mBannerController = new BannerController((RelativeLayout) findViewById(R.id.bannerView));

        // A SerialSubscription holds at most one banner subscription: setting a new one
        // unsubscribes the previous one, so pushes do not pile up in this slot.
        final SerialSubscription connectionStatusBanner = new SerialSubscription();
        mSubscriptions.add(connectionStatusBanner);
        // ERROR pushes the offline banner and ONLINE clears it; any other status leaves the
        // current banner as it is.
        mSubscriptions.add(mAlarmsService.getConnectionStatus().subscribe(status -> {
            if (status == ConnectionStatus.ERROR) {
                connectionStatusBanner.set(mBannerController.pushContent(getString(R.string.offline)));
            }
            else if (status == ConnectionStatus.ONLINE) {
                connectionStatusBanner.set(emptySubscription);
            }
        }));

        final SerialSubscription remoteServerStatusBanner = new SerialSubscription();
        mSubscriptions.add(remoteServerStatusBanner);
        mSubscriptions.add(mAlarmsService.getOfflineServers().subscribe(serversSoFar -> {
            final int serverCount = serversSoFar.size();
            // Zero servers clears the banner, one names that server, and more shows a plural
            // count, e.g. three offline servers give the plural message with 3.
            if (serverCount == 0) {
                remoteServerStatusBanner.set(emptySubscription);
            }
            else if (serverCount == 1) {
                final FTItem server = serversSoFar.iterator().next();
                final String message = getString(R.string.alarm_list_remote_server_offline, server.getName());
                remoteServerStatusBanner.set(mBannerController.pushContent(message));
            }
            else {
                final String message = getResources().getQuantityString(R.plurals.alarm_list_remote_servers_offline, serverCount,
                        serverCount);
                remoteServerStatusBanner.set(mBannerController.pushContent(message));
            }
        }));

        // setCurrentLoadStatus drives the spinner, the input blocker and whether the filter button
        // is enabled.
        mSubscriptions.add(mAlarmsService.getCurrentLoadStatus().subscribe(this::setCurrentLoadStatus));
        // After onError the stream delivers nothing more, so the list stops updating and the
        // banner tells the operator why.
        mAlarmsServiceMonitoring = mAlarmsService.monitor().subscribe(this::onReceivedAlarmMonitorResponse, error -> mBannerController.pushContent(error));

        // initially hide view without animation
        mRelativeLayoutFilterPane.setVisibility(View.INVISIBLE);

        monitorPendingActions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends every subscription in mSubscriptions, including waiting timers and banner slots.
        mSubscriptions.unsubscribe();
        // The monitor subscription is only assigned in onCreate, hence the null check.
        if (mAlarmsServiceMonitoring != null) {
            mAlarmsServiceMonitoring.unsubscribe();
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        // Show the filter pane once the window has focus
        if (hasFocus) {
            // Runs on every focus gain, so the pane and button are shown again each time focus
            // returns.
            showFilterPane(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A list refresh after returning from other activities is requied when the status can change
        // (e.g. unack) or the list changes
        mTableAdapter.notifyDataSetChanged();

        // Update filter icon
        final Drawable filterIconDrawable = Util.getDrawable(this,
                (mAlarmsService.getAlarmFilter() != null && mAlarmsService.getAlarmFilter().isFilterSet())
                        ? R.drawable.ic_filter_active
                        : R.drawable.ic_filter);
        // The active icon appears only when a filter exists and reports isFilterSet. The check
        // runs on each resume, so changes made on the filter screens show up on return.
        mFabFilter.setImageDrawable(filterIconDrawable);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The Up button acts like Back, and super is still called with the same item
            // afterwards.
            getOnBackPressedDispatcher().onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean shown = false;

    /**
     * Flips the filter pane between shown and hidden on each call, tracked by the shown flag; the
     * view argument is not used.
     */
    public void onTest(final View view) {
        shown = !shown;
        if (shown) {
            showFilterPane(true);
        }
        else {
            hideFilterPane(true);
        }
    }

    public void onFilterActionButtonClicked(final View view) {
        // Without a filter there is nothing to edit, so the error is logged and no screen opens.
        if (mAlarmsService.getAlarmFilter() == null) {
            LOG.error("Unable to get alarm filter");
            return;
        }

        // Save the existing alarm filter as a copy to modify
        final MasterAlarmFilter filter = mAlarmsService.getAlarmFilter().copy();
        // The filter summary screen reads this key, and it finds the object returned by copy()
        // there rather than the service's own filter.
        mDataStore.put("DataStoreService.MASTER_ALARM_FILTER_DATA_STORE_KEY", filter);
        final Intent intent = new Intent(this, AlarmFilterSummaryActivity.class);
        startActivity(intent);
    }

    /**
     * Updates the alarm count summary at the bottom of the list
     */
    protected void updateFilterPane() {
        int alarmCount = 0;
        int unacknowledgedAlarmCount = 0;

        for (final Alarm existingAlarm : mDisplayedAlarms) {
            // Summing getAlarmCount lets a group row add all its alarms, so the totals count
            // alarms rather than rows.
            alarmCount += existingAlarm.getAlarmCount();
            unacknowledgedAlarmCount += existingAlarm.getUnacknowledgedAlarmCount();
        }

        // The plural form is picked by the total, and the format string joins that phrase with the
        // unacknowledged count, e.g. 12 alarms with 3 unacknowledged.
        final String alarmCountString = getResources().getQuantityString(R.plurals.alarm_list_alarms_count, alarmCount, alarmCount);
        mTextViewAlarmsCount.setText(
                String.format(Locale.getDefault(), getString(R.string.alarm_list_total_and_unacknowledged_alarm_counts), alarmCountString,
                        unacknowledgedAlarmCount));

    }

    protected void showFilterPane(final boolean animated) {
        // Passing false makes both animations instant.
        final long duration = animated ? 300 : 0;

        // show filter pane
        mRelativeLayoutFilterPane.setVisibility(View.VISIBLE);
        // The pane slides back to its resting offset. The button's show animation waits one
        // duration, so it appears after the pane has arrived.
        mRelativeLayoutFilterPane.animate().translationY(0).setDuration(duration).setStartDelay(0);

        // show filter FAB
        FloatingActionButtonAnimator.show(mFabFilter).setStartDelay(duration).setDuration(duration);
    }

    protected void hideFilterPane(final boolean animated) {
        final long duration = animated ? 300 : 0;

        // hide filter FAB
        FloatingActionButtonAnimator.hide(mFabFilter).setDuration(duration).setStartDelay(0);

        // hide filter pane
        mRelativeLayoutFilterPane.animate().translationY(mRelativeLayoutFilterPane.getHeight()).setStartDelay(duration);
    }

    protected void setCurrentLoadStatus(final AlarmsService.LoadStatus loadStatus) {
        // Initial load complete
        if (loadStatus == AlarmsService.LoadStatus.LOADED_INITIAL_ALARMS) {
            // Once the first full list has arrived, input is unblocked, the spinner stops and the
            // list scrolls to the top, so the first sorted alarm is visible.
            mFabFilter.setEnabled(true);
            mSwipeRefreshLayout.setRefreshing(false);
            mRecyclerView.scrollToPosition(0);
            mViewLoadingBlocker.setVisibility(View.GONE);
        }
        else if (!mSwipeRefreshLayout.isRefreshing()) {
            // Make sure the FAB cannot be tapped
            mFabFilter.setEnabled(false);
            // Runs only when the spinner is not already showing, so repeated loading statuses do
            // not queue more posts. Posting defers the change to the view's message queue, and the
            // initial list may have arrived by the time it runs. For that reason the load status
            // is read again, and the spinner and blocker follow that fresh value.
            mSwipeRefreshLayout.post(() -> {
                // Cater for the unlikely case where the initial alarm list has been received
                final boolean isLoading = mAlarmsService.getLoadStatus() != AlarmsService.LoadStatus.LOADED_INITIAL_ALARMS;
                mSwipeRefreshLayout.setRefreshing(isLoading);
                mViewLoadingBlocker.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            });
        }

    }

    private void monitorPendingActions() {
        // Holds the scheduled banner timer; null or emptySubscription means no timer is waiting.
        final SerialSubscription mPendingActionAnimationTimer = new SerialSubscription();
        mSubscriptions.add(mPendingActionAnimationTimer);
        // Holds the current pending-actions banner, so a newer push or a zero count replaces it.
        final SerialSubscription mPendingActionBanner = new SerialSubscription();
        mSubscriptions.add(mPendingActionBanner);

        // An array lets the lambdas change the flag. It is true once the banner has been pushed
        // since the queue last emptied.
        final boolean[] isPendingBannerShown = {false};
        mSubscriptions.add(mAlarmsService.getRequestQueue().getQueueCountObservable().subscribe(pendingRequestCount -> {
            if (pendingRequestCount != 0) {
                // Only one timer waits at a time: count changes during the wait are ignored, and
                // the banner text uses the queue count read when the timer fires.
                if (mPendingActionAnimationTimer.get() == null || mPendingActionAnimationTimer.get() == emptySubscription) {
                    // If banner was already shown note that it was already shown. This allows us to reduce the delay and the flicker that occurs
                    // when pushing a duplicate of the same notice almost immediately after it was hidden.
                    final int delaySeconds = isPendingBannerShown[0] ? 1 : 5;
                    final Scheduler.Worker worker = AndroidMainThreadScheduler.instance().createWorker();
                    mPendingActionAnimationTimer.set(worker.schedule(() -> {
                        // Clears the timer slot first so that the next non-zero count can schedule
                        // a fresh timer. With the banner already shown, that timer uses the 1
                        // second delay, e.g. a count going from 2 to 3 updates the banner about a
                        // second later.
                        mPendingActionAnimationTimer.set(emptySubscription);
                        final int currentPendingRequestCount = mAlarmsService.getRequestQueue().getQueueCount();
                        final String message = getResources().getQuantityString(R.plurals.alarm_list_actions_pending_count,
                                currentPendingRequestCount, currentPendingRequestCount);
                        mPendingActionBanner.set(
                                mBannerController.pushContent(message, BannerAlertCategory.IMPORTANT, BannerIcon.ALERT));
                        isPendingBannerShown[0] = true;
                    }, delaySeconds, TimeUnit.SECONDS));
                }
            }
            else {
                // An empty queue cancels any waiting timer, removes the banner and resets the
                // flag, so the next pending request waits the full 5 seconds again.
                mPendingActionAnimationTimer.set(emptySubscription);
                mPendingActionBanner.set(emptySubscription);
                isPendingBannerShown[0] = false;
            }
        }));
    }

    /**
     * Subscriber for net alarm list changes
     */
    protected void onReceivedAlarmMonitorResponse(final AlarmsService.Changes alarmListMonitorResponse) {

        // Insert added items at their sorted position in the list
        final List<Alarm> added = alarmListMonitorResponse.getAdded();
        // Each alarm is inserted at its sorted place, and the adapter is told of that one position
        // right away. This keeps adapter positions in step with the list before the next insert.
        if (!Util.isNullOrEmpty(added)) {
            for (final Alarm alarm : added) {
                mDisplayedAlarms.add(alarm);
                // Inform the list view
                final int index = mDisplayedAlarms.indexOf(alarm);
                mTableAdapter.notifyItemInserted(index);
            }
        }

        // Remove displayed alarms whose ids were reported as removed.
        // Removals are performed backwards to avoid index orphaning
        final List<Alarm> removedServerList = alarmListMonitorResponse.getRemoved();

        if (!Util.isNullOrEmpty(removedServerList)) {

            // Removal is matched by id, so a removed entry need not equal the displayed object.
            final Set<String> alarmsRemovedByFilter = new HashSet<>();

            // Fill hashset to allow easy comparison of alarms from our "Displayed" list
            for (final Alarm removedAlarm : removedServerList) {
                alarmsRemovedByFilter.add(removedAlarm.getId());
            }

            // Collect the indices of the displayed alarms to remove
            final List<Integer> indicesToRemove = new ArrayList<>();
            // This forward scan collects the indices in ascending order.
            for (int i = 0; i < mDisplayedAlarms.size(); i++) {
                if (alarmsRemovedByFilter.contains(mDisplayedAlarms.get(i).getId())) {
                    indicesToRemove.add(i);
                }
            }

            // Removing from the highest index down keeps the lower indices valid. With indices 1
            // and 3, removing 3 first leaves 1 in place, whereas removing 1 first would shift the
            // target at 3 down to 2.
            for (int i = indicesToRemove.size() - 1; i >= 0; i--) {
                final int offset = indicesToRemove.get(i);
                // Inform the list view
                mDisplayedAlarms.remove(offset);
                mTableAdapter.notifyItemRemoved(offset);
            }
        }

        final List<Alarm> modified = alarmListMonitorResponse.getModified();
        if (!Util.isNullOrEmpty(modified)) {
            for (final Alarm modifiedAlarm : modified) {
                // Re-insert the alarm so it moves to its sorted position
                final int oldIndex = mDisplayedAlarms.indexOf(modifiedAlarm);
                mDisplayedAlarms.remove(modifiedAlarm);
                mDisplayedAlarms.add(modifiedAlarm);
                final int newIndex = mDisplayedAlarms.indexOf(modifiedAlarm);

                // Inform the list view if the modified alarm has moved location
                if (oldIndex != newIndex) {
                    // A move notice lets the adapter animate the row to its new sorted position,
                    // and the change notice that follows rebinds it with the new data.
                    mTableAdapter.notifyItemMoved(oldIndex, newIndex);
                }

                // Inform the list view
                mTableAdapter.notifyItemChanged(newIndex);
            }
        }

        // Write to the fixed UI section to show stats to the operator
        updateFilterPane();
    }

    @Override
    public void registerViewHolders(final RecyclerView recyclerView, final RecyclerViewTableAdapter recyclerViewTableAdapter) {
        // One section uses the alarm row layout, and each holder is built by the
        // AlarmListViewHolder constructor.
        recyclerViewTableAdapter
                .registerViewHolderForSection(R.layout.viewholder_alarm_list, AlarmListViewHolder::new, 0);
    }

    @Override
    public void bindViewHolderForRowAtIndexPath(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
                                                final RecyclerViewTableAdapter.IndexPath indexPath) {
        // Rows map one to one onto mDisplayedAlarms, so the row index is the list index.
        final Alarm alarm = mDisplayedAlarms.get(indexPath.getRow());
        final AlarmListViewHolder viewHolderLocal = (AlarmListViewHolder) viewHolder;
        // The row colour comes from the service's mapping of the alarm's numeric priority.
        viewHolderLocal.setupForAlarmFullDetail(alarm,
                mAlarmsService.getAlarmPriorityColorForNumericPriority(alarm.getPriority()));
        // Make sure swiping returns the swiping view to its original location
        if (viewHolderLocal.canSwipeToAck()) {
            // A recycled holder may still carry a swipe offset, so the swipeable view is returned
            // to its resting place on every bind. The delayed rebind after a swipe relies on this.
            viewHolderLocal.getSwipeableView().setTranslationX(0);
        }
    }

    @Override
    public int numberOfRowsInSection(final RecyclerView recyclerView, final int i) {
        // The section index is ignored because there is only one section.
        return (Util.isNullOrEmpty(mDisplayedAlarms)) ? 0 : mDisplayedAlarms.size();
    }

    @Override
    public int numberOfSectionsInRecyclerView(final RecyclerView recyclerView) {
        return 1;
    }

    @Override
    public void didSelectRowAtIndexPath(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
                                        final RecyclerViewTableAdapter.IndexPath indexPath) {
        final Alarm alarm = mDisplayedAlarms.get(indexPath.getRow());
        // Only a group holding more than one alarm opens the group screen, e.g. a group of 4 opens
        // AlarmGroupActivity.
        final boolean isGroupView = alarm.isGroup() && alarm.getAlarmCount() > 1;

        final Intent intent;
        final String intentExtraName;
        final AlarmLookupKey lookupKey;

        if (isGroupView) {
            intent = new Intent(this, AlarmGroupActivity.class);
            intentExtraName = "com.mellarel.security.commandcentremobile.AlarmGroupActivity.INTENT_ALARM_LOOKUP_KEY";
            lookupKey = new AlarmLookupKey(alarm);
        }
        else {
            // A group of exactly one alarm opens AlarmDetailsActivity keyed on its only member,
            // and a single alarm is keyed on itself.
            intent = new Intent(this, AlarmDetailsActivity.class);
            intentExtraName = "com.mellarel.security.commandcentremobile.AlarmDetailsActivity.INTENT_ALARM_LOOKUP_KEY";
            // A group holding a single alarm opens the details of that alarm
            lookupKey = new AlarmLookupKey(alarm.isGroup() && alarm.getAlarmCount() == 1 ? ((AlarmGroup) alarm).getAlarms().get(0) : alarm);
        }
        // The Parcelable key carries the priority, time and id to the next screen.
        intent.putExtra(intentExtraName, lookupKey);
        startActivity(intent);
    }

    @Override
    public View swipeViewForViewHolderAtIndexPath(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
                                                  final RecyclerViewTableAdapter.IndexPath indexPath) {
        // Returning null tells the adapter that the row cannot be swiped.
        final Alarm alarm = mDisplayedAlarms.get(indexPath.getRow());
        // Disallow swipe if already acknowledged or cannot be acknowledged
        if (alarm.getState() != Alarm.AlarmState.ACKNOWLEDGED && (!Util.isNull(alarm.getAcknowledge())
                || !Util.isNull(alarm.getAcknowledgeWithComment()))) {
            // A row can be swiped only when it is not ACKNOWLEDGED and offers at least one
            // acknowledge action, plain or with comment.
            return ((AlarmListViewHolder) viewHolder).getSwipeableView();
        }
        return null;
    }

    @Override
    public void onViewHolderSwipedOut(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
                                      final RecyclerViewTableAdapter.IndexPath indexPath) {
        final Alarm alarm = mDisplayedAlarms.get(indexPath.getRow());
        // Handle acknowledge
        if (alarm.getAcknowledge() != null) {
            // Plain acknowledge wins over acknowledge with comment when both exist. For a group,
            // only members that have their own acknowledge action are sent.
            if (alarm.isGroup()) {
                final List<SingleAlarm> alarms = Stream.of(((AlarmGroup) alarm).getAlarms())
                        .filter(a -> a.getAcknowledge() != null).collect(Collectors.toList());
                mAlarmsService.acknowledgeAlarms(alarms, null);
            }
            else {
                mAlarmsService.acknowledgeAlarm((SingleAlarm) alarm, null);
            }
        }
        // Handle acknowledge with comment
        else if (alarm.getAcknowledgeWithComment() != null) {
            // Acknowledge with comment opens the note screen in acknowledging mode with the note
            // required, keyed on this alarm.
            final Intent intent = new Intent(this, AddAlarmNoteActivity.class);
            intent.putExtra("com.mellarel.security.commandcentremobile.activities.addAlarmNote.addAlarmNoteMode",
                    AddAlarmNoteMode.toInt(EnumSet.of(AddAlarmNoteMode.Acknowledging, AddAlarmNoteMode.IsMandatory)));
            intent.putExtra("com.mellarel.security.commandcentremobile.activities.addAlarmNote.alarmKey", new AlarmLookupKey(alarm));
            startActivity(intent);
        }
        // After 50 ms on the AndroidMainThreadScheduler worker, the row at its current layout
        // position is rebound. Binding resets the swiped view and shows any new state.
        Observable.just(0).delay(50, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler
                .instance()).subscribe(count -> mTableAdapter.notifyItemChanged(viewHolder.getLayoutPosition()));
    }

    @Override
    public int allowedSwipeDirections(final RecyclerView recyclerView) {
        // Only ever allow swiping to the left on this list
        return ItemTouchHelper.LEFT;
    }
}
