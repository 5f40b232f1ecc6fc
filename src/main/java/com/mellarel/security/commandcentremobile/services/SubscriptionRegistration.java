package com.mellarel.security.commandcentremobile.services;

import com.mellarel.security.commandcentremobile.common.Util;

import java.net.URL;

import org.json.JSONObject;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * this class holds data for a registered subscription and provides an Observable
 * which you can use to get notified of changes.
 */
public class SubscriptionRegistration {
    private final String m_subscriptionId;
    private final URL m_url;
    /**
     * A PublishSubject delivers only values emitted after subscribing. onCompleted ends the stream
     * when the registration is unregistered.
     */
    private final PublishSubject<JSONObject> m_subject;

    public SubscriptionRegistration(String subId, URL url) {
        Util.ParameterAssert(subId);
        Util.ParameterAssert(url);
        m_subscriptionId = subId;
        m_url = url;
        m_subject = PublishSubject.create();
    }

    /**
     * Compares only the URL and the id; the subject is ignored. URL.equals may resolve host names,
     * so this can block on a DNS lookup.
     */
    public boolean isEqual(SubscriptionRegistration other) {
        // NB: only the url and subId are compared
        return m_url.equals(other.getUrl())
                && m_subscriptionId.compareTo(other.getSubscriptionId()) == 0;
    }

    public URL getUrl() {
        return m_url;
    }

    public Observable<JSONObject> asObservable() {
        return m_subject;
    }

    public String getSubscriptionId() {
        return m_subscriptionId;
    }

    public boolean hasObservers() {
        return m_subject.hasObservers();
    }

    public void onCompleted() {
        m_subject.onCompleted();
    }

    public void onError(Throwable throwable) {
        m_subject.onError(throwable);
    }

    public void onNext(JSONObject jsonObject) {
        m_subject.onNext(jsonObject);
    }
}
