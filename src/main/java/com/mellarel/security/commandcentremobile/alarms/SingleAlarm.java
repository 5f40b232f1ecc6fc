/*
 * SingleAlarm holds one alarm's data, built empty, from a few explicit fields, or by parsing a
 * JSON object that may come in a newer or an older server shape. Once built, updateFrom overwrites
 * every data field from another alarm and can bump the revision. The priority, escalated, active
 * and state setters, and a revision bump, publish a property name to a lazily created subject.
 * Subscribers only receive these names after getPropertyChanges has created that subject. equals
 * and hashCode use the same set of fields, and groupAndAddAlarm wraps two alarms in an AlarmGroup.
 */
package com.mellarel.security.commandcentremobile.alarms;

import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.cardholders.Cardholder;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.items.FTItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * A single alarm, as opposed to a group: isGroup is false and getAlarmCount is 1.
 */
public class SingleAlarm implements Alarm
{
    private Link mHref;
    private FTItem mDivision; // FTItem to the restful division that the alarm relates to, parsed from the alarm JSON

    private FTItem mSource;

    private String mId;
    private String mType;

    private boolean mActive;
    private boolean mEscalated;
    /**
     * The private constructor body runs after this initializer and sets UNACKNOWLEDGED, so every
     * instance starts unacknowledged.
     */
    private AlarmState mState = AlarmState.ACKNOWLEDGED;
    private int mPriority;
    private int mOccurrences;

    private String mServerDisplayName; // The server that operations take place on
    private ArrayList<String> mNotePresets;

    private String mMessage;

    private Date mTime; // The absolute date-time the alarm was raised
    private Date mLastOccurrenceTime;

    private String mDetails; // The full details for this alarm

    private ArrayList<AlarmHistoryEntry> mHistory;

    private Cardholder mCardholder;

    private Link mView;
    private Link mComment;
    private Link mProcessWithComment;
    private Link mProcess;
    private Link mAcknowledgeWithComment;
    private Link mAcknowledge;
    private Link mInstruction;

    /**
     * Stays null until getPropertyChanges is called, which is why each notifying method checks for
     * null before calling onNext.
     */
    private PublishSubject<String> mPropertyChanges;

    /**
     * Only the JSON constructor clears this flag; instances from empty() or the field constructor
     * keep it true.
     */
    private boolean mIsEmptyAlarm = true;

    /**
     * Starts at 1; updateFrom either takes the other alarm's revision or that value plus one.
     */
    private int mRevision = 1;

    private SingleAlarm()
    {
        mState = AlarmState.UNACKNOWLEDGED; //no state so default to unack
    }

    public static SingleAlarm empty()
    {
        return new SingleAlarm();
    }

    public SingleAlarm(String id, String divisionId, FTItem source, String type, int priority, Date time, String message)
    {
        this();

        mId = id;
        mDivision = new FTItem(new Link("http://division/" + divisionId));
        mSource = source;
        mType = type;
        mPriority = priority;
        mTime = time;
        mMessage = message;
    }

