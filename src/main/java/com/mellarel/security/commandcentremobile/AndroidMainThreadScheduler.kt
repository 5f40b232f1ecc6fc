package com.mellarel.security.commandcentremobile

import android.os.Handler
import android.os.Looper
import rx.Scheduler

/**
 * Implements the RxJava [Scheduler] API.
 *
 * Work that is passed into this scheduler will be run on the Android main thread.
 */
class AndroidMainThreadScheduler private constructor(looper: Looper) : Scheduler() {
    /**
     * One handler bound to the given looper is shared by every worker this scheduler creates.
     */
    private val mHandler: Handler = Handler(looper)
    override fun createWorker(): Worker {
        // Each call returns a new worker, so unsubscribing one worker cancels only the actions
        // that worker scheduled.
        return AndroidMainThreadSchedulerWorker(mHandler)
    }

    companion object {
        private var sInstance: AndroidMainThreadScheduler? = null

        @JvmStatic
        fun instance(): AndroidMainThreadScheduler {
            var sharedInstance = sInstance
            if (sharedInstance == null) {
                val mainLooper = Looper.getMainLooper()
                sharedInstance = AndroidMainThreadScheduler(mainLooper)
                sInstance = sharedInstance
            }
            return sharedInstance
        }
    }
}
