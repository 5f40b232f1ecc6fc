/*
 * Keeps outgoing HTTP requests as rows of a RequestQueue table and sends them through the Session
 * one row at a time. mCount mirrors the row count: it is loaded in the constructor, moved by
 * enqueue, dequeue and clear, and each change is pushed to mQueueCountSubject. There are two send
 * paths. send() retries a row every 15 seconds until it succeeds, then moves to the next row.
 * sendAll() returns an observable that emits the remaining count after each response. Both paths
 * share the mSending flag so that only one chain works on the table at a time.
 */
package com.mellarel.security.commandcentremobile.services;

import android.database.Cursor;

import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.JsonHttpResponse;
import com.mellarel.security.commandcentremobile.RetryWithDelay;
import com.mellarel.security.commandcentremobile.common.Util;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.ReplaySubject;
import rx.subscriptions.Subscriptions;

public class DefaultRequestQueue implements RequestQueue {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultRequestQueue.class);

    private final Session mSession;
    private final Database mDatabase;

    private int mCount;
    private boolean mSending;

    /**
     * ReplaySubject.create(int) only takes a capacity hint, so new subscribers get every count
     * emitted so far and then each later change.
     */
    private ReplaySubject<Integer> mQueueCountSubject = ReplaySubject.create(1);

    public DefaultRequestQueue(final Session session, final Database database) {
        Util.ParameterAssert(session);
        Util.ParameterAssert(database);
        mSession = session;
        mDatabase = database;

        // Seeds mCount with rows left in the table from earlier runs; if the cursor has no row or
        // reading it throws, mCount stays 0 and the exception is only printed.
        Cursor c = mDatabase.executeQuery("select count(*) from RequestQueue");
        try {
            if (c.moveToNext()) {
                setQueueCount(c.getInt(0));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
    }

    @Override
    public void enqueueRequest(final URL url, final String method, final JSONObject item) {
        Util.ParameterAssert(url);
        Util.ParameterAssert(method);

        enqueueRequests(Collections.singletonList(url), method, item);
    }

    @Override
    public void enqueueRequests(final List<URL> urlList, final String method, final JSONObject item) {
        Util.ParameterAssert(urlList);
        Util.ParameterAssert(method);

        // An empty list returns before any transaction, so nothing is inserted and no send chain
        // starts.
        if (urlList.size() == 0) return;

        LOG.trace("enqueue: {} ({})", urlList.get(0), urlList.size());
        // Every URL gets its own row with the same method and body, all in one transaction. item
        // must be non-null because its toString() runs for each row.
        mDatabase.inTransaction((transaction) -> {
            for (URL u: urlList) {
                final String targetUrl = u.toString();

                mDatabase.executeUpdate("insert into RequestQueue (Url, Method, Body) values (?,?,?)", targetUrl, method, item.toString());
            }
            transaction.commit();
        });

        // The count is updated only after the transaction; for example, 3 rows already queued plus
        // 2 URLs gives 5.
        setQueueCount(mCount + urlList.size());
        // A new chain starts only when none is running. A running chain picks up the new rows
        // itself, because it re-reads the table after each success.
        if (!mSending) {
            mSending = true;
            send();
        }
    }

    public int getQueueCount() {
        return mCount;
    }

    private void setQueueCount(int count) {
        mCount = count;
        mQueueCountSubject.onNext(mCount);
    }

    @Override
    public Observable<Integer> getQueueCountObservable() {
        return mQueueCountSubject;
    }

    private void dequeueRequest(int id) {
        LOG.info("dequeue: {}", id);
        mDatabase.executeUpdate("delete from RequestQueue where ID = ?", id);
        setQueueCount(mCount - 1);
    }

    public void clearQueue() {
        mDatabase.executeUpdate("delete from RequestQueue");
        setQueueCount(0);
    }

    /**
     * With no ORDER BY, the database picks which row comes back. Returns null when the table is
     * empty or when the row's URL or JSON fails to parse.
     */
    private QueuedRequest nextRequest() {
        Cursor c = mDatabase.executeQuery("select ID, Url, Method, Body from RequestQueue limit 1");

        try {
            if (c.moveToNext()) {
                int id = c.getInt(0);
                URL url = new URL(c.getString(1));
                String method = c.getString(2);
                JSONObject item = new JSONObject(c.getString(3));

                return new QueuedRequest(id, url, method, item);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) c.close();
        }

        return null;
    }

    /**
     * Works as a loop through recursion: the success callback deletes the row and calls send()
     * again. When nothing is left, mSending is cleared so a later enqueue can restart the chain.
     */
    public void send() {
        QueuedRequest item = nextRequest();
        if (Util.isNull(item)) {
            mSending = false;
            LOG.debug("No next request to send");
            return;
        }

        // Failures never reach the subscriber here; RetryWithDelay resubscribes to the request
        // after a 15-second delay on the main-thread scheduler.
        sendRequest(item).retryWhen(new RetryWithDelay(-1, 15, TimeUnit.SECONDS, AndroidMainThreadScheduler.instance())).subscribe(response -> {
            dequeueRequest(item.getId());
            LOG.debug("Success: {} {} {}", item.getId(), item.getMethod(), item.getTarget());
            send();
        });
    }

    private Observable<JsonHttpResponse> sendRequest(QueuedRequest item) {
        return mSession.request(item.getTarget(), item.getMethod(), item.getData());
    }

    public Observable<Integer> sendAll() {
        QueuedRequest item = nextRequest();
        if (Util.isNull(item)) {
            // An empty queue gives a single null item rather than a count.
            return Observable.just(null);
        }
        // A send chain is already running and would send the same head row: follow its count
        // down to 0 instead of starting a second chain.
        if (mSending) {
            return mQueueCountSubject.takeUntil(count -> count == 0);
        }

        // The chain starts only when this is subscribed to. Unsubscribing clears mSending, which
        // makes a running chain stop at its next response.
        return Observable.create(subscriber -> {
            mSending = true;
            sendAllInternal(subscriber, item);
            subscriber.add(Subscriptions.create(() -> mSending = false));
        });
    }

    private void sendAllInternal(
            final Subscriber<? super Integer> subscriber,
            final QueuedRequest item
    ) {

        // A 401 response discards the whole queue; any other status deletes just this row. With 3
        // rows and no 401, the subscriber receives 2, 1 and 0 and then onCompleted.
        sendRequest(item).subscribe(response -> {
            if (response.getStatusCode() == Session.HttpStatusCode.UNAUTHORISED.getCode()) {
                LOG.warn("Session logged off. Discarding {} queued requests", getQueueCount());
                clearQueue();
            } else {
                dequeueRequest(item.getId());
            }

            // If another request has cancelled currently sending requests abort the queue
            if (!mSending) {
                LOG.warn("Cancelling sending of queued requests. {} queued requests remaining", getQueueCount());
                return;
            }
            subscriber.onNext(getQueueCount());

            LOG.info("{} remaining", getQueueCount());
            QueuedRequest next = nextRequest();
            if (next == null) {
                subscriber.onCompleted();
            } else {
                sendAllInternal(subscriber, next);
            }
        }, throwable -> {
            LOG.warn("Unable to send request to {} - error {}", item.getTarget(), throwable.getMessage());
            subscriber.onError(throwable);
        });
    }
}
