/*
 * Keeps one server-side subscription that maps registration ids to URLs, long-polls it for changes
 * and passes each JSON update to the matching registration. A registration starts as pending and
 * becomes active only after a POST of the id-to-URL map succeeds. Unregistering an active
 * registration moves it to the cancelled list, so the next POST sends its id with an empty string.
 * The first POST answered with 201 supplies the subscription link and the first poll link, and
 * starts a loop of GET requests chained by timers on the Android main thread. Status changes go
 * out on a BehaviorSubject, and a session logoff triggers close.
 */
package com.mellarel.security.commandcentremobile.services;

import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.ExpectHttpStatusCode;
import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.InvalidHttpStatusCodeException;
import com.mellarel.security.commandcentremobile.JsonHttpResponse;
import com.mellarel.security.commandcentremobile.common.ConnectionStatus;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.common.Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscription;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.SerialSubscription;

public class ServerSubscription {

    private static final Logger LOG = LoggerFactory.getLogger(ServerSubscription.class);

    /**
     * Replays the latest status to each new subscriber; values are pushed only through
     * setSubscriptionStatus, apart from the completion sent in close.
     */
    protected final BehaviorSubject<ConnectionStatus> mStatusSubject;
    private ConnectionStatus mStatus = ConnectionStatus.OFFLINE;
    /**
     * Emits only on a real change, so subscribers never see the same status twice in a row.
     */
    private void setSubscriptionStatus(ConnectionStatus status) {
        if (mStatus != status) {
            mStatus = status;
            mStatusSubject.onNext(mStatus);
        }
    }

    private final Session mSession;
    private boolean mClosed = false;
    /**
     * True while a poll loop is running or scheduled; update checks it so that a successful POST
     * starts a second loop only when none is running.
     */
    private boolean mPolling;
    /**
     * Source of registration ids; they are decimal strings starting at "1" and are never reused by
     * this instance.
     */
    private int mNextRegistrationId;
    /**
     * Null until a POST is answered with 201, and null again after close; it decides whether
     * update posts to the feature URL or to this link.
     */
    private Link mSubscriptionLink;
    /**
     * Link the poll loop fetches next; it is set from the 201 Location header and then from each
     * response's "next" object.
     */
    private Link mNextUpdateLink;
    /**
     * New registrations not yet sent to the server.
     */
    private ArrayList<SubscriptionRegistration> mPendingRegistrations;
    /**
     * Registrations the server has accepted; only these receive poll data.
     */
    private ArrayList<SubscriptionRegistration> mActiveRegistrations;
    /**
     * Registrations removed since the last successful POST; each is sent once with an empty URL.
     */
    private ArrayList<SubscriptionRegistration> mCancelledRegistrations;
    /**
     * Holds the in-flight poll GET; setting a new one unsubscribes the previous one, so close can
     * cancel the current request.
     */
    private final SerialSubscription mCurrentFetchUpdate = new SerialSubscription();
    /**
     * Holds the in-flight modify POST started by updateSubscription; setting a new one
     * unsubscribes the previous one.
     */
    private final SerialSubscription mCurrentModifySubscription = new SerialSubscription();
    private final Subscription mSessionDidLogoff;

    public ServerSubscription(Session session)
    {
        Util.ParameterAssert(session);
        mStatusSubject = BehaviorSubject.create(ConnectionStatus.OFFLINE);
        setSubscriptionStatus(mStatus);
        mSession = session;
        mClosed = false;
        mPolling = false;
        mNextRegistrationId = 1;
        mSubscriptionLink = null;
        mNextUpdateLink = null;
        mPendingRegistrations = new ArrayList<>();
        mActiveRegistrations = new ArrayList<>();
        mCancelledRegistrations = new ArrayList<>();
        // Any logoff of the session closes this subscription; the handle is released in close.
        mSessionDidLogoff = session.getDidLogOff().subscribe(s -> close());
    }

    /**
     * Registers the URL and posts the change at once, so the caller gets a registration that is
     * already on its way to the server.
     */
    public SubscriptionRegistration monitorURL(URL url) {
        SubscriptionRegistration registration = registerURL(url);
        updateSubscription();
        return registration;
    }

    public void unmonitorRegistration(SubscriptionRegistration registration) {
        unregister(registration);
        // This POST is not stored in mCurrentModifySubscription, so a later updateSubscription or
        // close does not cancel it.
        update().subscribe(
                json -> {},
                e -> LOG.error("error updating server subscriptions", e)
        );
    }