    //Parse the alarm JSON
    public SingleAlarm(JSONObject json) throws JSONException {
        this();

        Util.ParameterAssert(json, "Alarm JSON mustn't be null.");

        mIsEmptyAlarm = false;

        //Get single alarm properties
        //There are a few properties that older CCMX servers will give us that are not in the new
        //HypermediaApi Alarm resource. So fall back to those if they exist
        Object rawHref = json.opt("href");
        // json.opt returns null for a missing key, so "self" is read only when "href" is absent.
        mHref = Link.create(rawHref == null ? json.opt("self") : rawHref);

        // optString yields an empty string for a missing key, and "0" is passed to Util.isSetOr as
        // the fallback; prefixing with "" makes mId a String whatever type rawId has.
        Object rawId = Util.isSetOr(json.optString("id"), "0");
        Util.ParameterAssert(rawId, "Alarm Id musn't be null");
        mId = "" + rawId;

        // JSONObject.optInt has no nullable variant. If the value is a boolean this creates trouble.
        // So handle 'active' as an object.
        // The default case is valid - the alarm is inactive.
        Object rawActive = json.opt("active");
        // Only the integer 1 or the boolean true count as active, so a string "true" or the number
        // 2 leaves the alarm inactive.
        mActive = rawActive != null && (rawActive.equals(1) || rawActive.equals(true));

        mEscalated = json.optBoolean("escalated", false);

        mPriority = json.optInt("priority", 0);

        Object rawTime = json.opt("time");
        // A missing time leaves mTime null; a present value is cast to String, so a non-string
        // time throws ClassCastException, unlike lastOccurrenceTime below, which checks its type
        // first.
        mTime = rawTime != null ? Util.dateFromJSONString((String) rawTime) : null;

        mMessage = Util.optStringNullable(json, "message");

        String stateString = json.optString("state");
        // A missing or empty state keeps the UNACKNOWLEDGED value set by the private constructor.
        mState = Util.isNullOrEmpty(stateString) ? mState : AlarmState.fromString(stateString);

        //Server display name
        mServerDisplayName = json.optString("serverDisplayName");

        //Note presets
        JSONArray notePresetsJsonArr = json.optJSONArray("notePresets");
        // When "notePresets" is absent, mNotePresets stays null rather than becoming an empty
        // list.
        if (!Util.isNull(notePresetsJsonArr)) {
            mNotePresets = new ArrayList<>();
            for (int i = 0; i < notePresetsJsonArr.length(); i++) {
                String notePresetStr = notePresetsJsonArr.getString(i);
                mNotePresets.add(notePresetStr);
            }
        }

        mType = Util.optStringNullable(json, "type");

        mSource = FTItem.Companion.create(json.optJSONObject("source"));

        mDivision = FTItem.Companion.create(json.optJSONObject("division"));
        //If there is no division provided, digest divisionId if its there
        String divisionId = json.optString("divisionId");
        if (Util.isNull(mDivision) && !Util.isNullOrEmpty(divisionId)) {
            mDivision = new FTItem(new Link("http://division/" + divisionId));
        }

        mDetails = json.optString("details");

        mOccurrences = json.optInt("occurrences", 0);

        Object rawLastOccurrence = json.opt("lastOccurrenceTime");
        if (rawLastOccurrence instanceof String)
            mLastOccurrenceTime = Util.dateFromJSONString((String) rawLastOccurrence);

        JSONArray historyArray = json.optJSONArray("history");
        // A missing or empty history array leaves mHistory null.
        if (!Util.isNullOrEmpty(historyArray))
        {
            mHistory = new ArrayList<>();
            for (int i = 0; i < historyArray.length(); i++)
                mHistory.add(AlarmHistoryEntry.create(historyArray.getJSONObject(i)));
        }

        mCardholder = Cardholder.Companion.create(json.optJSONObject("cardholder"));

        mView = Link.create(json.optJSONObject("view"));
        mComment = Link.create(json.optJSONObject("comment"));

        //There are two different server API for acknowledge, process, acknowledgement instructions.
        //Newer servers have all of these
        //Older servers have some of these, and we derive the rest
        Object rawCommentProcessWithComment = json.opt("processWithComment");

        // With "processWithComment" present, "process" is the plain action; without it, the older
        // "process" key is the with-comment action and "processWithoutComment" is the plain one.
        if (rawCommentProcessWithComment != null) {
            mProcessWithComment = Link.create(rawCommentProcessWithComment);
            mProcess = Link.create(json.opt("process"));
        } else {
            mProcessWithComment = Link.create(json.opt("process"));
            mProcess = Link.create(json.opt("processWithoutComment"));
        }

        Object rawAcknowledgeWithComment = json.opt("acknowledgeWithComment");

        // Same mapping as for process: the older "acknowledge" key becomes the with-comment link
        // when "acknowledgeWithComment" is missing.
        if (rawAcknowledgeWithComment != null) {
            mAcknowledgeWithComment = Link.create(rawAcknowledgeWithComment);
            mAcknowledge = Link.create(json.opt("acknowledge"));
        } else {
            mAcknowledgeWithComment = Link.create(json.opt("acknowledge"));
            mAcknowledge = Link.create(json.opt("acknowledgeWithoutComment"));
        }

        mInstruction = Link.create(json.opt("instruction"));
    }

