/*
 * Keeps the operator's live alarm list: it loads the alarm configuration, optionally the
 * divisions, then pages through the initial alarms and subscribes to pushed updates. Every
 * incoming or locally made alarm change runs through didReceiveAlarmUpdates. That method maintains
 * mAllAlarms and hands the filter-matching alarms to internalFilteredAlarms, which maintains
 * mGroupedAlarms, a sorted top-level list where alarms sharing division, type and source are
 * merged into groups. Each round of changes reaches every monitor() subscriber as one Changes
 * value. Acknowledge, process and comment actions update local copies first and then queue POST
 * requests on the RequestQueue, while load progress and offline servers are published through
 * replaying subjects.
 */
package com.mellarel.security.commandcentremobile.services;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.mellarel.security.commandcentremobile.ExpectHttpStatusCode;
import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.NonNullTuple;
import com.mellarel.security.commandcentremobile.alarms.Alarm;
import com.mellarel.security.commandcentremobile.alarms.AlarmDivisionFilter;
import com.mellarel.security.commandcentremobile.alarms.AlarmGroup;
import com.mellarel.security.commandcentremobile.alarms.AlarmHistoryEntry;
import com.mellarel.security.commandcentremobile.alarms.AlarmKey;
import com.mellarel.security.commandcentremobile.alarms.MasterAlarmFilter;
import com.mellarel.security.commandcentremobile.alarms.SingleAlarm;
import com.mellarel.security.commandcentremobile.common.ConnectionStatus;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.items.Division;
import com.mellarel.security.commandcentremobile.items.FTItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.subjects.BehaviorSubject;
import rx.subjects.ReplaySubject;
import rx.subscriptions.SerialSubscription;
import rx.subscriptions.Subscriptions;

/**
 * Loading starts in two places: the constructor starts the config fetch, and the first monitor()
 * subscription starts the division and alarm loading and the update registration. Later
 * subscriptions only receive a snapshot.
 */
public class AlarmsService {
    private static final Logger LOG = LoggerFactory.getLogger(AlarmsService.class);
    private final Session mSession;
    private final ServerSubscription mSubscription;

    /**
     * Stages published through getCurrentLoadStatus as the loading code reaches them; INVALID is
     * only the starting value of mCurrentLoadStatus and is never emitted.
     */
    public enum LoadStatus {
        INVALID,
        LOADING_CONFIG,
        LOADED_CONFIG,
        LOADING_DIVISIONS,
        LOADED_DIVISIONS,
        LOADING_INITIAL_ALARMS,
        LOADED_INITIAL_ALARMS
    }

    private final RequestQueue mRequestQueue;
    private MasterAlarmFilter mAlarmFilter;
    /**
     * Filled from the config's priorities array and keyed by each priority's number; values are
     * Android colour ints.
     */
    private HashMap<Integer, Integer> mAlarmPriorityColorsByNumericPriority = new HashMap<>();
    private HashMap<Integer, String> mAlarmPriorityNamesByNumericPriority = new HashMap<>();
    /**
     * Top-100 divisions URL taken from the config; null until the config has loaded, or when the
     * config has no divisions link.
     */
    private URL mDivisionUrl;

    private LoadStatus mCurrentLoadStatus = LoadStatus.INVALID;
    /**
     * A BehaviorSubject replays the latest status to each new subscriber; setCurrentLoadStatus
     * emits only when the status changes.
     */
    private BehaviorSubject<LoadStatus> mReplaySubjectLoadStatus = BehaviorSubject.create();
    private ReplaySubject<HashSet<FTItem>> mReplaySubjectOfflineServers = ReplaySubject.createWithSize(1);

    /**
     * Null until the first loadConfig call; it then emits 0 and completes once the config has been
     * parsed.
     */
    private ReplaySubject<Integer> mReplaySignalLoadConfig;
    /**
     * Holds the in-flight config request or its retry; setting a new one unsubscribes the previous
     * one.
     */
    private final SerialSubscription mCurrentLoadConfigSubscription = new SerialSubscription();
    /**
     * Set by the retry timer when no monitor() subscribers remain, so the next loadConfig call
     * restarts the fetch.
     */
    private boolean mLoadConfigRetryStopped = false;

    /**
     * Live monitor() subscribers: sendAlarms and fetch errors fan out to them, and the config
     * retry stops while this list is empty.
     */
    private ArrayList<Subscriber<? super Changes>> mSubscribers = new ArrayList<>();
    /**
     * True until the first monitor() subscription, which starts the alarm loading; later
     * subscriptions get a snapshot instead.
     */
    private boolean mSetupMonitoring = true;
    private ArrayList<String> mNotePresets = new ArrayList<>();
    /**
     * Last published offline set, kept so that an unchanged set is not published again.
     */
    private HashSet<FTItem> mOfflineServers = new HashSet<>();
    /**
     * Push-update registration created after the last page of initial alarms; it is unregistered
     * on log off.
     */
    private SubscriptionRegistration mRegistration;

    /**
     * All single alarms, kept sorted by alarm id.
     */
    private ArrayList<SingleAlarm> mAllAlarms = new ArrayList<>();
    /**
     * Top-level list sent to subscribers, holding single alarms and AlarmGroups in their natural
     * sort order; binary searches here depend on that order.
     */
    private ArrayList<Alarm> mGroupedAlarms = new ArrayList<>();

    /**
     * One batch of changes to the grouped alarm list as sent to monitor() subscribers; each entry
     * may be a single alarm or a group.
     */
    public static class Changes {
        final List<Alarm> mAdded;
        final List<Alarm> mRemoved;
        final List<Alarm> mModified;

        public Changes(List<Alarm> added, List<Alarm> removed, List<Alarm> modified) {
            mAdded = added;
            mRemoved = removed;
            mModified = modified;
        }

        public final List<Alarm> getAdded() {
            return mAdded;
        }

