package com.mellarel.security.commandcentremobile;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;

/**
 * The timer is cancelled when the downstream unsubscribes or when the source terminates, so it does
 * not remain in the background without a subscriber.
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
     * what the source emits, unless the source terminates first.
     */
    @Override
    public Subscriber<? super T> call(Subscriber<? super T> subscriber) {
        // Start a timer that signals a TimeoutException to the subscriber when it fires
        final Subscription timer = Observable.timer(mTimeout, mTimeUnit, mScheduler)
                .subscribe(aLong -> subscriber.onError(new TimeoutException("Timeout")),
                        subscriber::onError,
                        () -> { });
        subscriber.add(timer);

        // Forward every event to the downstream subscriber
        return new Subscriber<T>(subscriber) {
            @Override
            public void onCompleted() {
                timer.unsubscribe();
                subscriber.onCompleted();
            }

            @Override
            public void onError(Throwable e) {
                timer.unsubscribe();
                subscriber.onError(e);
            }

            @Override
            public void onNext(T t) {
                subscriber.onNext(t);
            }
        };
    }
}