    // When mIsEmptyAlarm is true none of the properties have been set.
    public boolean isLoaded()
    {
        return !mIsEmptyAlarm;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares 24 fields; note presets and revision are left out. Primitives are boxed for
        // Util.nullAwareEquals.
        if (!(obj instanceof SingleAlarm)) return false;
        SingleAlarm otherAlarm = (SingleAlarm) obj;
        return Util.nullAwareEquals(mId, otherAlarm.getId())
                && Util.nullAwareEquals(mHref, otherAlarm.getHref())
                && Util.nullAwareEquals(mTime, otherAlarm.getTime())
                && Util.nullAwareEquals(mType, otherAlarm.getType())
                && Util.nullAwareEquals(mState, otherAlarm.getState())
                && Util.nullAwareEquals(mActive, otherAlarm.isActive())
                && Util.nullAwareEquals(mSource, otherAlarm.getSource())
                && Util.nullAwareEquals(mMessage, otherAlarm.getMessage())
                && Util.nullAwareEquals(mDivision, otherAlarm.getDivision())
                && Util.nullAwareEquals(mPriority, otherAlarm.getPriority())
                && Util.nullAwareEquals(mEscalated, otherAlarm.isEscalated())
                && Util.nullAwareEquals(mOccurrences, otherAlarm.getOccurrences())
                && Util.nullAwareEquals(mServerDisplayName, otherAlarm.getServerDisplayName())
                && Util.nullAwareEquals(mDetails, otherAlarm.getDetails())
                && Util.nullAwareEquals(mLastOccurrenceTime, otherAlarm.mLastOccurrenceTime)
                && Util.nullAwareEquals(mHistory, otherAlarm.getHistory())
                && Util.nullAwareEquals(mCardholder, otherAlarm.getCardholder())
                && Util.nullAwareEquals(mView, otherAlarm.getView())
                && Util.nullAwareEquals(mComment, otherAlarm.getComment())
                && Util.nullAwareEquals(mAcknowledgeWithComment, otherAlarm.getAcknowledgeWithComment())
                && Util.nullAwareEquals(mAcknowledge, otherAlarm.getAcknowledge())
                && Util.nullAwareEquals(mProcessWithComment, otherAlarm.getProcessWithComment())
                && Util.nullAwareEquals(mProcess, otherAlarm.getProcess())
                && Util.nullAwareEquals(mInstruction, otherAlarm.getInstruction());
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, with the usual multiply-by-31 accumulation
        // and 0 for nulls via safeHash, so equal alarms hash equal.
        int result = 1;
        result = 31 * result + safeHash(mHref);
        result = 31 * result + safeHash(mId);
        result = 31 * result + (mActive ? 1 : 0);
        result = 31 * result + (mEscalated ? 1 : 0);
        result = 31 * result + mPriority;
        result = 31 * result + mOccurrences;
        result = 31 * result + safeHash(mTime);
        result = 31 * result + safeHash(mMessage);
        result = 31 * result + safeHash(mState);
        result = 31 * result + safeHash(mType);
        result = 31 * result + safeHash(mSource);
        result = 31 * result + safeHash(mDivision);
        result = 31 * result + safeHash(mServerDisplayName);
        result = 31 * result + safeHash(mDetails);
        result = 31 * result + safeHash(mLastOccurrenceTime);
        result = 31 * result + safeHash(mHistory);
        result = 31 * result + safeHash(mCardholder);
        result = 31 * result + safeHash(mView);
        result = 31 * result + safeHash(mComment);
        result = 31 * result + safeHash(mAcknowledgeWithComment);
        result = 31 * result + safeHash(mAcknowledge);
        result = 31 * result + safeHash(mProcessWithComment);
        result = 31 * result + safeHash(mProcess);
        result = 31 * result + safeHash(mInstruction);
        return result;
    }

    public SingleAlarm copy()
    {
        // The constructor arguments are all overwritten by updateFrom; the copy gets new field
        // values but shares the same list and link objects, since updateFrom assigns references.
        SingleAlarm copy = new SingleAlarm(getId(), getDivisionId(), getSource(), getType(), getPriority(), getTime(), getMessage());
        copy.updateFrom(this, false);
        return copy;
    }

