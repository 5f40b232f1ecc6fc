/*
 * Shows one grouped alarm as a three-section table: a header row, an optional instructions web
 * page, and one row per member alarm. onCreate resolves the group from a lookup key in the intent,
 * then alarmSetup subscribes to the group's change stream. Each emission retitles the screen,
 * refreshes the table and floating action buttons, or closes the screen once the group has no
 * alarms left. The activity serves as the table adapter's data source and swipe handler and as
 * listener for the floating actions. Acknowledge, process and note actions either call the alarms
 * service directly or open the note screen when a comment is required.
 */
package com.mellarel.security.commandcentremobile.alarms;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.alarms.viewHolders.AlarmAccessoryImageViewHolder;
import com.mellarel.security.commandcentremobile.alarms.viewHolders.AlarmBaseViewHolder;
import com.mellarel.security.commandcentremobile.alarms.viewHolders.AlarmHeaderViewHolder;
import com.mellarel.security.commandcentremobile.alarms.viewHolders.AlarmListViewHolder;
import com.mellarel.security.commandcentremobile.alarms.viewHolders.AlarmWebViewHolder;
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.common.RecyclerViewTableAdapter;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.services.AlarmsService;
import com.mellarel.security.commandcentremobile.services.ServiceLocator;
import com.mellarel.security.commandcentremobile.services.Session;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.subscriptions.CompositeSubscription;

public class AlarmGroupActivity extends CenterTitleActivity implements RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface, FloatingAlarmActions.FloatingAlarmActionsListener, RecyclerViewTableAdapter.RecyclerViewTableAdapterSwipeInterface {

    /**
     * Intent extra under which the caller passes a parcelable AlarmLookupKey for the group to
     * show.
     */
    public static final String INTENT_ALARM_LOOKUP_KEY = "com.mellarel.security.commandcentremobile.AlarmGroupActivity.INTENT_ALARM_LOOKUP_KEY";

    private final Session mSessionService = ServiceLocator.getSession();
    private final AlarmsService mAlarmsService = mSessionService.getAlarmsService();
    private FloatingAlarmActions mFloatingAlarmActions;
    /**
     * Collects the monitor, instruction-fetch and instruction-page subscriptions so that onDestroy
     * can cancel them with a single call.
     */
    private final CompositeSubscription mSubscriptions = new CompositeSubscription();

    private RecyclerViewTableAdapter mTableAdapter;
    /**
     * Starts as AlarmGroup.empty() and is replaced only when the intent's key resolves; every
     * section count and binding reads from it.
     */
    private AlarmGroup mSelectedAlarmGroup;

    private final static Logger LOG = LoggerFactory.getLogger(AlarmGroupActivity.class);

