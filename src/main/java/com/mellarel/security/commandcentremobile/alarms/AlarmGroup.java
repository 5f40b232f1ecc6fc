/*
 * Aggregates single alarms that share source, type, division, server display name and note presets
 * into one Alarm, keeping them in a list sorted by their own compareTo order. It summarises them
 * as the highest priority, a state chosen by the precedence unacknowledged then acknowledged then
 * processed, the oldest and newest time, flags that are true if any member's is, and the presence
 * of each action link. addAlarm updates these summaries incrementally, while removeAlarms and
 * didModifyAlarms change the list and then recompute every summary from the remaining alarms. Each
 * list change is pushed to monitor() subscribers as an AlarmsService.Changes, and the
 * unacknowledged count is announced through a lazily created property-change subject.
 */
package com.mellarel.security.commandcentremobile.alarms;

import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.items.FTItem;
import com.mellarel.security.commandcentremobile.services.AlarmsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;
import rx.subscriptions.Subscriptions;

/**
 * A class which represents a collection of grouped alarms.
 *
 * This group is used to store a collection which keeps all alarms sorted by alarm order.
 *
 * This class tracks all dependent and summarised properties of the collection (e.g. time).
 */
public class AlarmGroup implements Alarm
{
    /**
     * Starts at Integer.MIN_VALUE and advances once per new group, so the first group's id is
     * "-2147483648", the next "-2147483647", and so on.
     */
    public static int sGlobalAlarmGroupIdCounter = Integer.MIN_VALUE;

    private final String mId = Integer.toString(sGlobalAlarmGroupIdCounter++);

    //Transformed properties
    private int mUnacknowledgedAlarmCount = 0;
    /**
     * Taken from the first alarm added; addAlarm asserts that each later alarm matches it.
     */
    private FTItem mSource;
    /**
     * Cleared when the group becomes empty, unlike source and type.
     */
    private FTItem mDivision;
    private String mType;

    // Summary properties
    private int mPriority = 0;
    private boolean mEscalated;
    private boolean mActive;
    private boolean mFlooded;
    /**
     * Null until the first alarm arrives; toString throws while it is null.
     */
    private Alarm.AlarmState mState;
    private Date mOldestTime;
    private Date mNewestTime;
    private String mServerDisplayName;
    private List<String> mNotePresets;

    //Link properties
    private Link mAcknowledgeWithComment;
    /**
     * Each link field holds a Link.dummyLink() value when at least one member offers that action,
     * and null otherwise. It never holds a member's own link.
     */
    private Link mAcknowledge;
    private Link mProcessWithComment;
    private Link mProcess;
    private Link mComment;

    /**
     * Always kept in ascending compareTo order, because the binary-search insertions depend on it.
     */
    private final ArrayList<SingleAlarm> mAlarms = new ArrayList<>();
    /**
     * Subscribers are added by monitor() and removed when they unsubscribe.
     */
    private final ArrayList<Subscriber<? super AlarmsService.Changes> > mSubscribers = new ArrayList<>();

    /**
     * Created on the first getPropertyChanges call; until then, property notifications are
     * skipped.
     */
    private PublishSubject<String> mPropertyChanges;
    
    //
    // Constructor
    //
    public AlarmGroup()
    {

    }

    public AlarmGroup(SingleAlarm... alarms)
    {
        this();
        for (SingleAlarm alarm : alarms)
            addAlarm(alarm);
    }

    //
    // Public API
    //

    public static AlarmGroup empty()
    {
        return new AlarmGroup();
    }

    @Override
    public int getAlarmCount()
    {
        return mAlarms.size();
    }

    @Override
    public int getUnacknowledgedAlarmCount()
    {
        return mUnacknowledgedAlarmCount;
    }

    public Date getOldestTime()
    {
        return mOldestTime;
    }

    public Date getNewestTime()
    {
        return mNewestTime;
    }

    public List<SingleAlarm> getAlarms()
    {
        return mAlarms;
    }