    public void updateFrom(SingleAlarm otherAlarm, boolean bumpRevision)
    {
        // Every data field is replaced by reference, so after this call both alarms share mHistory
        // and mNotePresets; mIsEmptyAlarm and the property subject are not touched.
        Util.ParameterAssert(otherAlarm);

        mHref = otherAlarm.mHref;
        mId = otherAlarm.mId;
        mActive = otherAlarm.mActive;
        mEscalated = otherAlarm.mEscalated;
        mPriority = otherAlarm.mPriority;
        mOccurrences = otherAlarm.mOccurrences;
        mTime = otherAlarm.mTime;
        mMessage = otherAlarm.mMessage;
        mState = otherAlarm.mState;
        mType = otherAlarm.mType;
        mSource = otherAlarm.mSource;
        mDivision = otherAlarm.mDivision;
        mServerDisplayName = otherAlarm.mServerDisplayName;
        mNotePresets = otherAlarm.mNotePresets;
        mDetails = otherAlarm.mDetails;
        mLastOccurrenceTime = otherAlarm.mLastOccurrenceTime;
        mHistory = otherAlarm.mHistory;
        mCardholder = otherAlarm.mCardholder;
        mView = otherAlarm.mView;
        mComment = otherAlarm.mComment;
        mProcessWithComment = otherAlarm.mProcessWithComment;
        mProcess = otherAlarm.mProcess;
        mAcknowledgeWithComment = otherAlarm.mAcknowledgeWithComment;
        mAcknowledge= otherAlarm.mAcknowledge;
        mInstruction = otherAlarm.mInstruction;

        // E.g. other revision 3 gives 4 with bumpRevision and 3 without; only a bump publishes
        // "revision", and only if this alarm's subject exists.
        mRevision = (bumpRevision) ? otherAlarm.mRevision + 1 : otherAlarm.mRevision;
        if (bumpRevision && mPropertyChanges != null) mPropertyChanges.onNext("revision");
    }

    @Override
    public int compareTo(AlarmKey key)
    {
        return AlarmLookupKey.compare(this, key);
    }

    @Override
    public AlarmGroup groupAndAddAlarm(SingleAlarm otherAlarm)
    {
        Util.ParameterAssert(otherAlarm);
        // Uses equals, so a distinct alarm object with equal field values is rejected too.
        Util.ParameterAssert(!otherAlarm.equals(this), "Cannot add an Alarm to itself via groupAndAddAlarm");

        final AlarmGroup group = new AlarmGroup();

        // The other alarm is added to the new group before this one.
        group.addAlarm(otherAlarm);
        group.addAlarm(this);

        return group;
    }

    @Override
    public AlarmState getState() {
        return mState;
    }

    @Override
    public boolean isGroup()
    {
        return false;
    }

    @Override
    public String toString()
    {
        AlarmState state = getState();
        // A null state can only come from setState(null) or updateFrom copying one, since every
        // constructor sets a state.
        if (state == null)
            throw new FatalError("getState called before it was set");

        // A null time is printed as -1 rather than epoch milliseconds.
        return String.format(Locale.US, "Id=%s Priority=%d State=%s Time=%d Active=%b, Escalated=%b Flooded=%b DivisionId=%s Message=%s",
                getId(), getPriority(), state.toString(), getTime() != null ? getTime().getTime() : -1, isActive(), isEscalated(), isFlooded(), getDivisionId(), getMessage());
    }

    //Property change subscriptions
    @Override
    public Observable<String> getPropertyChanges()
    {
        // Created on first call and reused afterwards; there is no locking, so concurrent first
        // calls could each create a subject.
        if (mPropertyChanges == null)
            mPropertyChanges = PublishSubject.create();
        return  mPropertyChanges;
    }

    public void addActionToHistory(Date date, String noteText, AlarmHistoryEntry.AlarmHistoryAction action)
    {
        // The entry's item is an empty FTItem. An existing but empty history list is replaced with
        // a new one, which also stops it being shared with an alarm it was copied from.
        AlarmHistoryEntry newEntry = new AlarmHistoryEntry(date, action, noteText, FTItem.Companion.empty());
        mHistory = Util.isNullOrEmpty(mHistory) ? new ArrayList<AlarmHistoryEntry>() : mHistory;
        mHistory.add(newEntry);
    }

    @Override
    public int getRevision()
    {
        return mRevision;
    }

