package com.mellarel.security.commandcentremobile;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;

/**
 * Right now this class does not remove it's side effect of the timer. It will remain in the background
 * looking for a timer that will have no subscriber.
 */

public class TimeoutAfter<T> implements Observable.Operator<T,T> {
    private long mTimeout;
    private TimeUnit mTimeUnit;
    private Scheduler mScheduler;

    private static final Logger LOG = LoggerFactory.getLogger(TimeoutAfter.class);

    public TimeoutAfter(long timeout, TimeUnit timeUnit, Scheduler scheduler) {
        mTimeout    = timeout;
        mTimeUnit   = timeUnit;
        mScheduler  = scheduler;
    }

    /**
     * Used with lift. The timer raises a TimeoutException after mTimeout units, independent of
     * what the source emits.
     */
    @Override
    public Subscriber<? super T> call(Subscriber<? super T> subscriber) {
        // Start a timer that signals a TimeoutException to the subscriber when it fires
        Observable.timer(mTimeout, mTimeUnit, mScheduler)
                .subscribe(aLong -> subscriber.onError(new TimeoutException("Timeout")),
                        subscriber::onError,
                        subscriber::onCompleted);

        // Forward every event to the downstream subscriber
        return new Subscriber<T>(subscriber) {
            @Override
            public void onCompleted() {
                subscriber.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                subscriber.onError(e);
            }

            @Override
            public void onNext(T t) {
                subscriber.onNext(t);
            }
        };
    }
}