        public final List<Alarm> getRemoved() {
            return mRemoved;
        }

        public final List<Alarm> getModified() {
            return mModified;
        }

        @Override public String toString() {
            // Example: added alarms with ids 7 and 9 and nothing else give (added=[7,9],
            // removed=[], modified=[]).
            return String.format("(added=%s, removed=%s, modified=%s)", stringifyIds(mAdded), stringifyIds(mRemoved), stringifyIds(mModified));
        }

        /**
         * Two Changes are equal when all three lists are equal element by element and in the same
         * order.
         */
        @Override public boolean equals(Object obj) {
            if (!(obj instanceof Changes)) {
                return false;
            }

            Changes other = (Changes)obj;
            return mAdded.equals(other.mAdded) && mRemoved.equals(other.mRemoved) && mModified.equals(other.mModified);
        }

        @Override public int hashCode() {
            // Combines the three list hashes with the usual 31 multiplier, so the result matches
            // equals.
            int result = 31 + mAdded.hashCode();
            result = 31 * result + mRemoved.hashCode();
            result = 31 * result + mModified.hashCode();
            return result;
        }

        /**
         * The varargs array is wrapped in a fixed-size list view, and the other two lists are
         * immutable empty lists.
         */
        public static Changes createAdded(Alarm... added) {
            return new Changes(Arrays.asList(added), Collections.<Alarm>emptyList(), Collections.<Alarm>emptyList());
        }

        static Changes createRemoved(Alarm... removed) {
            return new Changes(Collections.<Alarm>emptyList(), Arrays.asList(removed), Collections.<Alarm>emptyList());
        }

        static Changes createModified(Alarm... modified) {
            return new Changes(Collections.<Alarm>emptyList(), Collections.<Alarm>emptyList(), Arrays.asList(modified));
        }