    public SubscriptionRegistration registerURL(URL url) {
        Util.ParameterAssert(url);
        // Locale.US keeps the digits ASCII; for example, with the counter at 1 the id is "1" and
        // the counter moves on to 2.
        String subId = String.format(Locale.US, "%d", mNextRegistrationId++);
        SubscriptionRegistration subscription = new SubscriptionRegistration(subId, url);
        mPendingRegistrations.add(subscription);
        return subscription;
    }

    public void unregister(SubscriptionRegistration subscription) {
        Util.ParameterAssert(subscription);
        // A pending registration was never sent, so it is simply dropped; matching uses isEqual
        // (URL and id), and completion is sent to the object passed in.
        for (int i = 0; i < mPendingRegistrations.size(); i++) {
            if (mPendingRegistrations.get(i).isEqual(subscription)) {
                subscription.onCompleted();
                mPendingRegistrations.remove(i);
                LOG.info("subscription: cancelled subscribing to {}",
                        subscription.getUrl());
                break;
            }
        }
        // An active registration is known to the server, so it is queued as cancelled to be
        // removed on the next POST.
        for (int i = 0; i < mActiveRegistrations.size(); i++) {
            if (mActiveRegistrations.get(i).isEqual(subscription)) {
                subscription.onCompleted();
                mActiveRegistrations.remove(i);
                mCancelledRegistrations.add(subscription);
                LOG.info("subscription: unsubscribed from {}", subscription.getUrl());
                break;
            }
        }
    }

    /**
     * registers any updates to the subscription that has occurred between now and the next
     * poll tick w/ the server.  Needs to be called on the UI thread.
     */
    public void updateSubscription() {
        Subscription subscription = update().subscribe(
                json -> {},
                e -> LOG.error("error updating server subscriptions", e)
        );
        // Replacing the serial subscription unsubscribes any earlier modify request still in
        // flight.
        mCurrentModifySubscription.set(subscription);
    }

    Observable<ConnectionStatus> getConnectionStatus() {
        return mStatusSubject;
    }

    public void close() {
        // Later poll timers check this flag in fetchUpdatesFromLink, so they stop instead of
        // issuing new requests.
        mClosed = true;
        setSubscriptionStatus(ConnectionStatus.OFFLINE);
        mStatusSubject.onCompleted();
        mPolling = false;
        mActiveRegistrations.clear();
        mPendingRegistrations.clear();
        mCancelledRegistrations.clear();
        Util.safeUnsubscribe(mCurrentFetchUpdate);
        Util.safeUnsubscribe(mCurrentModifySubscription);
        Util.safeUnsubscribe(mSessionDidLogoff);
        Session s = mSession;
        Link subscriptionLink = mSubscriptionLink;
        // The link is cleared before the DELETE is issued, so a later update would create a new
        // subscription rather than reuse the deleted one.
        mSubscriptionLink = null;
        if (subscriptionLink != null) {
            // The DELETE expects 204; failures with status 401 are ignored, and any other failure
            // is only logged.
            s.request(subscriptionLink.getUrl(), "DELETE", null)
                    .lift(new ExpectHttpStatusCode<>(HttpURLConnection.HTTP_NO_CONTENT))
                    .subscribe(r -> { }, e -> {
                        if (!((e instanceof InvalidHttpStatusCodeException) &&
                                ((InvalidHttpStatusCodeException) e).getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED))
                            LOG.error("error disposing subscription", e);
                    });
        }
    }

    /**
     * registers any updates to the subscription that has occurred between now and the next
     * poll tick w/ the server.  Needs to be called on the UI thread.
     */
    private Observable<JsonHttpResponse> update() {
        // The body maps id to URL for new registrations and id to "" for cancelled ones; for
        // example, pending "3" for URL u and cancelled "1" give {"3":"u","1":""}; active
        // registrations are not resent.
        JSONObject objLinks = new JSONObject();
        try {
            for (SubscriptionRegistration ins : mPendingRegistrations) {
                objLinks.put(ins.getSubscriptionId(), ins.getUrl().toString());
            }
            for (SubscriptionRegistration ins : mCancelledRegistrations) {
                objLinks.put(ins.getSubscriptionId(), "");
            }
        } catch (JSONException ex) {
            throw new FatalError(ex.getMessage());
        }
        URL url;
        // Before the first 201 the POST goes to the subscribe feature URL; after that it goes to
        // the stored subscription link.
        if (mSubscriptionLink == null) {
            url = mSession.urlForFeature("subscription", "subscribe");
            if (url == null) {
                throw new FatalError("urlForFeature returned null for subscription/subscribe. Has a valid session been supplied here?");
            }
        } else {
            url = mSubscriptionLink.getUrl();
        }

        return mSession.request(url, "POST", objLinks)
                .doOnNext(response -> {
                    // Only a 201 replaces the links; any other status leaves them as they are. The
                    // first Location header value becomes both the subscription link and the next
                    // poll link.
                    if (response.StatusCode == HttpURLConnection.HTTP_CREATED) {
                        mNextUpdateLink = mSubscriptionLink = new Link(response.Headers.get("Location").get(0));
                    }
                    // Pending registrations become active only once the server has answered, and
                    // the cancelled entries have now been delivered.
                    mActiveRegistrations.addAll(mPendingRegistrations);
                    mPendingRegistrations.clear();
                    mCancelledRegistrations.clear();
                    if (!mPolling) {
                        // kick off a poll
                        fetchUpdatesFromLink(mNextUpdateLink);
                    }
                })
                .doOnError(t -> LOG.warn("subscription: failed to update subscription: {}", t.getMessage()));
    }