    public Observable<AlarmsService.Changes> monitor() {
        // A new subscriber first receives the current alarms as a single added change, so it
        // starts with the full list. An empty group sends nothing at subscription.
        return Observable.create(subscriber -> {
            mSubscribers.add(subscriber);
            subscriber.add(Subscriptions.create(() -> mSubscribers.remove(subscriber)));

            if (mAlarms.size() > 0)
                subscriber.onNext(new AlarmsService.Changes(new ArrayList<>(mAlarms), Collections.emptyList(), Collections.emptyList()));
        });
    }

    public void addAlarm(SingleAlarm alarm)
    {
        // Every field that the summaries and the sort rely on must be present on the incoming
        // alarm.
        Util.ParameterAssert(alarm.getSource());
        Util.ParameterAssert(alarm.getTime());
        Util.ParameterAssert(alarm.getPriority());
        Util.ParameterAssert(alarm.getState());
        Util.ParameterAssert(alarm.getTime());
        Util.ParameterAssert(alarm.getDivision());

        // The first alarm fixes the group's source, type, division, server display name and note
        // presets; each later alarm is asserted to agree with them.
        if (mSource != null) Util.Assert(mSource.isEqualToItem(alarm.getSource()), "AlarmGroup source differs from incoming alarm");
        else mSource = alarm.getSource();

        if (mType != null) Util.Assert(mType.equals(alarm.getType()), "AlarmGroup type differs from incoming alarm");
        else mType = alarm.getType();

        if (mDivision != null) Util.Assert(mDivision.equals(alarm.getDivision()), "AlarmGroup division differs from incoming alarm");
        else mDivision = alarm.getDivision();

        if (mServerDisplayName != null) Util.Assert(mServerDisplayName.equals(alarm.getServerDisplayName()), "AlarmGroup serverDisplayName differs from incoming alarm");
        else mServerDisplayName = alarm.getServerDisplayName();

        if (mNotePresets != null) Util.Assert(mNotePresets.equals(alarm.getNotePresets()), "AlarmGroup notePresets differs from incoming alarm");
        else mNotePresets = alarm.getNotePresets();

        boolean unackIncoming = Alarm.AlarmState.UNACKNOWLEDGED.equals(alarm.getState());
        // A group in PROCESSED takes any incoming state, ACKNOWLEDGED gives way only to
        // UNACKNOWLEDGED, and UNACKNOWLEDGED never changes here. For example, adding PROCESSED,
        // then ACKNOWLEDGED, then PROCESSED leaves the group ACKNOWLEDGED.
        if (mState == null || mState.equals(Alarm.AlarmState.PROCESSED))
        {
            mState = alarm.getState();
        }
        else if (mState.equals(Alarm.AlarmState.ACKNOWLEDGED) && unackIncoming)
        {
            mState = alarm.getState();
        }

        if (unackIncoming)
        {
            mUnacknowledgedAlarmCount++;
            if (mPropertyChanges != null)
            {
                // Observers are told only about the count; the other summary changes made here are
                // not announced.
                mPropertyChanges.onNext("unacknowledgedAlarmCount");
            }
        }

        if (alarm.getPriority() > mPriority)
        {
            mPriority = alarm.getPriority();
        }

        if (!mActive && alarm.isActive())
            mActive = true;

        if (!mEscalated && alarm.isEscalated())
            mEscalated = true;

        if (!mFlooded && alarm.isFlooded())
            mFlooded = true;

        if (mOldestTime == null || mOldestTime.compareTo(alarm.getTime()) > 0)
            mOldestTime = alarm.getTime();

        if (mNewestTime == null || mNewestTime.compareTo(alarm.getTime()) < 0)
            mNewestTime = alarm.getTime();

        // Only presence is tracked, so the group signals that the action exists on some member
        // without exposing which one.
        if (mAcknowledgeWithComment == null && alarm.getAcknowledgeWithComment() != null)
            mAcknowledgeWithComment = Link.dummyLink();

        if (mAcknowledge == null && alarm.getAcknowledge() != null)
            mAcknowledge = Link.dummyLink();

        if (mProcessWithComment == null && alarm.getProcessWithComment() != null)
            mProcessWithComment = Link.dummyLink();

        if (mProcess == null && alarm.getProcess() != null)
            mProcess = Link.dummyLink();

        if (mComment == null && alarm.getComment() != null)
            mComment = Link.dummyLink();

        // binarySearch returns -(insertionPoint) - 1 for an absent key, so ~index is the insertion
        // point; a result of -3 gives position 2. This assumes no alarm comparing equal is already
        // in the list.
        int index = Collections.binarySearch(mAlarms, alarm);
        mAlarms.add(~index, alarm);

        // Subscribers receive only the newly added alarm.
        send(AlarmsService.Changes.createAdded(alarm));
    }