    @Override
    public String getType()
    {
        return mType;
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
    public String getId()
    {
        return mId;
    }

    @Override
    public int getPriority()
    {
        return mPriority;
    }

    @Override
    public String getMessage()
    {
        return mMessage;
    }

    @Override
    public boolean isActive()
    {
        return mActive;
    }

    @Override
    public boolean isEscalated() { return mEscalated; }

    @Override
    public boolean isFlooded() { return mOccurrences > 1; } //flooded if occurrences is greater than one. This is since if we are flooded at zero, it hasn't occurred and everyone wants to think in terms of 1-based so one = not flooded

    @Override
    public Date getTime()
    {
        return mTime;
    }

    @Override
    public String getDivisionId()
    {
        try {
            // Takes the last segment of the division URL path, e.g. "/42" splits to ["", "42"] and
            // gives "42".
            String path = mDivision.getHref().getUrl().getPath();
            String[] pathArr = path.split("/");
            return pathArr[pathArr.length - 1];
        } catch (Exception e) {
            // Any failure, such as a null division, href or URL, or an empty path, gives "0".
            return "0";
        }
    }

    @Override
    public String getServerDisplayName() {
        return mServerDisplayName;
    }

    @Override
    public int getUnacknowledgedAlarmCount() {
        // Returns 1 or 0 so that callers can add up unacknowledged counts over several alarms.
        return (getState() == AlarmState.UNACKNOWLEDGED) ? 1 : 0;
    }

    /**
     * Neither setId nor setMessage publishes a property change, unlike the priority, escalated,
     * active and state setters.
     */
    public void setId(String id) {
        mId = id;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setPriority(int priority) {
        this.mPriority = priority;
        // The published names are "priority", "isEscalated", "isActive" and "state", and
        // subscribers may match on these exact strings.
        if (mPropertyChanges != null) mPropertyChanges.onNext("priority");
    }

    public void setEscalated(boolean escalated) {
        this.mEscalated = escalated;
        if (mPropertyChanges != null) mPropertyChanges.onNext("isEscalated");
    }

    public void setActive(boolean active) {
        this.mActive = active;
        if (mPropertyChanges != null) mPropertyChanges.onNext("isActive");
    }

    public void setState(AlarmState state) {
        this.mState = state;
        if (mPropertyChanges != null) mPropertyChanges.onNext("state");
    }

    public Link getHref() {
        return mHref;
    }

    public ArrayList<AlarmHistoryEntry> getHistory() {
        return mHistory;
    }

    public String getDetails() {
        return mDetails;
    }

    public Cardholder getCardholder() {
        return mCardholder;
    }

    public Link getView() {
        return mView;
    }

    @Override
    public Link getComment() {
        return mComment;
    }

    /**
     * None of the link setters publish a property change.
     */
    public void setComment(Link comment) {
        this.mComment = comment;
    }

    @Override
    public Link getAcknowledge() {
        return mAcknowledge;
    }

    public void setAcknowledge(Link acknowledge) { mAcknowledge = acknowledge; }

    public Link getInstruction() {
        return mInstruction;
    }

    @Override
    public Link getProcess() {
        return mProcess;
    }

    /**
     * Stores the plain process link, the one read from "process" or "processWithoutComment"
     * depending on the server shape.
     */
    public void setProcess(Link processWithoutComment) {
        this.mProcess = processWithoutComment;
    }

    @Override
    public Link getProcessWithComment() {
        return mProcessWithComment;
    }

    /**
     * Stores the link read from "processWithComment", or from "process" on older servers.
     */
    public void setProcessWithComment(Link processWithComment) {
        this.mProcessWithComment = processWithComment;
    }

    @Override
    public Link getAcknowledgeWithComment() {
        return mAcknowledgeWithComment;
    }

    /**
     * Stores the link read from "acknowledgeWithComment", or from "acknowledge" on older servers.
     */
    public void setAcknowledgeWithComment(Link acknowledgeWithComment) {
        this.mAcknowledgeWithComment = acknowledgeWithComment;
    }

    /**
     * Zero when the JSON has no "occurrences" key; isFlooded is true only above 1.
     */
    public int getOccurrences() {
        return mOccurrences;
    }

    @Override
    public ArrayList<String> getNotePresets() {
        return mNotePresets;
    }

    @Override
    public int getAlarmCount()
    {
        return 1;
    }

    private int safeHash(Object obj)
    {
        return Util.isNull(obj) ? 0 : obj.hashCode();
    }
}
