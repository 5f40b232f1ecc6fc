/*
 * Defines the queue for outgoing requests. One or many URLs can be queued with the same method and
 * JSON body. Callers can read or observe the count, clear the queue, and send either through a
 * self-driven chain or an observable run. QueuedRequest is one immutable stored row, whose ID is
 * used to delete it after it is sent.
 */
package com.mellarel.security.commandcentremobile.services;

import java.net.URL;
import java.util.List;

import org.json.JSONObject;

import rx.Observable;

public interface RequestQueue {

    class QueuedRequest {

        private final int mId;
        private final URL mTarget;
        private final String mMethod;
        private final JSONObject mData;

        public QueuedRequest(final int id, final URL target, final String method, final JSONObject data) {
            mId = id;
            mTarget = target;
            mMethod = method;
            mData = data;
        }

        public int getId() {
            return mId;
        }
        public JSONObject getData() {
            return mData;
        }

        URL getTarget() {
            return mTarget;
        }
        public String getMethod() {
            return mMethod;
        }
    }

    void enqueueRequest(URL url, String method, JSONObject item);
    void enqueueRequests(List<URL> urls, String method, JSONObject item);
    int getQueueCount();
    Observable<Integer> getQueueCountObservable();
    void clearQueue();
    void send();
    Observable<Integer> sendAll();
}