    private void fetchUpdatesFromLink(final Link nextLink) {
        // Captures the session in a local for the request below.
        Util.ParameterAssert(nextLink);
        final Session s = mSession;

        // Timers scheduled before close still fire, and this return ends their chain.
        if (mClosed) {
            return;
        }

        // The loop stops only when it is already running with no registrations left; the first
        // call from update has mPolling false and always starts polling.
        if (mPolling && mPendingRegistrations.size() == 0 && mActiveRegistrations.size() == 0) {
            // if we are polling and there are no registrations, then
            // stop polling
            mPolling = false;
            LOG.info("subscription: stop polling");
            setSubscriptionStatus(ConnectionStatus.OFFLINE);
            return;
        }

        mPolling = true;
        setSubscriptionStatus(ConnectionStatus.CONNECTING);

        // Only 200 and 204 count as success; any other status takes the error branch below.
        Subscription subscription = s.request(nextLink.getUrl(), "GET", null)
                .lift(new ExpectHttpStatusCode<>(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_NO_CONTENT))
                .subscribe(json -> {
                    // 204 means no new data: the same link is polled again after 150 ms.
                    if (json.StatusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                        // nothing new yet: poll the same link again
                        Observable.timer(150, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance())
                                .subscribe(l -> fetchUpdatesFromLink(nextLink));
                        return;
                    }
                    if (json.jsonObject == null) {
                        throw new FatalError("server returned non-JSON response for fetch updates!");
                    }
                    // A "next" object with an href continues the chain; each update sits under the
                    // key of its subscription id.
                    JSONObject jLink = json.jsonObject.optJSONObject("next");
                    if (jLink != null && jLink.has("href")) {
                        final Link nextUpdateLink = new Link(jLink);
                        mNextUpdateLink = nextUpdateLink;
                        setSubscriptionStatus(ConnectionStatus.ONLINE);
                        // Keys for ids that are not active, such as just-cancelled ones, are
                        // ignored.
                        for (SubscriptionRegistration sub : mActiveRegistrations) {
                            JSONObject obj = json.jsonObject.optJSONObject(sub.getSubscriptionId());
                            if (obj != null) {
                                sub.onNext(obj);
                            }
                        }

                        // short delay before polling the next link
                        Observable.timer(150, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance())
                                .subscribe(l -> fetchUpdatesFromLink(nextUpdateLink));
                        return;
                    }
                    // reached 'tail'. so there is nothing further at the moment
                    // so wait for 30 seconds to retry
                    LOG.info("subscription: no next link from {} ({}). retrying in 30 seconds", nextLink, json.StatusCode);
                    // A 200 without a usable "next" link counts as an error: the same link is
                    // retried after 30 seconds with timeoutMilliseconds=100 added.
                    setSubscriptionStatus(ConnectionStatus.ERROR);
                    final int WAIT_FOR = 30;
                    Observable.timer(WAIT_FOR, TimeUnit.SECONDS, AndroidMainThreadScheduler.instance())
                            .subscribe(l -> fetchUpdatesFromLink(nextLink.withQueryParameterF("timeoutMilliseconds", "100")));
                }, e -> {
                    // failed.  retry after 5 seconds.
                    LOG.warn("subscription: failed to fetch updates from {}: error = {}", nextLink, e.getMessage());
                    // Request failures retry the same link after 5 seconds, also with
                    // timeoutMilliseconds=100.
                    setSubscriptionStatus(ConnectionStatus.ERROR);
                    final int RETRY = 5;
                    Observable.timer(RETRY, TimeUnit.SECONDS, AndroidMainThreadScheduler.instance())
                            .subscribe(l -> fetchUpdatesFromLink(nextLink.withQueryParameterF("timeoutMilliseconds", "100")));
                });

        // Stored so that close, or the next poll, unsubscribes this in-flight GET.
        mCurrentFetchUpdate.set(subscription);
    }

}