        private static String stringifyIds(List<Alarm> alarms) {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (Alarm alarm : alarms) {
                // The length is above 1 only once an id follows the opening bracket, so the first
                // id gets no leading comma.
                if (sb.length() > 1) {
                    sb.append(',');
                }
                sb.append(alarm.getId());
            }
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * The config fetch starts at once, so the status becomes LOADING_CONFIG during construction.
     * Failures are only logged here, because retries happen inside fetchLoadConfig.
     */
    public AlarmsService(Session session, ServerSubscription subscription, RequestQueue requestQueue, Database database) {
        Util.ParameterAssert(session);
        Util.ParameterAssert(subscription);
        Util.ParameterAssert(requestQueue);
        Util.ParameterAssert(database);

        mSession = session;
        mSubscription = subscription;
        mRequestQueue = requestQueue;

        loadConfig().subscribe(
          (result) -> {
              LOG.debug("AlarmConfig loaded");
          },
          (error) -> {
              LOG.error("AlarmConfig load failure", error);
          });

        // On log off, the push-update registration, if one was made, is handed back to the server
        // subscription.
        mSession.getDidLogOff().subscribe((username) -> {
            if (!Util.isNull(mRegistration)) {
                mSubscription.unregister(mRegistration);
            }
        });

        // The operator's saved filter is read before any monitor() call, and monitor() asserts
        // that a filter is set.
        MasterAlarmFilter savedFilter = new MasterAlarmFilter(this, database);
        savedFilter.readFilter(mSession.getOperator().getLink());
        mAlarmFilter = savedFilter;
    }

    public Session getSession() {
        return mSession;
    }

    ServerSubscription getServerSubscription() {
        return mSubscription;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public List<String> getNotePresets() {
        return mNotePresets;
    }

    public URL getDivisionUrl() {
        return mDivisionUrl;
    }

    public LoadStatus getLoadStatus() {
        return mCurrentLoadStatus;
    }

    public MasterAlarmFilter getAlarmFilter() {
        return mAlarmFilter;
    }

    public Observable<LoadStatus> getCurrentLoadStatus() {
        return mReplaySubjectLoadStatus;
    }

    /**
     * Offline servers are delivered as a set without duplicates and in no particular order.
     */
    public Observable<HashSet<FTItem>> getOfflineServers() {
        return mReplaySubjectOfflineServers;
    }

    private void setCurrentLoadStatus(LoadStatus loadStatus) {
        // Repeating the current status does nothing, so subscribers see each stage once per
        // change.
        if (mCurrentLoadStatus == loadStatus) {
            return;
        }

        mCurrentLoadStatus = loadStatus;
        mReplaySubjectLoadStatus.onNext(loadStatus);
    }

    public Observable<ConnectionStatus> getConnectionStatus() {
        return mSubscription.getConnectionStatus();
    }

    /**
     * The new filter is stored and persisted first, and every alarm in mAllAlarms is then checked
     * against both filters. An alarm matched by the old filter but not the new one is removed, and
     * one matched only by the new filter is added. Alarms matched by both or by neither are left
     * alone. No modified list is passed.
     */
    public void setAlarmFilter(MasterAlarmFilter filter) {
        MasterAlarmFilter oldFilter = mAlarmFilter;
        mAlarmFilter = filter;
        saveAlarmFilter();

        // Find all the alarms that newly match the filter and now don't match the filter
        ArrayList<SingleAlarm> alarmsToAdd = new ArrayList<>();
        ArrayList<SingleAlarm> alarmsToRemove = new ArrayList<>();
        for (SingleAlarm alarm : mAllAlarms) {
            if (oldFilter.matchesAlarm(alarm) && ! filter.matchesAlarm(alarm)) {
                alarmsToRemove.add(alarm);
            } else if (!oldFilter.matchesAlarm(alarm) && filter.matchesAlarm(alarm)) {
                alarmsToAdd.add(alarm);
            }
        }
        internalFilteredAlarms(alarmsToAdd, alarmsToRemove, null);
    }

    private Observable<Integer> loadConfig() {
        // This is memoised, so only the first call (or the first call after retries stopped)
        // starts a fetch and every later caller shares
        // the size-1 replay of 0 and its completion. A failed fetch never errors this subject, so
        // callers keep waiting while retries run.
        if (mReplaySignalLoadConfig == null) {
            setCurrentLoadStatus(LoadStatus.LOADING_CONFIG);
            mReplaySignalLoadConfig = ReplaySubject.createWithSize(1);
            mCurrentLoadConfigSubscription.set(fetchLoadConfig());
        } else if (mLoadConfigRetryStopped) {
            mLoadConfigRetryStopped = false;
            mCurrentLoadConfigSubscription.set(fetchLoadConfig());
        }

        return mReplaySignalLoadConfig;
    }

    /**
     * Fails hard when the operator has no alarms config URL, before any request is made.
     */
    private Subscription fetchLoadConfig() {
        URL url = mSession.urlForFeature("alarms", "config");
        if (url == null) {
            throw new FatalError("Can't get url for alarm configuration! It's not valid to load the alarms service if the operator doesn't have privileges for it");
        }

        return mSession
          .request(url, "GET", null)
          .subscribe(
            (response) -> {
                try {
                    // Returning here leaves mReplaySignalLoadConfig without a value, so loadConfig
                    // callers keep waiting.
                    if (response.jsonObject == null) {
                        LOG.warn("Ignoring unexpected null JSONObject when trying to load alarm config");
                        return;
                    }

                    // Without a priorities array the colour and name maps stay empty, so lookups
                    // fall back to TRANSPARENT and null.
                    JSONArray priorities = response.jsonObject.optJSONArray("priorities");
                    if (priorities != null) {
                        for (int i = 0; i < priorities.length(); i++) {
                            JSONObject priorityData = priorities.getJSONObject(i);
                            int numericPriority = priorityData.getInt("number");

                            /* Color is either an object with separate red, green and blue components, or a single
                             * integer that we can use directly. */
                            int colour;
                            Object colorObj = priorityData.get("color");
                            if (colorObj instanceof JSONObject) {
                                // Starting from 0xFF00 and shifting twice puts 0xFF in the alpha
                                // byte. Red 0x12, green 0x34 and blue 0x56 step through 0xFF12,
                                // 0xFF1234 and finally 0xFF123456, which is an opaque colour.
                                colour = 0xFF00;
                                colour += ((JSONObject)colorObj).getInt("red");
                                colour <<= 8;
                                colour += ((JSONObject)colorObj).getInt("green");
                                colour <<= 8;
                                colour += ((JSONObject)colorObj).getInt("blue");
                            } else {
                                // A plain value is used as the colour int unchanged.
                                colour = (int)colorObj;
                            }

                            mAlarmPriorityColorsByNumericPriority.put(numericPriority, colour);
                            mAlarmPriorityNamesByNumericPriority.put(numericPriority, priorityData.getString("name"));
                        }
                    }

                    JSONArray notePresets;
                    // When notePresets is present it wins even if its value is not an array;
                    // optJSONArray then gives null and no presets are added. Otherwise notes is
                    // read.
                    if (response.jsonObject.has("notePresets")) {
                        notePresets = response.jsonObject.optJSONArray("notePresets");
                    } else {
                        notePresets = response.jsonObject.optJSONArray("notes");
                    }

                    if (notePresets != null) {
                        for (int i = 0; i < notePresets.length(); i++) {
                            // getNotePresets returns this same list, not a copy.
                            mNotePresets.add(notePresets.getString(i));
                        }
                    }

                    // When a divisions link is present, it goes through SearchService's
                    // appendTop100ToQuery before its URL is kept for loadAlarmDivisions.
                    Link top100Divisions = Link.create(response.jsonObject.optJSONObject("divisions"));
                    if (top100Divisions != null) {
                        mDivisionUrl = SearchService.Companion.appendTop100ToQuery(top100Divisions).getUrl();
                    }

                    // The signal is emitted only after colours, presets and mDivisionUrl are
                    // stored, so loadConfig subscribers can read them straight away.
                    setCurrentLoadStatus(LoadStatus.LOADED_CONFIG);
                    mReplaySignalLoadConfig.onNext(0);
                    mReplaySignalLoadConfig.onCompleted();
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new FatalError("Load Config failure");
                }
            },
            (error) -> {
                LOG.error("fetchLoadConfig failed", error);

                // Retries run on the main looper every 5000 ms. They go on only while at least one
                // monitor() subscriber exists, so with none the config stays unloaded until
                // something calls loadConfig again.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    /*
                     * If nobody has subscribed we don't want to keep loading data...
                     */
                    if (mSubscribers.isEmpty()) {
                        mLoadConfigRetryStopped = true;
                        return;
                    }

                    mCurrentLoadConfigSubscription.set(fetchLoadConfig());
                }, 5000);
            });
    }

    /**
     * Unknown priorities, including every priority before the config has loaded, are drawn as
     * Color.TRANSPARENT.
     */
    public int getAlarmPriorityColorForNumericPriority(int number) {
        Integer color = mAlarmPriorityColorsByNumericPriority.get(number);
        if (color == null) {
            return Color.TRANSPARENT;
        }

        return color;
    }

    /**
     * Returns null for a priority the config did not list.
     */
    public String getAlarmPriorityNameForNumericPriority(int number) {
        return mAlarmPriorityNamesByNumericPriority.get(number);
    }

    /**
     * LOADING_DIVISIONS is set as soon as this is called, before anything subscribes. The division
     * request waits for the config signal, so mDivisionUrl has already been read from the config.
     * A failed division load is retried once, and LOADED_DIVISIONS is set for each result.
     */
    public Observable<Map<String, Division>> loadAlarmDivisions() {
        setCurrentLoadStatus(LoadStatus.LOADING_DIVISIONS);

        return loadConfig().flatMap(integer -> {
            try {
                return mSession.loadDivisionsWithURL(mDivisionUrl)
                  .retry(1)
                  .flatMap(result -> {
                      setCurrentLoadStatus(LoadStatus.LOADED_DIVISIONS);
                      return Observable.just(result);
                  });
            } catch (JSONException e) {
                e.printStackTrace();
                return Observable.error(e);
            }
        });
    }

