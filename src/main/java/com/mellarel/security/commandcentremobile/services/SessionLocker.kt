/*
 * Locks the session after a period without user input and hands control to the unlock screen.
 * start subscribes to activity resume and pause events and runs a repeating main-thread timer.
 * While a lockable activity is resumed, a transparent full-screen overlay records the time of each
 * input. The timer and each resume compare the idle time with the lock time and open the unlock
 * screen, whose callback logs off, resumes, or restores the session. stop cancels all these
 * subscriptions.
 */
package com.mellarel.security.commandcentremobile.services

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.widget.LinearLayout
import android.view.View
import android.view.ViewGroup
import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.login.LoginActivity
import com.mellarel.security.commandcentremobile.login.SessionUnlockActivity
import com.mellarel.security.commandcentremobile.login.SessionUnlockActivity.SessionUnlockResult
import java.util.Date
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory
import rx.Observable
import rx.subscriptions.CompositeSubscription

internal class SessionLocker(
    val session: Session,
    val application: Application,
    private val pushNotificationService: PushNotificationService,
    private val dataStoreService: DataStoreService
) {
    companion object {
        private val LOG = LoggerFactory.getLogger(SessionLocker::class.java)
    }

    /**
     * Lock time is in seconds, so 300 becomes 300000 ms. A negative value makes start and stop do
     * nothing, and zero never locks.
     */
    private val mLockoutTimeMs: Long = session.lockTime * 1000L
    /**
     * Epoch milliseconds of the last recorded input. It is reset by start, by every overlay event
     * and after a successful unlock.
     */
    private var mLastTouch: Long = 0
    private val mSubscriptions = CompositeSubscription()
    /**
     * Set only while a lockable activity is resumed and cleared on pause, so the timer does
     * nothing between activities.
     */
    private var mCurrentLockableActivity: Activity? = null
    private var mTouchInterceptionView: View? = null

    fun start() {
        if (mLockoutTimeMs < 0)
            return

        val service = ServiceLocator.sharedLocator.activityLifecycleService
        mSubscriptions.add(
            service.activityResumed.subscribe{ activity -> onActivityResumed(activity) }
        )
        mSubscriptions.add(
            service.activityPaused
                .subscribe {
                    onActivityPaused()
                }
        )
        // Starts the idle clock now, so time before start is not counted as idle.
        mLastTouch = Date().getTime()

        startTimer()
    }

    fun stop() {
        if (mLockoutTimeMs < 0)
            return

        // clear unsubscribes the lifecycle and timer subscriptions but leaves the composite
        // usable, so start can add new ones later.
        mSubscriptions.clear()
    }

    private fun startTimer() {
        // The timer emits once after 3 seconds and repeat resubscribes, so the lock check runs
        // about every 3 seconds and can fire up to 3 seconds past the deadline.
        mSubscriptions.add(
            Observable.timer(3, TimeUnit.SECONDS, AndroidMainThreadScheduler.instance())
                .repeat()
                .subscribe {
                    val activity = mCurrentLockableActivity
                    if (activity != null && shouldBeLocked(activity)) {
                        LOG.debug("Session expired")
                        showLock(activity)
                    }
                }
        )
    }

    private fun showLock(activity: Activity) {
        // The session and the result callback are stored under these keys before the unlock screen
        // is started.
        dataStoreService.put("DataStoreService.UNLOCK_SESSION_KEY", session)

        // Every result other than the two unlocked ones clears the alarm notification before it is
        // handled.
        dataStoreService.put("DataStoreService.UNLOCK_CALLBACK_KEY", SessionUnlockActivity.UnlockCallback { sender, result ->
            if (result != SessionUnlockResult.UNLOCKED &&
                result != SessionUnlockResult.UNLOCKED_REQUIRE_SESSION_RESTORE) {
                this@SessionLocker.pushNotificationService.clearAlarmNotification()
            }

            when (result) {
                // Logs off, then opens a new login task that clears the back stack and is told not
                // to restore the previous session.
                SessionUnlockResult.LOGOFF_AUTOMATIC, SessionUnlockResult.LOGOFF_USER_INVOKED, SessionUnlockResult.TERMINATED -> {
                    this@SessionLocker.session.logoff(activity, false, this.session.databaseService, this.session.requestQueueService) {
                        val intent = Intent(activity, LoginActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.putExtra("com.mellarel.security.commandcentremobile.LoginActivity.INTENT_SHOULD_RESTORE_PREVIOUS_SESSION", false)
                        activity.startActivity(intent)
                    }
                }
                SessionUnlockResult.UNLOCKED -> {
                    // Resets the idle clock before closing the unlock screen, so the next timer
                    // tick does not lock again at once.
                    this@SessionLocker.onEvent()
                    sender.finish()
                }
                SessionUnlockResult.UNLOCKED_REQUIRE_SESSION_RESTORE -> {
                    // The idle clock is reset and the unlock screen closed only after the restore
                    // succeeds. On failure the screen stays open and shows the error.
                    this@SessionLocker.session
                        .restore()
                        .subscribe(
                            {
                                this@SessionLocker.onEvent()
                                sender.finish()
                            },
                            { error ->
                                LOG.warn("restore session failed: {}", error.localizedMessage)
                                // The unlock screen is still in front when the error arrives, so
                                // the alert is shown on it.
                                if (sender != null) {
                                    Util.showAlertWithMessage(sender, null, error.localizedMessage)
                                }
                            }
                        )
                }
                else -> {}
            }
        })

        val intent = Intent(activity, SessionUnlockActivity::class.java)
        // Tells the unlock screen whether an alarm notification is pending.
        intent.putExtra("SessionUnlockActivity.UNLOCK_FOR_NOTIFICATION", this.pushNotificationService.hasAlarmNotification())
        activity.startActivity(intent)
    }

    // Returns true if the session is currently in a lockable state
    private fun shouldBeLocked(currentActivity: Activity): Boolean {
        // Elapsed milliseconds since the last input, measured against the lock time in
        // milliseconds.
        val secondsSinceLastEvent = Date().getTime() - mLastTouch

        if (mLockoutTimeMs == 0L)
            return false

        // A negative gap means the clock moved behind the last input, and this locks at once, even
        // on a non-lockable activity.
        if (secondsSinceLastEvent < 0)
            return true

        if (!isLockableActivity(currentActivity))
            return false

        // For example, with a lock time of 60 s and the last input 61000 ms ago, 61000 >= 60000,
        // so the session locks.
        return secondsSinceLastEvent >= mLockoutTimeMs
    }

    private fun isLockableActivity(activity: Activity): Boolean {
        return activity !is LoginActivity && activity !is SessionUnlockActivity
    }

    // Returns: if true then the event should be consumed by the handler and not propagated following view pipeline
    private fun onEvent(): Boolean {
        // Returns false so the overlay never consumes the event and input still reaches the
        // activity beneath it.
        this.mLastTouch = Date().getTime()
        return false
    }

    private fun onActivityPaused() {
        // Removes the overlay added for the activity being paused, then drops both references so
        // nothing is tracked until the next resume.
        val rootView = mCurrentLockableActivity?.findViewById<View>(android.R.id.content)?.getRootView()
        if (rootView is ViewGroup) {
            rootView.removeView(mTouchInterceptionView)
        }

        mCurrentLockableActivity = null
        mTouchInterceptionView = null
    }

    private fun onActivityResumed(activity: Activity) {
        // Login and unlock screens get no overlay and are never locked from here.
        if (!isLockableActivity(activity)) {
            return
        }

        // On API 26 and later only TYPE_APPLICATION_OVERLAY is accepted for this kind of window,
        // so older versions use TYPE_PHONE.
        val layoutTypeFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }

        // This lets us monitor all touch events from the main window until this activity hides, as
        // this window is a child of the main activity window.
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT,
            layoutTypeFlag,
            LayoutParams.FLAG_NOT_TOUCH_MODAL or LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSPARENT
        )
        layoutParams.gravity = (Gravity.START or Gravity.TOP)

        mCurrentLockableActivity = activity
        mTouchInterceptionView = LinearLayout(activity).apply {
            this.layoutParams = layoutParams
            this.setOnTouchListener { _, _ -> this@SessionLocker.onEvent() }
            this.setOnGenericMotionListener { _, _ -> this@SessionLocker.onEvent() }
            this.setOnDragListener { _, _ -> this@SessionLocker.onEvent() }
            this.setOnHoverListener { _, _ -> this@SessionLocker.onEvent() }
        }
        // The overlay is attached to the root of the content view, so it covers the whole
        // activity.
        val rootView = activity.findViewById<View>(android.R.id.content).rootView
        (rootView as ViewGroup).addView(mTouchInterceptionView, layoutParams)

        // Checks at once on resume, so coming back after a long absence locks without waiting for
        // the next timer tick.
        if (shouldBeLocked(activity)) {
            showLock(activity)
        }
    }
}