    /**
     * Helper method to push all changes to the list of subscribers.
     */
    private void send(AlarmsService.Changes changes)
    {
        // Iterates over a copy, so a subscriber that unsubscribes inside onNext, and so removes
        // itself from mSubscribers, does not disturb the loop.
        for (Subscriber<? super AlarmsService.Changes> subscriber : new ArrayList<>(mSubscribers))
            subscriber.onNext(changes);
    }

    public void removeAlarms(Set<String> alarmIds)
    {
        List<Alarm> processedAlarms = new ArrayList<>();
        Iterator<SingleAlarm> it = mAlarms.iterator();
        while (it.hasNext())
        {
            Alarm alarm = it.next();
            if (alarmIds.contains(alarm.getId()))
            {
                processedAlarms.add(alarm);
                it.remove();
            }
        }

        // Summaries are rebuilt from scratch, because a removed alarm may have supplied the
        // maximum priority, a time bound or a link.
        updatePropertiesFromRemainingAlarms();
        // Removed alarms are carried in the second list of the change.
        send(new AlarmsService.Changes(Collections.emptyList(), processedAlarms, Collections.emptyList()));
    }

    public void didModifyAlarms(HashSet<String> updatedAlarmIds)
    {
        Set<Alarm> unprocessedAlarms = new LinkedHashSet<>();
        Set<Alarm> processedAlarms = new LinkedHashSet<>();

        List<SingleAlarm> reinsertIntoAlarmStorage = new ArrayList<>();

        Iterator<SingleAlarm> it = mAlarms.iterator();
        while (it.hasNext())
        {
            SingleAlarm alarmInCurrentState = it.next();
            if (!updatedAlarmIds.contains(alarmInCurrentState.getId()))
                continue;

            // Every updated alarm is taken out first, so the list left behind is still sorted when
            // the survivors are binary-searched back in.
            it.remove();

            // Alarms that are now PROCESSED leave the group; all others go back at the position
            // their new state sorts to.
            if (!Alarm.AlarmState.PROCESSED.equals(alarmInCurrentState.getState()))
            {
                reinsertIntoAlarmStorage.add(alarmInCurrentState);
                unprocessedAlarms.add(alarmInCurrentState);
            }
            else
            {
                processedAlarms.add(alarmInCurrentState);
            }
        }

        // now put the alarms back having sorted them properly for the new state
        for (SingleAlarm reinserted: reinsertIntoAlarmStorage)
        {
            int index = Collections.binarySearch(mAlarms, reinserted);
            mAlarms.add(~index, reinserted);
        }

        updatePropertiesFromRemainingAlarms();
        // Processed alarms are reported in the second list, like removals, and re-sorted survivors
        // in the third.
        send(new AlarmsService.Changes(Collections.emptyList(), new ArrayList<>(processedAlarms), new ArrayList<>(unprocessedAlarms)));
    }

    public boolean containsAlarm(String alarmId)
    {
        // A linear scan is used because the list is ordered by alarm order, not by id.
        for (Alarm alarm : mAlarms)
        {
            if (alarm.getId().equals(alarmId))
                return true;
        }

        return false;
    }

    //
    // End Public API
    //