    List<Alarm> getGroupedAlarms() {
        return mGroupedAlarms;
    }

    /**
     * Fetches one alarm straight from its link without touching the local lists. The response
     * passes through ExpectHttpStatusCode(200) before parsing, and unparsable JSON becomes an
     * error value.
     */
    public Observable<Alarm> getAlarm(Link alarmLink) {
        Util.ParameterAssert(alarmLink);

        return mSession
          .getWithURL(alarmLink.getUrl())
          .lift(new ExpectHttpStatusCode<>(200))
          .flatMap(response -> {
              try {
                  return Observable.just(new SingleAlarm(response.jsonObject));
              } catch (JSONException e) {
                  e.printStackTrace();
                  return Observable.<Alarm>error(e);
              }
          });
    }

    /**
     * Only tells the server that the alarm was viewed, with the current time and comment; the
     * local lists are not changed.
     */
    public void viewAlarm(SingleAlarm alarm, String comment) {
        Util.ParameterAssert(alarm);
        Util.ParameterAssert(alarm.getView());

        List<Link> links = Collections.singletonList(alarm.getView());
        Date time = new Date();
        updateAlarmsByLinks(links, time, comment);
    }

    public void updateAlarm(SingleAlarm alarm, String comment) {
        List<SingleAlarm> alarms = Collections.singletonList(alarm);
        updateAlarms(alarms, comment);
    }

    /**
     * Each alarm is copied and given a COMMENT history entry. The copies go through
     * didReceiveAlarmUpdates with adding disabled, so subscribers see the change before the server
     * request is queued. Each alarm's comment link becomes the POST target.
     */
    public void updateAlarms(List<SingleAlarm> alarms, String comment) {
        Util.ParameterAssert(alarms);

        ArrayList<SingleAlarm> updatedAlarms = new ArrayList<>();
        ArrayList<Link> links = new ArrayList<>();

        final Date time = new Date();
        for (SingleAlarm alarm : alarms) {
            Util.Assert(alarm.getComment() != null, "alarm comment link is missing!");

            SingleAlarm singleAlarmCopy = alarm.copy();
            singleAlarmCopy.addActionToHistory(time, comment, AlarmHistoryEntry.AlarmHistoryAction.COMMENT);
            updatedAlarms.add(singleAlarmCopy);
            links.add(alarm.getComment());
        }

        didReceiveAlarmUpdates(updatedAlarms, false);

        updateAlarmsByLinks(links, time, comment);
    }

    public void acknowledgeAlarm(SingleAlarm alarm, String comment) {
        List<SingleAlarm> alarms = Collections.singletonList(alarm);
        acknowledgeAlarms(alarms, comment);
    }

    public void acknowledgeAlarms(List<SingleAlarm> alarms, String comment) {
        Util.ParameterAssert(alarms);

        ArrayList<SingleAlarm> updatedAlarms = new ArrayList<>();
        ArrayList<Link> links = new ArrayList<>();
        Date time = new Date();

        for (SingleAlarm alarm : alarms) {
            Link ackLink;
            // A null or empty comment selects the plain acknowledge link; otherwise the
            // with-comment link is used.
            if (Util.isNullOrEmpty(comment)) {
                ackLink = alarm.getAcknowledge();
            } else {
                ackLink = alarm.getAcknowledgeWithComment();
            }
            Util.Assert(ackLink != null, "alarm acknowledge link is missing!");

            // The copy is marked ACKNOWLEDGED and loses both acknowledge links, so the local alarm
            // no longer offers acknowledging. It also gets an ACKNOWLEDGE history entry timed like
            // the request.
            SingleAlarm singleAlarmCopy = alarm.copy();
            singleAlarmCopy.setState(Alarm.AlarmState.ACKNOWLEDGED);
            singleAlarmCopy.setAcknowledgeWithComment(null);
            singleAlarmCopy.setAcknowledge(null);
            singleAlarmCopy.addActionToHistory(time, comment, AlarmHistoryEntry.AlarmHistoryAction.ACKNOWLEDGE);
            updatedAlarms.add(singleAlarmCopy);
            links.add(ackLink);
        }

        didReceiveAlarmUpdates(updatedAlarms, false);

        updateAlarmsByLinks(links, time, comment);
    }

    public void processAlarm(SingleAlarm alarm, String comment) {
        List<SingleAlarm> alarms = Collections.singletonList(alarm);
        processAlarms(alarms, comment);
    }

    public void processAlarms(List<SingleAlarm> alarms, String comment) {
        Util.ParameterAssert(alarms);

        ArrayList<SingleAlarm> updatedAlarms = new ArrayList<>();
        ArrayList<Link> links = new ArrayList<>();
        Date time = new Date();

        for (SingleAlarm alarm : alarms) {
            Link link;
            if (Util.isNullOrEmpty(comment)) {
                link = alarm.getProcess();
            } else {
                link = alarm.getProcessWithComment();
            }
            Util.Assert(link != null, "alarm process link is missing!");

            // The copy is set to PROCESSED, which makes didReceiveAlarmUpdates drop it from
            // mAllAlarms and report it removed.
            SingleAlarm singleAlarmCopy = alarm.copy();
            singleAlarmCopy.setState(Alarm.AlarmState.PROCESSED);
            singleAlarmCopy.setProcessWithComment(null);
            singleAlarmCopy.setProcess(null);
            updatedAlarms.add(singleAlarmCopy);
            links.add(link);
        }

        didReceiveAlarmUpdates(updatedAlarms, false);

        updateAlarmsByLinks(links, time, comment);
    }