    /**
     * Section indices shared by registerViewHolders, numberOfRowsInSection and the bind, select
     * and swipe callbacks, which must all agree on them; SECTION_COUNT is the number of sections
     * reported to the adapter.
     */
    final static private int SECTION_HEADER = 0;
    final static private int SECTION_INSTRUCTIONS = 1;
    final static private int SECTION_GROUPED_ALARMS = 2;
    final static private int SECTION_COUNT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_group);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.alarmGroupRecyclerView);
        // The activity is passed as both the data-source interface and the swipe interface.
        mTableAdapter = new RecyclerViewTableAdapter(recyclerView, this, this);

        mFloatingAlarmActions = new FloatingAlarmActions(findViewById(R.id.floatingAlarmActions), this);
        mFloatingAlarmActions.setIsSingularAlarm(false);

        // Back goes through onBackPressedCallback, so an open actions menu is closed before the
        // screen itself is.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        Util.setDisplayHomeAsUpEnabled(true, this);

        final Intent intent = getIntent();
        // Placeholder so that the adapter callbacks have a group to read even when the intent
        // carries no key.
        mSelectedAlarmGroup = AlarmGroup.empty();

        final AlarmLookupKey alarmLookupKey = Util.getParcelableExtra(intent, INTENT_ALARM_LOOKUP_KEY, AlarmLookupKey.class);

        // Without a key no monitor is subscribed and the table renders the placeholder group.
        if (alarmLookupKey != null) {
            final Alarm alarm =  mAlarmsService.lookupAlarm(alarmLookupKey);
            // An unresolved key closes the screen, and the return keeps alarmSetup from running.
            if(alarm == null) {
                LOG.error("Unable to find alarm");
                finish();
                return;
            }

            Util.Assert(alarm.isGroup(), "Alarm has to be a grouped alarm");

            // The cast depends on the isGroup check above.
            mSelectedAlarmGroup = (AlarmGroup) alarm;
            alarmSetup();
        }

    }

    private void alarmSetup() {
        // On each emission the member count is read first; zero means the group has emptied, so
        // the screen finishes without touching the title or table.
        mSubscriptions.add(mSelectedAlarmGroup.monitor().subscribe(changes -> {
            int numAlarms = mSelectedAlarmGroup.getAlarmCount();
            if (numAlarms == 0) {
                finish();
                return;
            }

            // numAlarms both picks the plural form and fills the format argument, e.g. 3 alarms
            // selects the form for 3 and substitutes "3".
            setTitle(getResources().getQuantityString(R.plurals.alarm_group_title_alarms_count, numAlarms, numAlarms));

            reloadWithMonitorResponse(changes);
        }));

        // When the group has no instructions link, the first member alarm is fetched in full; the
        // size check keeps get(0) off an empty list.
        if(mSelectedAlarmGroup.getAlarms().size() > 0 && mSelectedAlarmGroup.getInstructions() == null) {
            SingleAlarm singleAlarm = (SingleAlarm) mSelectedAlarmGroup.getAlarms().get(0);
            mSubscriptions.add(mAlarmsService.getAlarm(singleAlarm.getHref()).subscribe(alarm -> {
                // Merges the fetched alarm into the existing member object, then invalidates the
                // instructions section so its row count and binding are re-read.
                singleAlarm.updateFrom((SingleAlarm) alarm, false);
                mTableAdapter.invalidateSection(SECTION_INSTRUCTIONS);
            }, e -> LOG.error("Unable to retrieve alarm instructions")));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Rebinds every row each time the activity becomes visible, so rows reflect state changed
        // while it was stopped.
        mTableAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the monitor and pending requests so their callbacks no longer reach this
        // activity after destruction.
        mSubscriptions.unsubscribe();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is routed through the same dispatcher as back, so it also closes the actions menu
            // first.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void registerViewHolders(RecyclerView recyclerView, RecyclerViewTableAdapter adapter) {
        // bindViewHolderForRowAtIndexPath casts the holder by section, so each layout and
        // constructor pairing here must match those casts.
        adapter.registerViewHolderForSection(R.layout.viewholder_alarm_header, AlarmHeaderViewHolder::new, SECTION_HEADER);
        adapter.registerViewHolderForSection(R.layout.viewholder_alarm_webview, AlarmWebViewHolder::new, SECTION_INSTRUCTIONS);
        adapter.registerViewHolderForSection(R.layout.viewholder_alarm_list, AlarmListViewHolder::new, SECTION_GROUPED_ALARMS);
    }

    @Override
    public void bindViewHolderForRowAtIndexPath(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerViewTableAdapter.IndexPath indexPath) {
        final int section = indexPath.getSection();
        final int row = indexPath.getRow();

        // Every row, whatever its section, first gets the group-level setup with the group's
        // priority colour; the switch then adds section-specific setup.
        int numericPriority = mSelectedAlarmGroup.getPriority();
        int priorityColor = mAlarmsService.getAlarmPriorityColorForNumericPriority(numericPriority);

        final AlarmBaseViewHolder baseViewHolder = ((AlarmBaseViewHolder)viewHolder);
        baseViewHolder.setupForAlarm(mSelectedAlarmGroup, priorityColor);

        switch (section) {
            // The header holder is cast both to AlarmHeaderViewHolder and to
            // AlarmAccessoryImageViewHolder, so the class registered for this section must be
            // both; its accessory image group is hidden.
            case SECTION_HEADER: {
                ((AlarmHeaderViewHolder) viewHolder).setupForAlarm(mSelectedAlarmGroup, mAlarmsService);

                ((AlarmAccessoryImageViewHolder) viewHolder).setImageGroupVisibility(false);
                break;
            }
            case SECTION_INSTRUCTIONS:
                // getInstructions is non-null here because the section has zero rows when it is
                // null; each bind starts a new request.
                loadAlarmInstructions(mSelectedAlarmGroup.getInstructions(), (AlarmWebViewHolder) viewHolder);
                break;
            case SECTION_GROUPED_ALARMS: {
                // The row indexes straight into getAlarms, which relies on getAlarmCount matching
                // the list size; each member is coloured by its own priority, not the group's.
                final Alarm alarm = mSelectedAlarmGroup.getAlarms().get(row);
                final int alarmPriorityColor = mAlarmsService.getAlarmPriorityColorForNumericPriority(alarm.getPriority());
                ((AlarmListViewHolder) viewHolder).setupForAlarmPartialDetail(alarm, alarmPriorityColor);
                break;
            }
            default:
                LOG.warn("Unknown section {} - Should not get here!", section);
                break;
        }
    }

    @Override
    public void didSelectRowAtIndexPath(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerViewTableAdapter.IndexPath indexPath) {
        if (indexPath.getSection() == SECTION_GROUPED_ALARMS) {
            // Only member rows open details; taps on the header or instructions rows are ignored.
            onAlarmClicked(mSelectedAlarmGroup.getAlarms().get(indexPath.getRow()));
        }
    }

    @Override
    public int numberOfSectionsInRecyclerView(RecyclerView recyclerView) {
        return SECTION_COUNT;
    }

    @Override
    public int numberOfRowsInSection(RecyclerView recyclerView, int section) {
        switch (section) {
            case SECTION_HEADER:
                return 1;
            case SECTION_INSTRUCTIONS:
                // Zero rows hides the instructions section entirely.
                return mSelectedAlarmGroup.getInstructions() != null ? 1 : 0;
            case SECTION_GROUPED_ALARMS:
                return mSelectedAlarmGroup.getAlarmCount();
            default:
                return 0;
        }
    }

    protected void reloadWithMonitorResponse(AlarmsService.Changes changes) {
        // The header is always invalidated because title, count and priority may change; a full
        // reload happens only when membership or member content changed.
        mTableAdapter.invalidateSection(SECTION_HEADER);

        // we'll rebuild everything if these are not empty
        if(!changes.getRemoved().isEmpty() || !changes.getAdded().isEmpty() || !changes.getModified().isEmpty()) {
            // A full reload is used because added or removed members shift the row positions.
            mTableAdapter.notifyDataSetChanged();
        }

        // Button state is recomputed on every emission because the group's action links can
        // change.
        invalidateFloatingActionButtons();
    }

    @Override
    public int allowedSwipeDirections(RecyclerView recyclerView) {
        return ItemTouchHelper.LEFT | ItemTouchHelper.START;
    }

    @Override
    public View swipeViewForViewHolderAtIndexPath(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerViewTableAdapter.IndexPath indexPath) {
        // Returning null makes a row unswipeable; only unacknowledged member alarms carrying
        // either acknowledge link can be swiped, never the header or instructions.
        if(indexPath.getSection() == SECTION_GROUPED_ALARMS) {
            final Alarm alarm = mSelectedAlarmGroup.getAlarms().get(indexPath.getRow());
            if(alarm.getState() != Alarm.AlarmState.ACKNOWLEDGED) {
                if ((!Util.isNull(alarm.getAcknowledge())) || !Util.isNull(alarm.getAcknowledgeWithComment())) {
                    return ((AlarmListViewHolder)viewHolder).getSwipeableView();
                }
            }
        }

        return null;
    }

    @Override
    public void onViewHolderSwipedOut(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerViewTableAdapter.IndexPath indexPath) {
        if(indexPath.getSection() == SECTION_GROUPED_ALARMS) {
            // A plain acknowledge link wins when both exist; otherwise the mandatory-comment note
            // screen opens for this one alarm.
            final SingleAlarm alarm = (SingleAlarm)mSelectedAlarmGroup.getAlarms().get(indexPath.getRow());
            if(alarm.getAcknowledge() != null) {
                mAlarmsService.acknowledgeAlarm(alarm, null);
            }
            else if(alarm.getAcknowledgeWithComment() != null) {
                final Intent intent = new Intent(this, AddAlarmNoteActivity.class);
                intent.putExtra("com.mellarel.security.commandcentremobile.activities.addAlarmNote.addAlarmNoteMode", AddAlarmNoteMode.toInt(EnumSet.of(AddAlarmNoteMode.Acknowledging, AddAlarmNoteMode.IsMandatory)));
                intent.putExtra("com.mellarel.security.commandcentremobile.activities.addAlarmNote.alarmKey", new AlarmLookupKey(alarm));
                startActivity(intent);
            }

            // Refresh the swiped row after a short delay.
            Observable.just(0).delay(50, TimeUnit.MILLISECONDS).observeOn(AndroidMainThreadScheduler.instance()).subscribe(i -> {
                // The delayed value is observed on the main thread, so the adapter is touched only
                // there; it rebinds the row at the holder's layout position 50 ms after the swipe.
                mTableAdapter.notifyItemChanged(viewHolder.getLayoutPosition());
            });
        }
    }

    @Override
    public void willShowActions() {
        // Class-level pause while the actions menu is open, undone by resume in didHideActions;
        // the two calls must stay paired.
        AlarmBaseViewHolder.pause();
    }

    @Override
    public void didHideActions() {
        AlarmBaseViewHolder.resume();
    }

    @Override
    public void onActionClicked(int actionId) {
        switch (actionId) {
            // Each action has both a button id and a text label id, and both route to the same
            // handler.
            case R.id.floatingActionButtonAcknowledge:
            case R.id.textViewAcknowledge:
                handleAcknowledgeClicked();
                break;
            case R.id.floatingActionButtonProcess:
            case R.id.textViewProcess:
                handleProcessClicked();
                break;
            case R.id.floatingActionButtonAddNote:
            case R.id.textViewAddNote:
                handleAddNoteClicked();
                break;
            default:
                LOG.warn("Unknown id {} - Should not get here!", actionId);
                break;
        }
    }

    protected void onAlarmClicked(Alarm alarm) {
        Intent intent = new Intent(this, AlarmDetailsActivity.class);
        // Uses the details activity's own key string, not INTENT_ALARM_LOOKUP_KEY, so it must
        // match what AlarmDetailsActivity reads.
        intent.putExtra("com.mellarel.security.commandcentremobile.AlarmDetailsActivity.INTENT_ALARM_LOOKUP_KEY", new AlarmLookupKey(alarm));
        startActivity(intent);
    }

    protected void invalidateFloatingActionButtons() {
        final AlarmGroup group = mSelectedAlarmGroup;

        // Enabled if either link exists, e.g. a group with only an acknowledge-with-comment link
        // still enables Acknowledge.
        boolean isActionEnabled = !Util.isNull(group.getAcknowledge()) || !Util.isNull(group.getAcknowledgeWithComment());
        mFloatingAlarmActions.setActionEnabled(R.id.floatingActionButtonAcknowledge, isActionEnabled);

        isActionEnabled = !Util.isNull(group.getProcess()) || !Util.isNull(group.getProcessWithComment());
        mFloatingAlarmActions.setActionEnabled(R.id.floatingActionButtonProcess, isActionEnabled);

        isActionEnabled = !Util.isNull(group.getComment());
        mFloatingAlarmActions.setActionEnabled(R.id.floatingActionButtonAddNote, isActionEnabled);
    }

    protected void loadAlarmInstructions(Link alarmInstructionsLink, AlarmWebViewHolder viewHolder) {
        // GETs the instructions URL and loads the response Data into the web view holder; failures
        // are only logged.
        mSubscriptions.add(mSessionService.dataRequest(alarmInstructionsLink.getUrl(), "GET", null, null)
                .subscribe(response -> viewHolder.loadData(response.Data), e -> LOG.error("Unable to load alarm instructions", e)));
    }

    private void startAddAlarmNoteActivity(EnumSet<AddAlarmNoteMode> mode) {
        final Intent intent = new Intent(this, AddAlarmNoteActivity.class);
        intent.putExtra("com.mellarel.security.commandcentremobile.activities.addAlarmNote.addAlarmNoteMode", AddAlarmNoteMode.toInt(mode));
        // The key is built from the whole group, so the note screen receives the group rather than
        // a single member.
        intent.putExtra("com.mellarel.security.commandcentremobile.activities.addAlarmNote.alarmKey", new AlarmLookupKey(mSelectedAlarmGroup));
        startActivity(intent);
    }

    private void handleProcessClicked() {
        final List<SingleAlarm> alarms = mSelectedAlarmGroup.getAlarms();
        // One member that can only be processed with a comment makes a note mandatory for the
        // whole group, e.g. A has a process link and B only processWithComment, so the note screen
        // opens.
        boolean anyAlarmWillHaveComment = Stream.of(alarms).anyMatch(alarm -> alarm.getProcessWithComment() != null && alarm.getProcess() == null);

        if (anyAlarmWillHaveComment) {
            // Some alarms can only be processed with a comment, so open the note creation screen.
            startAddAlarmNoteActivity(EnumSet.of(AddAlarmNoteMode.Processing, AddAlarmNoteMode.IsMandatory));
        } else {
            // Otherwise only members with a plain process link are sent; members with neither link
            // are dropped, and an empty list is still passed on.
            final List<SingleAlarm> toProcess = Stream.of(alarms).filter(alarm -> alarm.getProcess() != null).collect(Collectors.toList());
            mAlarmsService.processAlarms(toProcess, null);
        }
    }

    private void handleAcknowledgeClicked() {
        final List<SingleAlarm> alarms = mSelectedAlarmGroup.getAlarms();
        // Same rule as processing: one comment-only member forces the mandatory note screen.
        boolean alarmWillHaveComment = Stream.of(alarms).anyMatch(alarm -> alarm.getAcknowledgeWithComment() != null && alarm.getAcknowledge() == null);

        if(alarmWillHaveComment) {
            // Some alarms can only be acknowledged with a comment, so open the note creation screen.
            startAddAlarmNoteActivity(EnumSet.of(AddAlarmNoteMode.Acknowledging, AddAlarmNoteMode.IsMandatory));
        }
        else {
            // Members without a plain acknowledge link are left out of the batch.
            final List<SingleAlarm> toAcknowledge = Stream.of(alarms).filter(alarm -> alarm.getAcknowledge() != null).collect(Collectors.toList());
            mAlarmsService.acknowledgeAlarms(toAcknowledge, null);
        }
    }

    private void handleAddNoteClicked() {
        startAddAlarmNoteActivity(EnumSet.of(AddAlarmNoteMode.AddNote));
    }

    /**
     * Created enabled, so it intercepts every back press and either closes the menu or finishes
     * the screen.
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
