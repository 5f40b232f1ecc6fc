package com.mellarel.security.commandcentremobile.services

import android.content.Context

import com.mellarel.security.commandcentremobile.Application
import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.Preferences
import com.mellarel.security.commandcentremobile.services.bluetooth.Environment

/**
 * Service locator facilitates resolving services (long lived objects) for an application.
 */
class ServiceLocator(val application: Application) {
    /**
     * Backing field for currentSession. It is read and written only under this instance's lock.
     */
    private var mSession: Session? = null
    val environment = Environment(application)
    val preferences = Preferences(application)
    val activityLifecycleService = ActivityLifecycleService(application)
    /**
     * The locker responsible for locking the application
     */
    internal var sessionLocker: SessionLocker? = null
    val e2eEncryptionService = E2eEncryptionService(preferences)
    val pushNotificationService = PushNotificationService()

    /**
     * The session that the user is logged on to.

     * @return The session being used.
     */
    /**
     * Sets the current session
     */
    var currentSession: Session?
        @Synchronized get() {
            // Although declared nullable, the getter never returns null. With no session it throws
            // FatalError, so probe with hasValidSession first.
            return mSession ?: throw FatalError("It is an error to try get the current session when one is not logged on");
        }
        @Synchronized set(value) {
            mSession = value
        }

    @Synchronized
    fun hasValidSession(): Boolean {
        // A session counts as valid only once its configuration payload is present, not merely
        // once it is set. This never throws when there is no session.
        return mSession?.configuration != null
    }

    /**
     * May succeed only once per process. A second call throws FatalError, even with the same
     * instance.
     */
    internal fun setAsDefault(): ServiceLocator {
        if (sSharedLocator != null) {
            throw FatalError("Attempted to reconfigure default service locator")
        }

        sSharedLocator = this
        return this
    }

    companion object {
        /**
         * The cached singleton instance of the current ServiceLocator
         */
        private var sSharedLocator: ServiceLocator? = null

        /**
         * The default locator

         * @return The default service locator
         */
        @JvmStatic
        val sharedLocator: ServiceLocator
            @Synchronized get() {
                return sSharedLocator ?: throw FatalError("The shared locator has not been configured. See ServiceLocator#setAsDefault()")
            }

        @JvmStatic
        val context: Context
            /**
             * Throws FatalError through sharedLocator if setAsDefault has not run yet.
             */
            @Synchronized get() = sharedLocator.application

        @JvmStatic
        val env: Environment
            get() = sharedLocator.environment

        /**
         * With no one logged on this throws FatalError, not NullPointerException, because the
         * getter throws before the !! is reached.
         */
        @JvmStatic
        val session: Session
            get() = sharedLocator.currentSession!!
    }
}
