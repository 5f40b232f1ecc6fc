/*
 * Retry policy in the shape retryWhen expects. Each error from the source becomes either a timer
 * that triggers a resubscription after a fixed delay, or, once the limit is reached, the same
 * error re-emitted on the given scheduler. The attempt count lives in the instance and is never
 * reset, so streams sharing one instance count their retries together.
 */
package com.mellarel.security.commandcentremobile;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func1;

public class RetryWithDelay implements Func1<Observable<? extends Throwable>, Observable<?>> {

    /**
     * Passing this as maxRetries removes the limit.
     */
    public static final int INFINITE = -1;

    private int mMaxRetries;
    private int mRetryDelay;
    /**
     * Number of retries already scheduled by this instance.
     */
    private int mRetryCount;
    private TimeUnit mTimeUnit;
    private final Scheduler mScheduler;
    private static final Logger LOG = LoggerFactory.getLogger(RetryWithDelay.class);

    private static final String TAG = "RetryWithDelay";

    /**
     *
     * @param maxRetries number of re-attempts before returning the Throwable. if this is RetryWithDelay.INFINITE, then re-attempts will be attempted forever.
     */
    public RetryWithDelay(int maxRetries, int retryDelay, TimeUnit timeUnit, Scheduler scheduler) {
        mMaxRetries = maxRetries;
        mRetryDelay = retryDelay;
        mRetryCount = 0;
        mTimeUnit = timeUnit;
        mScheduler = scheduler;

    }

    @Override
    public Observable<?> call(Observable<? extends Throwable> attempts) {
       return attempts.flatMap(throwable -> {
           String retries = mMaxRetries == INFINITE ? "/ \u221E" : "/" + mMaxRetries;
           LOG.debug("{}: {}", TAG, "Retrying (every " + mRetryDelay + mTimeUnit + ")... attempt " + mRetryCount + retries + "\n" + throwable.getMessage());
           // Example: with maxRetries 3, the first three errors raise the count to 1, 2 and 3 and
           // each schedules a timer; the fourth error finds 3 >= 3 and is passed on, ending the
           // stream.
           if (mMaxRetries != INFINITE && mRetryCount >= mMaxRetries) {
               return Observable.error(throwable).observeOn(mScheduler);
           }
           mRetryCount++;
           // The timer's single emission makes retryWhen resubscribe after the delay.
           return Observable.timer(mRetryDelay, mTimeUnit, mScheduler);
       });
    }
}
