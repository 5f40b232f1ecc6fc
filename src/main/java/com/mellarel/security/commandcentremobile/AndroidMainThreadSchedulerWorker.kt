package com.mellarel.security.commandcentremobile

import android.os.Handler
import android.os.Message
import java.util.concurrent.TimeUnit
import rx.Scheduler
import rx.Subscription
import rx.exceptions.OnErrorNotImplementedException
import rx.functions.Action0
import rx.subscriptions.Subscriptions

/**
 * A worker that runs scheduled actions on the thread of the given handler.
 */
class AndroidMainThreadSchedulerWorker internal constructor(private val mHandler: Handler) :
    Scheduler.Worker() {
    @Volatile
    private var mIsUnsubscribed = false

    /**
     * Schedules immediate execution of the Action.
     *
     * @param action The Action to schedule
     * @return A subscription that can cancel execution of the Action
     */
    override fun schedule(action: Action0): Subscription {
        // A zero delay still queues the action behind messages already due in the handler's queue.
        return schedule(action, 0, TimeUnit.MILLISECONDS)
    }

    /**
     * Schedules execution of the Action at a certain time using the underlying handler for execution.
     *
     * @param action    The Action to schedule
     * @param delayTime The delay after which to execute the Action
     * @param unit      The time unit that `delayTime` is given in
     * @return A subscription that can cancel execution of the Action
     */
    override fun schedule(action: Action0, delayTime: Long, unit: TimeUnit): Subscription {
        // If this worker has been unsubscribed, don't let any more actions be scheduled
        if (mIsUnsubscribed) {
            return Subscriptions.unsubscribed()
        }
        val scheduledAction = ScheduledAction(action, mHandler)
        val message = Message.obtain(mHandler, scheduledAction)
        // Tagging the message with this worker lets unsubscribe() drop every pending action it
        // queued with one removeCallbacksAndMessages(this) call.
        message.obj = this
        mHandler.sendMessageDelayed(message, unit.toMillis(delayTime))

        // However, if this worker has been unsubscribed since the last check to isUnsubscribed()
        // we need to remove our scheduled action
        if (mIsUnsubscribed) {
            mHandler.removeCallbacks(scheduledAction)
            return Subscriptions.unsubscribed()
        }
        return scheduledAction
    }

    override fun unsubscribe() {
        mIsUnsubscribed = true
        mHandler.removeCallbacksAndMessages(this)
    }

    override fun isUnsubscribed(): Boolean {
        return mIsUnsubscribed
    }

    internal class ScheduledAction(private val action: Action0, private val handler: Handler) :
        Runnable, Subscription {
        @Volatile
        private var mIsUnsubscribed = false
        override fun run() {
            try {
                action.call()
            } catch (e: Throwable) {
                val ex = if (e is OnErrorNotImplementedException) {
                    // the user has not added an error handler to their Observer.subscribe call
                    IllegalStateException("Exception thrown on Scheduler.Worker thread. Add `onError` handling.", e)
                } else {
                    IllegalStateException("Fatal Exception thrown on Scheduler.Worker thread.", e)
                }
                // allow the exception to propagate to uncaughtException()
                val currentThread = Thread.currentThread()
                val hds = currentThread.uncaughtExceptionHandler
                // If the thread has no uncaught-exception handler, the wrapped exception is
                // dropped and the thread keeps running.
                hds?.uncaughtException(currentThread, ex)
            }
        }

        override fun unsubscribe() {
            mIsUnsubscribed = true
            // Removes only this action; other actions from the same worker stay queued.
            handler.removeCallbacks(this)
        }

        override fun isUnsubscribed(): Boolean {
            return mIsUnsubscribed
        }
    }
}
