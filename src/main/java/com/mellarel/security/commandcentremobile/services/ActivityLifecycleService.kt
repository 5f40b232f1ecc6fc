/*
 * Tracks which activity is in the foreground and republishes resume and pause events to
 * subscribers. It also marks every newly created window as secure.
 */
package com.mellarel.security.commandcentremobile.services

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.WindowManager
import rx.subjects.PublishSubject

class ActivityLifecycleService(val application: Application): Application.ActivityLifecycleCallbacks {

    /**
     * Set when an activity resumes and cleared when one pauses, so it is null between a pause and
     * the next resume.
     */
    private var mCurrentActivity: Activity? = null
    val currentActivity: Activity?
        get() = mCurrentActivity

    /**
     * A PublishSubject only delivers to current subscribers, so anyone subscribing late misses
     * earlier events.
     */
    val activityResumed = PublishSubject.create<Activity>()
    val activityPaused = PublishSubject.create<Activity>()

    init {
        // Registering here means tracking starts at construction, and activities resumed before
        // that are never seen.
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        mCurrentActivity = activity
        activityResumed.onNext(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        mCurrentActivity = null
        activityPaused.onNext(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps view.
        activity.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