    //
    // Private helpers
    //
    private void updatePropertiesFromRemainingAlarms()
    {
        int count = mAlarms.size();

        // group specific items.
        if (count == 0)
        {
            // An empty group drops its division, so the next alarm added sets it afresh; source
            // and type are kept.
            mDivision = null;
        }
        else
        {
            Util.ParameterAssert(mDivision, "AlarmGroup has " + count + " alarms but Division has not been set.");
        }

        // simple summarization.
        int updatedPriority = 0;
        boolean updatedEscalated = false;
        boolean updatedActive = false;
        boolean updatedFlooded = false;
        Alarm.AlarmState updatedState = null;
        Date updatedOldestTime = null;
        Date updatedNewestTime = null;
        String updatedServerDisplayName = null;
        int unacknowledgedAlarmCount = 0;

        // collection/derivitive summarization
        Link updatedAcknowledgeWithComment = null;
        Link updatedAcknowledge = null;
        Link updatedProcessWithComment = null;
        Link updatedProcess = null;
        Link updatedComment = null;

        for (Alarm alarm : mAlarms)
        {
            if (alarm.getPriority() > updatedPriority)
                updatedPriority = alarm.getPriority();

            boolean unackedIncoming = alarm.getState().equals(Alarm.AlarmState.UNACKNOWLEDGED);

            // Uses the same precedence as addAlarm: once UNACKNOWLEDGED is seen it is kept, and
            // ACKNOWLEDGED is taken only over null. PROCESSED members never set the state.
            if (!Alarm.AlarmState.UNACKNOWLEDGED.equals(updatedState))
            {
                if (unackedIncoming)
                {
                    updatedState = Alarm.AlarmState.UNACKNOWLEDGED;
                }
                else if (!Alarm.AlarmState.ACKNOWLEDGED.equals(updatedState) && Alarm.AlarmState.ACKNOWLEDGED.equals(alarm.getState()))
                {
                    updatedState = Alarm.AlarmState.ACKNOWLEDGED;
                }
            }

            unacknowledgedAlarmCount += unackedIncoming ? 1 : 0;

            if (alarm.isActive())
                updatedActive = true;

            if (alarm.isEscalated())
                updatedEscalated = true;

            if (alarm.isFlooded())
                updatedFlooded = true;

            // The last member in sort order with a non-null name wins.
            if (alarm.getServerDisplayName() != null)
                updatedServerDisplayName = alarm.getServerDisplayName();

            if (updatedOldestTime == null || updatedOldestTime.compareTo(alarm.getTime()) > 0)
                updatedOldestTime = alarm.getTime();

            if (updatedNewestTime == null || updatedNewestTime.compareTo(alarm.getTime()) < 0)
                updatedNewestTime = alarm.getTime();

            if (alarm.getAcknowledgeWithComment() != null)
                updatedAcknowledgeWithComment = Link.dummyLink();

            if (alarm.getAcknowledge() != null)
                updatedAcknowledge = Link.dummyLink();

            if (alarm.getProcessWithComment() != null)
                updatedProcessWithComment = Link.dummyLink();

            if (alarm.getProcess() != null)
                updatedProcess = Link.dummyLink();

            if (alarm.getComment() != null)
                updatedComment = Link.dummyLink();
        }

        // a prioritised group with no unacknowledged or acknowledged alarms counts as PROCESSED
        if (updatedPriority > 0 && updatedState == null)
        {
            // With priority 0, for example in an empty group, and no unacknowledged or
            // acknowledged member, the state stays null.
            updatedState = Alarm.AlarmState.PROCESSED;
        }

        mPriority = updatedPriority;
        mState = updatedState;
        mUnacknowledgedAlarmCount = unacknowledgedAlarmCount;
        mActive = updatedActive;
        mEscalated = updatedEscalated;
        mFlooded = updatedFlooded;
        mOldestTime = updatedOldestTime;
        mNewestTime = updatedNewestTime;
        mServerDisplayName = updatedServerDisplayName;

        mAcknowledgeWithComment = updatedAcknowledgeWithComment;
        mAcknowledge = updatedAcknowledge;
        mProcessWithComment = updatedProcessWithComment;
        mProcess = updatedProcess;
        mComment = updatedComment;

        if (mPropertyChanges != null)  // firstly check if there is a need to notify
            mPropertyChanges.onNext("unacknowledgedAlarmCount");
    }