    /**
     * Queues the server calls for an action. With more than one link and a batch URL, one POST to
     * the batch URL carries every alarm URL under hrefs; otherwise each link gets its own POST
     * with the same body. Example: three alarms acknowledged with comment ok queue one POST
     * holding time, comment and three hrefs. A JSONException while building the body only prints a
     * stack trace, and nothing is queued.
     */
    private void updateAlarmsByLinks(List<Link> links, Date date, String comment) {
        Util.ParameterAssert(links);
        Util.ParameterAssert(links.size() != 0);

        try {
            String dateString = Util.stringFromDate(date);
            JSONObject body = new JSONObject();
            body.put("time", dateString);
            if (!Util.isNullOrEmpty(comment)) {
                body.put("comment", comment);
            }

            URL batchUrl = mSession.urlForFeature("alarms", "batch");
            if ((links.size() > 1) && !Util.isNull(batchUrl)) {
                List<String> alarmUrls = new ArrayList<>();
                for (Link alarm : links) {
                    alarmUrls.add(alarm.getUrl().toString());
                }

                body.put("hrefs", new JSONArray(alarmUrls));
                mRequestQueue.enqueueRequest(batchUrl, "POST", body);
            } else {
                for (Link link : links) {
                    List<URL> alarmUrls = Collections.singletonList(link.getUrl());
                    mRequestQueue.enqueueRequests(alarmUrls, "POST", body);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Note: Keep this method package-scoped for unit tests
    void ut_setFilteredAlarms(List<Alarm> alarms) {
        // Input that is not already in natural sort order is rejected with FatalError, because
        // binary searches on mGroupedAlarms depend on that order.
        List<Alarm> sortedAlarms = new ArrayList<Alarm>(alarms);
        Collections.sort(sortedAlarms);

        if (!alarms.equals(sortedAlarms)) {
            throw new FatalError("array passed to ut_setFilteredAlarms was not sorted correctly!");
        }

        mGroupedAlarms = (ArrayList<Alarm>)sortedAlarms;
    }

    // Note: Keep this method package-scoped for unit tests
    void ut_setAllAlarms(List<SingleAlarm> alarms) {
        // mAllAlarms gets an id-sorted copy, while mGroupedAlarms keeps the order the alarms were
        // given in.
        mAllAlarms = new ArrayList<>(alarms);
        Collections.sort(mAllAlarms, Alarm.alarmIdComparator);
        mGroupedAlarms = new ArrayList<Alarm>(alarms);
    }

    // Note: Keep this method package-scoped for unit tests
    List<SingleAlarm> ut_getAllAlarms() {
        return mAllAlarms;
    }

    /**
     * Sorts the matching ids by where they sit in currentAlarms. Ids of top-level single alarms go
     * into topLevelIds, and each group with matching members is paired with those member ids in
     * groupItemIds. Both outputs must start empty, a group's own id is never matched, and only one
     * level of grouping is searched. Example: ids {a,b} against [a, G(b,c)] give topLevelIds {a}
     * and groupItemIds [(G,{b})].
     */
    private static void locateAlarmIds(List<Alarm> currentAlarms, Set alarmIds, Set<String> topLevelIds, List<NonNullTuple<AlarmGroup, HashSet<String>>> groupItemIds) {
        Util.ParameterAssert(currentAlarms);
        Util.ParameterAssert(alarmIds);
        Util.ParameterAssert(topLevelIds.size() == 0);
        Util.ParameterAssert(groupItemIds.size() == 0);

        HashSet<String> foundIds = new HashSet<>();
        for (final Alarm alarm : currentAlarms) {
            if (alarm.isGroup()) {
                AlarmGroup group = (AlarmGroup)alarm;
                HashSet<String> parentGroups = new HashSet<>();
                for (final Alarm groupAlarm : group.getAlarms()) {
                    if (alarmIds.contains(groupAlarm.getId())) {
                        foundIds.add(groupAlarm.getId());
                        parentGroups.add(groupAlarm.getId());
                    }
                }

                if (parentGroups.size() > 0) {
                    groupItemIds.add(new NonNullTuple(group, parentGroups));
                }
            } else if (alarmIds.contains(alarm.getId())) {
                foundIds.add(alarm.getId());
                topLevelIds.add(alarm.getId());
            }
        }
    }

    /**
     * Merges alarm states from the server or from local actions into mAllAlarms and sorts each
     * alarm into added, removed or modified for the grouped view. updateFrom receives
     * allowAddingToAllAlarms, forced to true for PROCESSED alarms. A PROCESSED alarm that is not
     * yet known is ignored entirely.
     */
    void didReceiveAlarmUpdates(List<SingleAlarm> alarms, boolean allowAddingToAllAlarms) {
        Util.ParameterAssert(alarms);

        ArrayList<SingleAlarm> addedAlarmsList = new ArrayList<>();
        ArrayList<SingleAlarm> removedAlarmsList = new ArrayList<>();
        ArrayList<SingleAlarm> modifiedAlarmsList = new ArrayList<>();

        for (SingleAlarm newAlarm : alarms) {
            SingleAlarm foundAlarm;
            // mAllAlarms stays sorted by id, so a binary search finds any existing entry.
            int oldAlarmIndex = Collections.binarySearch(mAllAlarms, newAlarm, Alarm.alarmIdComparator);
            Alarm.AlarmState newState = newAlarm.getState();
            boolean shouldRemove = newState == Alarm.AlarmState.PROCESSED;

            if (oldAlarmIndex >= 0) {
                // Update the alarm with new info. This will update in-place the version of the alarm in allAlarms,
                // but also will update the single alarm in grouped alarms.
                foundAlarm = mAllAlarms.get(oldAlarmIndex);
                foundAlarm.updateFrom(newAlarm, allowAddingToAllAlarms || shouldRemove);

                if (shouldRemove) {
                    // Remove the old alarm from the allAlarms list
                    removedAlarmsList.add(foundAlarm);
                    mAllAlarms.remove(oldAlarmIndex);
                }
            } else {
                foundAlarm = newAlarm;
            }

            if (!shouldRemove) {
                // Update the master alarms list
                int newAlarmIndex = Collections.binarySearch(mAllAlarms, newAlarm, Alarm.alarmIdComparator);
                if (newAlarmIndex < 0) {
                    mAllAlarms.add(~newAlarmIndex, foundAlarm);
                }

                // Only include the alarm if it matches the filter. It may have been modified to not match the filter
                if (!mAlarmFilter.matchesAlarm(foundAlarm)) {
                    removedAlarmsList.add(foundAlarm);
                    continue;
                }

                // Determine whether the alarm is new or modified. It's new if it's not included in the grouped alarms.
                if (groupedAlarmsDoesNotIncludeAlarm(newAlarm)) {
                    // Stops an alarm listed twice in one batch from being added twice.
                    if (!addedAlarmsList.contains(newAlarm)) {
                        addedAlarmsList.add(newAlarm);
                    }
                } else {
                    modifiedAlarmsList.add(newAlarm);
                }
            }
        }

        // The removed list also holds alarms that just stopped matching the filter, even ones
        // never in mGroupedAlarms; internalFilteredAlarms reports only the entries it actually
        // finds there.
        internalFilteredAlarms(addedAlarmsList, removedAlarmsList, modifiedAlarmsList);
    }

    /**
     * Applies added, then removed, then modified single alarms to mGroupedAlarms and sends one
     * Changes with the top-level entries that result. A change may be reported under a different
     * kind. An added alarm that joins a group is reported through the group, and removing some
     * members of a group reports the group as modified. setAlarmFilter passes null for modified.
     */
    private void internalFilteredAlarms(List<SingleAlarm> addedAlarms, List<SingleAlarm> removedAlarms, List<SingleAlarm> modifiedAlarms) {
        // LinkedHashSet keeps insertion order and gives hash-based lookups for contains
        Set<Alarm> addedAlarmsSet = new LinkedHashSet<>();
        Set<Alarm> removedAlarmsSet = new LinkedHashSet<>();
        Set<Alarm> modifiedAlarmsSet = new LinkedHashSet<>();

        // Handle all added: join an existing matching group, otherwise insert sorted
        if (!Util.isNullOrEmpty(addedAlarms)) {
            for (final SingleAlarm singleAlarm : addedAlarms) {
                if (singleAlarm.getState() == Alarm.AlarmState.PROCESSED) {
                    // We do not add processed alarms to the grouped alarms
                    continue;
                }

                // Linear scan for the first top-level entry with the same division, type and
                // source; that entry, single or group, absorbs the new alarm.
                int existingGroupIndex = -1;
                for (int i = 0; i < mGroupedAlarms.size(); i++) {
                    Alarm groupedAlarm = mGroupedAlarms.get(i);
                    if (Util.nullFalseAwareEquals(singleAlarm.getDivision(), groupedAlarm.getDivision())
                      && Util.nullFalseAwareEquals(singleAlarm.getType(), groupedAlarm.getType())
                      && Util.nullFalseAwareEquals(singleAlarm.getSource(), groupedAlarm.getSource())) {
                        existingGroupIndex = i;
                        break;
                    }
                }

                if (existingGroupIndex < 0) {
                    // No existing group to add to
                    int newAlarmIdx = Collections.binarySearch(mGroupedAlarms, singleAlarm);
                    mGroupedAlarms.add(~newAlarmIdx, singleAlarm);
                    addedAlarmsSet.add(singleAlarm);
                } else {
                    Alarm firstAlarm = mGroupedAlarms.get(existingGroupIndex);
                    AlarmGroup group = firstAlarm.groupAndAddAlarm(singleAlarm);
                    // The old entry is taken out before the group is placed, because the group may
                    // sort differently from it.
                    mGroupedAlarms.remove(existingGroupIndex);
                    int newAlarmIdx = Collections.binarySearch(mGroupedAlarms, group);
                    // The group replaces the first alarm in the array
                    mGroupedAlarms.add(~newAlarmIdx, group);

                    if (firstAlarm.equals(group) && !addedAlarmsSet.contains(group)) {
                        // Group was unchanged
                        modifiedAlarmsSet.add(group);
                    } else if (addedAlarmsSet.contains(firstAlarm)) {
                        // Group was created in this round
                        addedAlarmsSet.remove(firstAlarm);
                        addedAlarmsSet.add(group);
                    } else {
                        // Group has been updated from the original added alarm
                        addedAlarmsSet.add(group);
                        removedAlarmsSet.add(firstAlarm);
                    }
                }
            }
        }

        // Handle all removed
        if (!Util.isNullOrEmpty(removedAlarms)) {
            // The ids are collected so the grouped list is searched once for all removals.
            HashSet<String> alarmIds = new HashSet<>();
            for (SingleAlarm removed : removedAlarms) {
                alarmIds.add(removed.getId());
            }

            // Removing alarms from a group may still leave alarms in that group.
            // Such a group is then categorised as 'modified'.
            HashSet<String> removeTopLevelIds = new HashSet<>();
            ArrayList<NonNullTuple<AlarmGroup, HashSet<String>>> groupItemIds = new ArrayList<>();
            locateAlarmIds(mGroupedAlarms, alarmIds, removeTopLevelIds, groupItemIds);

            for (final NonNullTuple<AlarmGroup, HashSet<String>> data : groupItemIds) {
                AlarmGroup group = data.item1;
                HashSet<String> alarmsToRemove = data.item2;

                Util.ParameterAssert(alarmsToRemove.size() > 0, "Request to remove 0 ids from an alarm group!");
                group.removeAlarms(alarmsToRemove);
                if (group.getAlarmCount() == 0) {
                    // Group is empty, remove the group
                    removeTopLevelIds.add(group.getId());
                } else {
                    // Update the group via modified
                    modifiedAlarmsSet.add(group);
                }
            }

            // Walking with the iterator lets entries be dropped during the loop; groups emptied
            // above are removed here as well, because their ids were added to removeTopLevelIds.
            for (Iterator<Alarm> iterator = mGroupedAlarms.iterator(); iterator.hasNext(); ) {
                Alarm alarm = iterator.next();
                if (removeTopLevelIds.contains(alarm.getId())) {
                    removedAlarmsSet.add(alarm);
                    iterator.remove();
                }
            }
        }

        // Handle all modified
        if (!Util.isNullOrEmpty(modifiedAlarms)) {
            // Modified entries are taken out and reinserted, because the change may move them in
            // the sort order.
            HashSet<String> alarmIds = new HashSet<>();
            for (SingleAlarm singleAlarm : modifiedAlarms) {
                alarmIds.add(singleAlarm.getId());
            }

            HashSet<String> modifiedTopLevelIds = new HashSet<>();
            ArrayList<NonNullTuple<AlarmGroup, HashSet<String>>> groupItemIds = new ArrayList<>();
            locateAlarmIds(mGroupedAlarms, alarmIds, modifiedTopLevelIds, groupItemIds);

            final ArrayList<Alarm> removedAndUpdated = new ArrayList<>();

            for (final NonNullTuple<AlarmGroup, HashSet<String>> data : groupItemIds) {
                AlarmGroup group = data.item1;
                HashSet<String> alarmIdsToUpdate = data.item2;

                // The group leaves the list before didModifyAlarms changes it, so the rest of the
                // list stays sorted for the reinsertion search below.
                mGroupedAlarms.remove(collectionIndexForAlarmId(group.getId()));
                group.didModifyAlarms(alarmIdsToUpdate);
                removedAndUpdated.add(group);
            }

            for (String alarmId : modifiedTopLevelIds) {
                final int collectionIndex = collectionIndexForAlarmId(alarmId);
                Alarm theAlarm = mGroupedAlarms.get(collectionIndex);
                mGroupedAlarms.remove(collectionIndex);
                removedAndUpdated.add(theAlarm);
            }

            for (Alarm data : removedAndUpdated) {
                // An entry whose state is now PROCESSED is reported removed and not put back.
                if (Alarm.AlarmState.PROCESSED.equals(data.getState())) {
                    removedAlarmsSet.add(data);
                } else {
                    modifiedAlarmsSet.add(data);
                    int newAlarmIdx = Collections.binarySearch(mGroupedAlarms, data);
                    mGroupedAlarms.add(~newAlarmIdx, data);
                }
            }
        }

        // The LinkedHashSets drop duplicates of entries touched by several steps and keep
        // first-seen order in each list.
        sendAlarms(new ArrayList<>(addedAlarmsSet), new ArrayList<>(removedAlarmsSet), new ArrayList<>(modifiedAlarmsSet));
    }

    private void sendAlarms(List<Alarm> addedAlarms, List<Alarm> removedAlarms, List<Alarm> modifiedAlarms) {
        Changes changes = new Changes(addedAlarms, removedAlarms, modifiedAlarms);
        // Iterating a copy lets a subscriber unsubscribe during onNext, which removes it from
        // mSubscribers, without breaking the loop.
        for (Subscriber<? super Changes> subscriber : new ArrayList<>(mSubscribers)) {
            subscriber.onNext(changes);
        }
    }

    /**
     * Linear search by id. It is only called with ids just found by locateAlarmIds, and a miss is
     * fatal.
     */
    private int collectionIndexForAlarmId(String alarmId) {
        for (int i = 0; i < mGroupedAlarms.size(); i++) {
            if (mGroupedAlarms.get(i).getId().equals(alarmId)) {
                return i;
            }
        }
        throw new FatalError("Logic error: collectionIndexForAlarmId should only be called with an alarmId which we know is in the list");
    }

    /**
     * Every subscription registers its subscriber until that subscriber unsubscribes. The first
     * subscription starts loading: divisions, which wait on the config, when a division filter is
     * set, otherwise the config alone, and then the first alarm page. Its alarms arrive as added
     * changes page by page. Later subscriptions start nothing and receive the live mGroupedAlarms
     * list itself as one added Changes.
     */
    public Observable<Changes> monitor() {
        Util.ParameterAssert(mAlarmFilter);

        return Observable.create(subscriber -> {
            mSubscribers.add(subscriber);
            subscriber.add(Subscriptions.create(() -> mSubscribers.remove(subscriber)));

            if (!mSetupMonitoring) {
                subscriber.onNext(new Changes(mGroupedAlarms, new ArrayList<Alarm>(), new ArrayList<Alarm>()));
            }

            if (mSetupMonitoring) {
                mSetupMonitoring = false;

                Observable<?> observable;
                // The DIVISION filter is cast to AlarmDivisionFilter.
                AlarmDivisionFilter divisionFilter = (AlarmDivisionFilter)mAlarmFilter.getFilter(MasterAlarmFilter.FilterType.DIVISION);

                if (divisionFilter.isFilterSet()) {
                    observable = loadAlarmDivisions();
                } else {
                    observable = loadConfig();
                }

                observable.subscribe(
                  (result) -> {
                      setCurrentLoadStatus(LoadStatus.LOADING_INITIAL_ALARMS);
                      fetchAlarms(mSession.urlForFeature("alarms", "alarms"));
                  },
                  (error) -> {
                      // Load errors are only logged here and do not reach the subscriber.
                      LOG.error(error.getMessage(), error);
                  });
            }
        });
    }

    /**
     * Null input yields an empty list, so callers can pass optJSONArray results for absent keys
     * directly.
     */
    private static ArrayList<SingleAlarm> mapAlarms(JSONArray theSourceAlarms) {
        ArrayList<SingleAlarm> destinationArray = new ArrayList<>();

        if (theSourceAlarms == null) {
            return destinationArray;
        }

        for (int i = 0; i < theSourceAlarms.length(); i++) {
            JSONObject alarm = theSourceAlarms.optJSONObject(i);
            try {
                destinationArray.add(new SingleAlarm(alarm));
            } catch (JSONException ex) {
                LOG.warn("Can't deserialize alarm from data: {}", alarm);
                /* We don't quit just because the alarm wasn't loaded correctly */
            }
        }

        return destinationArray;
    }

    /**
     * A null array counts as no servers, so a response without offlineServers publishes an empty
     * set if servers were offline before. Entries that are not objects are skipped.
     */
    private void updateOfflineServers(JSONArray offlineServers) {
        // Only publish the servers if they differ from the previous ones
        HashSet<FTItem> newOfflineServers = new HashSet<>();

        if (!Util.isNull(offlineServers)) {
            for (int i = 0; i < offlineServers.length(); i++) {
                JSONObject offlineServer = offlineServers.optJSONObject(i);
                if (offlineServer != null) {
                    FTItem server = new FTItem(offlineServer);
                    newOfflineServers.add(server);
                }
            }
        }

        if (!mOfflineServers.equals(newOfflineServers)) {
            mOfflineServers = newOfflineServers;
            mReplaySubjectOfflineServers.onNext(newOfflineServers);
        }
    }

    /**
     * Loads one page of alarms and follows the next link recursively until none is left, merging
     * each page with adding enabled. After the last page it sets LOADED_INITIAL_ALARMS and
     * registers for pushed updates from the updates link. A failed page request is forwarded as
     * onError to every monitor subscriber.
     */
    private void fetchAlarms(URL url) {
        Util.ParameterAssert(url);

        LOG.debug("Alarms: fetchAlarms(\"{}\")", url);

        mSession
          .request(url, "GET", null)
          .lift(new ExpectHttpStatusCode<>(200))
          .subscribe(
            response -> {
                if (response.jsonObject == null) {
                    LOG.warn("Ignoring unexpected null JsonObject returned from fetchAlarms!");
                    return;
                }

                didReceiveAlarmUpdates(mapAlarms(response.jsonObject.optJSONArray("alarms")), true);
                updateOfflineServers(response.jsonObject.optJSONArray("offlineServers"));

                Link next = Link.create(response.jsonObject.opt("next"));
                if (next != null) {
                    fetchAlarms(next.getUrl());
                } else {
                    setCurrentLoadStatus(LoadStatus.LOADED_INITIAL_ALARMS);

                    // mRegistration is kept so the log-off handler can unregister it.
                    Link alarmUpdateLink = new Link(response.jsonObject.optJSONObject("updates"));
                    mRegistration = mSubscription.monitorURL(alarmUpdateLink.getUrl());
                    mRegistration
                      .asObservable()
                      .subscribe(result -> {
                          LOG.debug("Did receive updates {}", result);
                          updateOfflineServers(result.optJSONArray("offlineServers"));

                          List<SingleAlarm> alarmswrapped;
                          JSONArray updatedAlarms = result.optJSONArray("updates");
                          if (updatedAlarms == null) {
                              /* Updates are split into separate added, modified and removed arrays */
                              alarmswrapped = new ArrayList<>();
                              alarmswrapped.addAll(mapAlarms(result.optJSONArray("added")));
                              alarmswrapped.addAll(mapAlarms(result.optJSONArray("modified")));
                              alarmswrapped.addAll(mapAlarms(result.optJSONArray("removed")));
                          } else {
                              alarmswrapped = mapAlarms(updatedAlarms);
                          }
                          // All arrays are merged in one call with adding enabled. Removal is
                          // decided by each alarm's state, so an entry in removed only leaves
                          // mAllAlarms when it is PROCESSED.
                          didReceiveAlarmUpdates(alarmswrapped, true);
                      });
                }
            },
            (error) -> {
                // Iterates a copy because subscribers may remove themselves from mSubscribers when
                // they receive onError.
                for (Subscriber subscriber : new ArrayList<>(mSubscribers)) {
                    subscriber.onError(error);
                }
            }
          );
    }

    /**
     * True when no top-level single alarm and no member of a top-level group has this id; only one
     * level of nesting is checked.
     */
    private boolean groupedAlarmsDoesNotIncludeAlarm(Alarm theNewAlarm) {
        Util.ParameterAssert(theNewAlarm);

        for (Alarm theGroupedAlarm : mGroupedAlarms) {
            if (theGroupedAlarm.isGroup()) {
                for (Alarm theGroupedAlarm2 : ((AlarmGroup)theGroupedAlarm).getAlarms()) {
                    if (theGroupedAlarm2.getId().equals(theNewAlarm.getId())) {
                        return false;
                    }
                }
            } else {
                if (theGroupedAlarm.getId().equals(theNewAlarm.getId())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stored under the operator's link, the same key the constructor reads the filter back with.
     */
    private void saveAlarmFilter() {
        mAlarmFilter.writeFilter(mSession.getOperator().getLink());
    }

    /**
     * Searches the top-level grouped list first, comparing against the key by natural order, then
     * all single alarms by id, and returns null if neither holds it. Alarms inside groups are
     * therefore found through mAllAlarms.
     */
    public Alarm lookupAlarm(AlarmKey id) {
        int groupIndex = Collections.binarySearch(mGroupedAlarms, id);
        if (groupIndex >= 0) {
            return mGroupedAlarms.get(groupIndex);
        }

        int alarmIndex = Collections.binarySearch(mAllAlarms, id, Alarm.alarmIdComparator);
        if (alarmIndex >= 0) {
            return mAllAlarms.get(alarmIndex);
        }

        return null;
    }
}