    //
    //  Alarm implementation
    //
    @Override
    public int compareTo(AlarmKey other)
    {
        return AlarmLookupKey.compare(this, other);
    }

    @Override
    public String getId()
    {
        return mId;
    }

    @Override
    public AlarmState getState()
    {
        return mState;
    }

    @Override
    public int getPriority()
    {
        return mPriority;
    }

    @Override
    public boolean isActive()
    {
        return mActive;
    }

    @Override
    public boolean isEscalated()
    {
        return mEscalated;
    }

    @Override
    public boolean isFlooded()
    {
        return mFlooded;
    }

    @Override
    public Date getTime()
    {
        // A group's time is its newest member's time, or null when it holds no alarms.
        return mNewestTime;
    }

    @Override
    public FTItem getSource()
    {
        return mSource;
    }

    @Override
    public FTItem getDivision()
    {
        return mDivision;
    }

    @Override
    public String getDivisionId()
    {
        try
        {
            if (mDivision == null)
                throw new FatalError("Called getDivisionId before setting the division");

            // The division id is the last segment of the division href's path, so "/divisions/42"
            // gives "42". Any Exception on the way, such as from a malformed URL, yields "0".
            String[] pathTokens = mDivision.getHref().getUrl().getPath().split("/");
            return pathTokens[pathTokens.length - 1];
        }
        catch (Exception e)
        {
            // Illegal url, just return a default/zero value
            return "0";
        }
    }

    @Override
    public int getRevision()
    {
        return 0;
    }

    @Override
    public String getServerDisplayName()
    {
        return mServerDisplayName;
    }

    @Override
    public String getMessage()
    {
        // Groups have no message of their own, so toString prints it as null.
        return null;
    }

    @Override
    public String getType()
    {
        return mType;
    }

    @Override
    public List<String> getNotePresets()
    {
        return mNotePresets;
    }

    @Override
    public Observable<String> getPropertyChanges()
    {
        // Created lazily, so addAlarm and the recompute only notify once someone has asked for the
        // subject.
        if (mPropertyChanges == null)
            mPropertyChanges = PublishSubject.create();
        return mPropertyChanges;
    }

    @Override
    public boolean isGroup()
    {
        return true;
    }

    @Override
    public AlarmGroup groupAndAddAlarm(SingleAlarm alarm)
    {
        // The group absorbs the alarm and returns itself, so callers can always treat the return
        // value as the group.
        addAlarm(alarm);
        return this;
    }

    @Override
    public Link getComment()
    {
        return mComment;
    }

    @Override
    public Link getAcknowledgeWithComment()
    {
        return mAcknowledgeWithComment;
    }

    @Override
    public Link getAcknowledge()
    {
        return mAcknowledge;
    }

    @Override
    public Link getProcessWithComment()
    {
        return mProcessWithComment;
    }

    @Override
    public Link getProcess()
    {
        return mProcess;
    }

    public Link getInstructions()
    {
        // Returns the first non-null instruction in sort order, or null when no member has one.
        for (SingleAlarm alarm : mAlarms)
        {
            if (alarm.getInstruction() != null)
            {
                return alarm.getInstruction();
            }
        }

        // no instruction
        return null;
    }

    @Override
    public String toString()
    {
        AlarmState state = getState();
        if (state == null)
            throw new FatalError("getState called before it was set");

        // Time prints as milliseconds since the epoch, or -1 for an empty group.
        return String.format(Locale.US, "Id=%s Priority=%d State=%s Time=%d Active=%b, Escalated=%b Flooded=%b DivisionId=%s Message=%s",
                getId(), getPriority(), state.toString(), getTime() != null ? getTime().getTime() : -1L, isActive(), isEscalated(), isFlooded(), getDivisionId(), getMessage());
    }
    //
    // End Alarm implementation
    //
}
