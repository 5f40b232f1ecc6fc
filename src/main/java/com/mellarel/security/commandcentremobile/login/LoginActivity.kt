/*
 * Drives the operator logon screen: it finds the selected server and either restores the session
 * saved in that server's local Session table or logs on afresh through DefaultSession, then opens
 * the main menu. onResume fills in the saved user name and sends the user to AddServerActivity
 * when no servers exist. Otherwise it tries to restore the previous session unless the intent's
 * restore flag is false. A fresh logon first logs off any session stored for the same server, then
 * chains session.logon. Success installs the session and a SessionLocker in the ServiceLocator and
 * writes the Session row. Errors lead to the expired-password, lockout or re-enrol flows.
 * mCurrentServer must be set by restoreLogonDetails before any logon or restore runs.
 */
package com.mellarel.security.commandcentremobile.login

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.mellarel.security.commandcentremobile.FatalError
import com.mellarel.security.commandcentremobile.InvalidHttpStatusCodeException
import com.mellarel.security.commandcentremobile.JsonHttpResponse
import com.mellarel.security.commandcentremobile.OperatorInfo
import com.mellarel.security.commandcentremobile.PopupDialog
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.alarms.AlarmNotification
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity
import com.mellarel.security.commandcentremobile.common.Link
import com.mellarel.security.commandcentremobile.common.Util
import com.mellarel.security.commandcentremobile.demoSite.DemoSiteHost
import com.mellarel.security.commandcentremobile.items.ItemSearchActivity
import com.mellarel.security.commandcentremobile.mainMenu.MainMenuActivity
import com.mellarel.security.commandcentremobile.services.DataStoreService
import com.mellarel.security.commandcentremobile.services.DefaultDatabase
import com.mellarel.security.commandcentremobile.services.DefaultRequestQueue
import com.mellarel.security.commandcentremobile.services.DefaultSession
import com.mellarel.security.commandcentremobile.services.ServiceLocator
import com.mellarel.security.commandcentremobile.services.Session
import com.mellarel.security.commandcentremobile.services.SessionLocker

import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.util.Date

import kotlin.math.roundToInt

import org.slf4j.LoggerFactory

import rx.Observable
import rx.Subscription

class LoginActivity : CenterTitleActivity() {
    private val serviceLocator = ServiceLocator.sharedLocator
    private val mServerList = ServerList.instance
    private val mPushNotificationService = serviceLocator.pushNotificationService
    private val mDataStore = DataStoreService.getInstance()
    /**
     * Server taken from the list's selected index in restoreLogonDetails on every resume. While it
     * is null, doLogon throws FatalError and onActivityResult and restorePreviousLogonSession do
     * nothing.
     */
    private var mCurrentServer : Server? = null
    private lateinit var mUsernameBox: EditText
    private lateinit var mPasswordBox: EditText
    private lateinit var mProgressBarLogin: ProgressBar
    /**
     * Subscription to the logon chain in flight. Unsubscribing it in onCancelButtonClicked drops
     * the chain's callbacks, and the chain's termination action sets it back to null.
     */
    private var mCancelLogonSession : Subscription? = null
    private lateinit var mCancelButton: RelativeLayout
    private lateinit var mLogonButton: Button
    private lateinit var mDifferentServerButton: Button
    /**
     * Password typed when the server reported the password-expired result. It is sent back as the
     * old password once PasswordExpiredActivity returns a new one.
     */
    private var mExpiredPassword: String? = null

    private lateinit var mTextViewServerName : TextView
    private lateinit var mTextViewTitle: TextView

    /**
     * Back never finishes this screen. It moves the whole task to the background, leaving this
     * activity in place.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            moveTaskToBack(true)
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(LoginActivity::class.java)
        /**
         * Request code for PasswordExpiredActivity; onActivityResult accepts only this code.
         */
        const val NEW_PASSWORD_REQUEST = 1
        /**
         * Extra read in onResume with a default of true, so a previous session is restored unless
         * a caller sets it to false.
         */
        const val INTENT_SHOULD_RESTORE_PREVIOUS_SESSION = "com.mellarel.security.commandcentremobile.LoginActivity.INTENT_SHOULD_RESTORE_PREVIOUS_SESSION"

        /**
         * Seconds the logon controls stay disabled after a lockout result; enterLockedOutState
         * turns 20 into a 20000 ms countdown.
         */
        private const val FAILED_LOGON_LOCKOUT_TIMEOUT = 20
    }

    /**
     * Gives false when there is no active network (activeNetworkInfo is null), and true when the
     * network is connected or still connecting.
     */
    private fun isOnline(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        return (networkInfo != null && networkInfo.isConnectedOrConnecting)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)
        // Tying the callback to this activity's lifecycle removes it when the activity is
        // destroyed.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        findViewById<TextView>(R.id.login_version_label).text = getString(R.string.application_version, "9.10.002")

        mTextViewTitle = findViewById(R.id.login_gcc_label)

        mTextViewServerName = findViewById(R.id.login_server_name_label)
        mCurrentServer?.let { mTextViewServerName.text = it.name }

        mCancelButton = findViewById(R.id.login_cancel_button)
        mDifferentServerButton = findViewById((R.id.login_change_server_button))
        mLogonButton = findViewById(R.id.login_button)

        supportActionBar?.hide()

        mUsernameBox = findViewById(R.id.login_username_textbox)
        mPasswordBox = findViewById(R.id.login_password_textbox)
        // Pressing Done in the password box acts like tapping the logon button. Returning false
        // for other actions leaves them to default handling.
        mPasswordBox.setOnEditorActionListener { v, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    onLoginButtonClicked(v)
                    true
                }
                else -> false
            }
        }

        mProgressBarLogin = findViewById(R.id.login_progressbar)
    }

    override fun onResume() {
        super.onResume()

        // An alarm notification in the launch extras is handed to the push service.
        // restoreLogonDetails then uses it to pick the server, and reloadTitle to pick the title.
        intent.extras?.let {
            val notification = AlarmNotification.parse(it)
            notification?.let {mPushNotificationService.setAlarmNotification(it)}
        }

        restoreLogonDetails()

        // In case we have a login activity left over with the username and password filled in.
        mPasswordBox.setText("")

        // With no servers configured, AddServerActivity opens with exit disallowed and the rest of
        // onResume is skipped, including the restore and the title reload.
        if(mServerList.servers.isEmpty()) {
            val addServerIntent =  Intent(this, AddServerActivity::class.java)
            addServerIntent.putExtra("AddServerActivity.ALLOWS_EXIT", false)
            startActivity(addServerIntent)
            return
        }

        // A missing extra counts as true; only an explicit false, set before a new logon or after
        // a failed unlock, skips the restore.
        if(intent.getBooleanExtra(INTENT_SHOULD_RESTORE_PREVIOUS_SESSION, true)) {
            restorePreviousLogonSession()
        }

        reloadTitle()
    }

    /**
     * Only the first key-down of Back reaches the dispatcher, so holding the key does not repeat
     * moveTaskToBack. Returning true consumes the event.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only RESULT_OK goes on to log on. Any other result (Back on the password screen) leaves
        // the login screen as it is.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // we should not restore the previous session as we are about to create an entirely new one
        intent.putExtra(INTENT_SHOULD_RESTORE_PREVIOUS_SESSION, false)

        // Without a server there is nothing to log on to, so the result is dropped.
        val server = mCurrentServer ?: return

        when (requestCode) {
            NEW_PASSWORD_REQUEST -> {
                // Logs on again with the server's saved user name, the password kept when expiry
                // was reported, and the new password from the result. Any missing value becomes an
                // empty string.
                doLogon(server.userName ?: "", mExpiredPassword ?: "", data?.getStringExtra("newPassword") ?: "")
            } else -> {
            // Any other request code is treated as a programming error and ends in FatalError.
            throw FatalError("onActivityResult called with invalid requestCode")
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // onResume reads getIntent(), so the new intent's extras replace the old ones. An intent
        // without extras clears them through an empty Bundle.
        getIntent().replaceExtras(intent.extras ?: Bundle())
    }

    private fun reloadTitle() {
        // While an alarm notification is pending, the title asks the operator to log in to view
        // it.
        if (mPushNotificationService.hasAlarmNotification()) {
            mTextViewTitle.text = getString(R.string.operator_login_to_view_alarm)
        } else {
            mTextViewTitle.text = getString(R.string.app_name)
        }
    }

    fun onLoginButtonClicked(view: View) {
        // Hides the soft keyboard using the token of the view that triggered the logon, either the
        // button or the password box.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        val username = mUsernameBox.text.toString()
        val password = mPasswordBox.text.toString()

        // The typed user name is saved on the server entry before logging on, so it is filled in
        // next time even if the logon fails.
        persistLogonDetails()
        // A null new password makes this a plain logon rather than a password change.
        doLogon(username, password, null)
    }

    fun onCancelButtonClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // RxJava doOnTerminate does not run on unsubscribe, so the field and the buttons are reset
        // here instead.
        mCancelLogonSession?.unsubscribe()
        mCancelLogonSession = null

        enterCleanState()

        LOG.info("log in to command centre cancelled")
    }

    fun onLoginDifferentSystemButtonClicked(@Suppress("UNUSED_PARAMETER") view: View) {

        // Clearing the pending alarm and all extras stops the next onResume from choosing the
        // alarm's server. With the restore flag gone, that onResume falls back to restoring a
        // previous session.
        mPushNotificationService.clearAlarmNotification()
        intent.replaceExtras(Bundle())
        val intent = Intent(this, ServerListActivity::class.java)
        startActivity(intent)
    }

    private fun restoreLogonDetails() {
        // Does nothing when the list is empty; onResume then opens AddServerActivity.
        if (mServerList.servers.isNotEmpty()) {
            // We were interrupted by an alarm notification while we didn't have a valid session
            if (mPushNotificationService.hasAlarmNotification()
                    && !serviceLocator.hasValidSession()) {
                // The alarm's site global id chooses the server. The index is range-checked before
                // it becomes the selected index, so mCurrentServer below follows the alarm.
                val siteGlobalId = mPushNotificationService.getAlarmNotification().siteGlobalId
                val server = mServerList.findServer(siteGlobalId)
                if (server != null) {
                    val serverIndex = mServerList.findServerIndex(server)
                    if (serverIndex >= 0 && serverIndex < mServerList.servers.size) {
                        mServerList.selectedIndex = serverIndex
                    }
                } else {
                    // No server matches the alarm's site, so the user is told the selected server
                    // is the wrong one and the title is refreshed.
                    mPushNotificationService.showIncorrectServer(this, mServerList.selectedServer)
                    reloadTitle()
                }

            }

            // Reset on every resume, so a server chosen elsewhere in the meantime is picked up
            // here.
            mCurrentServer = mServerList.selectedServer

            mCurrentServer?.let {
                LOG.info(String.format("current server name = %s", it.name))

                mTextViewServerName.text = it.name
                // Fills in the last user name saved for this server by persistLogonDetails.
                mUsernameBox.setText(it.userName)
            }

            // if there is no user name focus on that textbox, otherwise focus on password
            focusExpectedTextBox()
        }
    }

    private fun focusExpectedTextBox() {
        // An empty or missing user name puts focus on the user name box; otherwise focus goes to
        // the password box.
        if (Util.isNullOrEmpty(mUsernameBox.text.toString())) {
            mUsernameBox.requestFocus()
        } else {
            mPasswordBox.requestFocus()
        }
    }

    private fun persistLogonDetails() {
        // With no current server the name is not stored, but the list is still saved.
        mCurrentServer?.userName = mUsernameBox.text.toString()
        mServerList.save()
    }

    private fun doLogon(username: String, password: String, newPassword: String?) {
        // Precondition: restoreLogonDetails must have chosen a server before any logon.
        val server = mCurrentServer ?: throw FatalError("doLogon: mCurrentServer is null")

        // Search history from any earlier use is cleared before a new logon starts.
        ItemSearchActivity.clearSearchHistory()

        // The demo system is recognised only by its key store alias.
        val usingDemoSystem = server.keyStoreAlias == DemoSiteHost.keyStoreAlias

        // Each demo logon starts the demo site host on this device.
        if (usingDemoSystem) {
            // Start demo server localhost connections before creating the session, it needs to be running
            DemoSiteHost.sharedHost().startServer(this, 8901)
        }

        // New session that the logon chain fills in. On success it becomes the ServiceLocator's
        // current session and the source of the stored Session row.
        val session = DefaultSession(applicationContext)

        // Logon is refused offline unless the demo system is in use, because the demo server runs
        // locally.
        if (!isOnline() && !usingDemoSystem) {
            Toast.makeText(this@LoginActivity, "No available internet connection - cannot log on",
                    Toast.LENGTH_SHORT).show()
            return
        }

        // Any session left on the previously used system is logged off before the new logon.

        val callbackErrorHandler: (throwable: Throwable) -> Unit = { error ->
            if (error is InvalidHttpStatusCodeException) {
                // Failures carrying an HTTP status go to handleLogonError. Any other error shows
                // its localized message under the login error title.
                handleLogonError(error)
            } else {
                Util.showAlertWithMessage(this, getString(R.string.login_error),
                        error.localizedMessage)
            }
        }

        // Runs when the logon succeeds. It first replaces the stored session row and installs the
        // session and a new SessionLocker, stopping any previous locker. It then registers logoff
        // handling, saves the session, keeps any siteGlobalId the server returned, and opens the
        // main menu.
        val onLogonSuccess: (loginResponse: JsonHttpResponse) -> Unit =  onSuccess@{ loginResponse ->
            val localDatabase = session.databaseService
            // Deleting first keeps at most one row in Session, which restorePreviousLogonSession
            // reads with moveToFirst.
            localDatabase.executeUpdate("delete from Session")
            with(serviceLocator) {
                currentSession = session
                sessionLocker?.stop()
                sessionLocker = SessionLocker(
                    session,
                    application,
                    mPushNotificationService,
                    mDataStore
                ).also { it.start() }
            }
            // Subscribed before the row is written, so logoff events from this session are handled
            // from here on.
            handleSessionLogoff(session)
            val unlockBasicWithPasswordLink: Link? = session.linkUnlockWithPassword
            val unlockBasicWithPasswordLinkString = unlockBasicWithPasswordLink?.toString()
            val unlockBasicWithUsercodeLink: Link? = session.linkUnlockWithUsercode
            val unlockBasicWithUsercodeLinkString = unlockBasicWithUsercodeLink?.toString()
            // Stored as 1 or 0; restorePreviousLogonSession treats any value above 0 as true.
            val unlockWithBiometrics = session.isUnlockableWithBiometrics

            // The column order must match restorePreviousLogonSession, which reads these ten
            // columns by index 0 to 9. The issue time is stored as epoch milliseconds from
            // Date.time and read back into a Date.
            localDatabase.executeUpdate(
                "insert into Session (Token, TokenIssueTime, TokenRefreshUrl, LockSeconds, "
                        + "UnlockPasswordUrl, UnlockUsercodeUrl, UnlockAllowBiometric, " +
                        "OperatorLink, OperatorFirstName, OperatorLastName) "
                        + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                *arrayOf(
                    session.authenticationToken?.raw,
                    session.authenticationToken?.timeReceived?.time,
                    session.refreshTokenLink,
                    session.lockTime,
                    unlockBasicWithPasswordLinkString,
                    unlockBasicWithUsercodeLinkString,
                    if (unlockWithBiometrics) 1 else 0,
                    session.operator?.link.toString(),
                    session.operator?.firstName,
                    session.operator?.lastName
                )
            )

            // Check if there is also a site global id returned in the response
            val jsonObj = loginResponse.jsonObject
            if (jsonObj != null) {
                // optString returns an empty string for a missing key, so the list is saved only
                // when the server sent a non-empty id.
                val siteGlobalId = jsonObj.optString("siteGlobalId")
                if (siteGlobalId.isNotEmpty()) {
                    server.siteGlobalId = siteGlobalId
                    mServerList.save()
                }
            }

            segueToMainMenu()
        }

        // Runs whether the chain completes or fails, returning the buttons to their clean state.
        val onLogonTermination: () -> Unit = {
            mCancelLogonSession = null
            enterCleanState()
        }

        // logoffPreviousSession emits once, after flushing and logging off any session stored for
        // this server. flatMap then starts the new logon, so the old session is closed first.
        mCancelLogonSession = logoffPreviousSession(server)
                .flatMap {session.logon(server, username, password, newPassword)}
                .doOnTerminate(onLogonTermination)
                .subscribe(onLogonSuccess, callbackErrorHandler)

        // Hides the logon button and shows the progress bar and Cancel while the chain runs.
        enterLoggingOnState()
    }

    private fun segueToMainMenu() {
        val intent = Intent(this, MainMenuActivity::class.java)
        startActivity(intent)
    }

    private fun handleLogonError(error: InvalidHttpStatusCodeException) {
        LOG.error("Logon failed", error)

        // The device is no longer enrolled. The dialog offers Cancel, which just dismisses it, or
        // re-enrolment through reEnrol.
        if (error.getResultKey() == Errors.ELMO_E_WORKSTATION_NOTADDED.value) {
            val dialog = PopupDialog(this, R.style.AppTheme_Light_Dialog)

            val onClickCancelListener = { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.dismiss()
            }

            val onClickOkListener = { _: DialogInterface, _: Int ->
                reEnrol()
            }

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), onClickCancelListener)
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.operator_logon_re_enrol_device), onClickOkListener)
            dialog.setMessage(getString(R.string.operator_logon_device_no_longer_enrolled))
            dialog.show()
        } else if (error.getResultKey() == Errors.ELMO_E_LOCKOUTUSER.value) {
            // A locked-out user gets the timed countdown instead of an error dialog.
            enterLockedOutState()
        } else if (error.getPasswordInfo() != null) {
            if (error.getResultKey() == Errors.ELMO_S_PASSWORDEXPIRED.value) {
                // Only the expired-password result keeps the typed password. onActivityResult
                // later sends it as the old password.
                mExpiredPassword = mPasswordBox.text.toString()
            }

            val passwordInfo = error.getPasswordInfo()
            // For an expired password the next screen gets no error text. Other password failures
            // pass their localized message.
            val errorMessage: String = if (error.getResultKey() == Errors.ELMO_S_PASSWORDEXPIRED.value) "" else error.localizedMessage

            val intent = Intent(applicationContext, PasswordExpiredActivity::class.java)
            intent.putExtra("errorMessage", errorMessage)
            intent.putExtra("passwordInfo", passwordInfo.toString())

            startActivityForResult(intent, NEW_PASSWORD_REQUEST)
        } else if (error.getStatusCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
            Util.showAlertWithMessage(this, null, getString(R.string.cannot_connect_to_server_error))
        } else {
            LOG.warn(String.format("Logon failed for '%s' : %s", this.mCurrentServer?.name, error.message))
            Util.showAlertWithMessage(this, null, error.localizedMessage)
        }
    }

    /**
     * Subscribes to the session's didLogOff events. Every event clears the ServiceLocator's
     * current session and locker. Events other than exactly "fail" also wipe the queued requests
     * and the stored session. A "disconnect" event also shows an alert and returns to the login
     * screen.
     */
    private fun handleSessionLogoff(session: Session) {
        val localDatabase = session.databaseService

        session.didLogOff.subscribe { event ->
            serviceLocator.currentSession = null
            serviceLocator.sessionLocker?.stop()
            serviceLocator.sessionLocker = null

            // We only need to clear the database if this is an explicit or automatic logoff
            if (!Regex("fail").matches(event)) {
                localDatabase.inTransaction { t ->
                    localDatabase.executeUpdate("delete from RequestQueue")
                    localDatabase.executeUpdate("delete from Session")
                    t.commit()
                }
            }

            // On a token expired event, show message and return to login screen
            if (Regex("disconnect").matches(event)) {
                // The alert goes on whichever activity is in front, falling back to this one when
                // none is tracked.
                val currentActivity = ServiceLocator.sharedLocator.activityLifecycleService.currentActivity ?: this
                Util.showAlertWithMessage(currentActivity, getString(R.string.logoff_connection_expired), null) { _ ->
                    if (currentActivity !is LoginActivity) {
                        val intent = Intent(currentActivity, LoginActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        this.startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * Opens AddServerActivity with the current server serialised as JSON so it can be enrolled
     * again. It also flags whether the list already holds a demo server.
     */
    private fun reEnrol() {
        LOG.info("user selected re-enrol")

        val server = mCurrentServer ?: run {
            LOG.error("no current server when trying to re-enrol")
            return
        }

        val addServerIntent = Intent(this, AddServerActivity::class.java)
        addServerIntent.putExtra("AddServerActivity.REENROL_SERVER", server.toJson().toString())

        if (mServerList.servers.any { DemoSiteHost.keyStoreAlias == it.keyStoreAlias }) {
            addServerIntent.putExtra("AddServerActivity.DEMO_SERVER_EXISTS", true)
        }

        startActivity(addServerIntent)
    }

    /**
     * Returns an Observable that emits a single null when this server has no stored session row.
     * If a row exists, it rebuilds that session from the token, sends its queued requests, calls
     * logoff after the last one, and then emits a single null. doLogon puts this at the head of
     * its chain.
     */
    private fun logoffPreviousSession(compatibleServer: Server): Observable<Any> {
        // Each server has its own local database, chosen by the server's id.
        val compatibleDatabaseService = DefaultDatabase(applicationContext, compatibleServer.id)
        val query = "select Token, TokenIssueTime, TokenRefreshUrl from Session"
        val cursor = compatibleDatabaseService.executeQuery(query)

        // With no row, Observable.just(null) still emits once, so the flatMap in doLogon goes on
        // to the new logon.
        return if (!cursor.moveToNext()) {
            cursor.close()
            Observable.just(null)
        } else {
            // Column indexes follow the select: 0 is the token, 1 the issue time in milliseconds,
            // and 2 the refresh URL.
            val basicTokenIssueTime = Date(cursor.getLong(1))
            val basicTokenRefreshUrl = cursor.getString(2)

            val compatibleToken = DefaultSession.BasicCookie.parse(cursor.getString(0), basicTokenIssueTime)
            cursor.close()
            // A null or empty stored URL means the rebuilt session has no refresh link.
            val compatibleTokenRefreshUrl = if (Util.isNullOrEmpty(basicTokenRefreshUrl)) null else Link(basicTokenRefreshUrl)

            try {
                val session = DefaultSession(applicationContext, compatibleServer, compatibleDatabaseService, compatibleToken)
                session.refreshTokenLink = compatibleTokenRefreshUrl

                val queue = DefaultRequestQueue(session, compatibleDatabaseService)

                // sendAll emits an item for every processed request, so log off only after the last one
                queue.sendAll().last().flatMap {
                    // The value logoff returns is not used; a single null is emitted to carry the
                    // chain on to the new logon.
                    session.logoff(this, false, compatibleDatabaseService, queue, null)
                    Observable.just(null)
                }

            } catch (e: MalformedURLException) {
                // A bad base URL for the server ends in FatalError rather than an error sent down
                // the chain.
                throw FatalError(e.localizedMessage ?: e.toString())
            }
        }
    }

    /**
     * Rebuilds the session saved in the current server's Session table. A valid live session skips
     * straight to the main menu. A saved row with a lock time above zero goes through
     * SessionUnlockActivity first, and any other row is restored directly. No server or no row
     * leaves the login screen as it is.
     */
    private fun restorePreviousLogonSession() {
        if (serviceLocator.hasValidSession()) {
            segueToMainMenu()
            return
        }

        mCurrentServer?.let { server ->
            val compatibleDatabaseService = DefaultDatabase(applicationContext, server.id)

            if (server.keyStoreAlias == DemoSiteHost.keyStoreAlias) {
                // Attempt to start the demo server (it will start if it can)
                DemoSiteHost.sharedHost().startServer(this, 8901)
            }

            if (server.keyStoreAlias == DemoSiteHost.keyStoreAlias) {
                // Start demo server localhost connections before creating the session, it needs to be running
                DemoSiteHost.sharedHost().startServer(this, 8901)
            }

            // Asserts that a database exists and that the server has a non-zero id before the
            // table is read.
            Util.ParameterAssert(compatibleDatabaseService)
            Util.ParameterAssert(server.id != 0)

            val localDatabase = compatibleDatabaseService
            // Reads the same ten columns, in the same order, that the logon success handler
            // inserts.
            val cursor = localDatabase.executeQuery("select Token, TokenIssueTime, TokenRefreshUrl, LockSeconds, " +
                        "UnlockPasswordUrl, UnlockUsercodeUrl, UnlockAllowBiometric, OperatorLink, OperatorFirstName, " +
                        "OperatorLastName from Session"
            )

            // No stored session means there is nothing to restore.
            if (!cursor.moveToFirst()) {
                cursor.close()
                return
            }

            val basicToken = cursor.getString(0)
            val basicTokenIssueTime = Date(cursor.getLong(1))

            // The token is paired with its original issue time so the session keeps the age it had
            // when it was stored.
            val compatibleToken = DefaultSession.BasicCookie.parse(basicToken, basicTokenIssueTime)
            val newSession = try {
                DefaultSession(applicationContext, server, compatibleDatabaseService, compatibleToken)
            } catch (e: MalformedURLException) {
                throw FatalError(" LoginActivity - Current server base url has thrown malformed url exception")
            }

            val basicTokenRefreshUrl = cursor.getString(2)
            // Column 3 holds the lock seconds; a value above zero sends the restore through the
            // unlock flow below.
            newSession.lockTime = cursor.getInt(3)

            val unlockBasicWithPasswordLink = cursor.getString(4)
            val unlockBasicWithUsercodeLink = cursor.getString(5)
            // Each empty or null stored URL becomes a null link rather than a Link built from an
            // empty string.
            val compatibleTokenRefreshUrl = if (Util.isNullOrEmpty(basicTokenRefreshUrl)) null else Link(basicTokenRefreshUrl)
            val unlockWithPasswordLink = if (Util.isNullOrEmpty(unlockBasicWithPasswordLink)) null else Link(unlockBasicWithPasswordLink)
            val unlockWithUsercodeLink = if (Util.isNullOrEmpty(unlockBasicWithUsercodeLink)) null else Link(unlockBasicWithUsercodeLink)

            newSession.refreshTokenLink = compatibleTokenRefreshUrl
            newSession.linkUnlockWithPassword = unlockWithPasswordLink
            newSession.linkUnlockWithUsercode = unlockWithUsercodeLink
            // Stored as 1 or 0 by the logon success handler.
            newSession.setUnlockAllowsBiometric(cursor.getInt(6) > 0)

            newSession.operator = OperatorInfo(
                    Link(cursor.getString(7)),
                    cursor.getString(8),
                    cursor.getString(9))

            // The cursor is closed only after every column has been read.
            cursor.close()

            if (newSession.lockTime > 0) {
                // The session and its callback are put in the data store under the unlock keys
                // before SessionUnlockActivity starts.
                mDataStore.put("DataStoreService.UNLOCK_SESSION_KEY", newSession)
                // For any result other than UNLOCKED or UNLOCKED_REQUIRE_SESSION_RESTORE, the
                // extras are cleared and the restore flag is set to false, so the next onResume
                // does not reopen the unlock flow. The pending alarm is dropped as well.
                mDataStore.put("DataStoreService.UNLOCK_CALLBACK_KEY", SessionUnlockActivity.UnlockCallback { caller, result ->
                    if (!(result == SessionUnlockActivity.SessionUnlockResult.UNLOCKED)
                        && !(result == SessionUnlockActivity.SessionUnlockResult.UNLOCKED_REQUIRE_SESSION_RESTORE))
                    {
                        // something went wrong when opening the locked session so don't try again
                        intent.replaceExtras(Bundle())
                        intent.putExtra(INTENT_SHOULD_RESTORE_PREVIOUS_SESSION, false)
                        mPushNotificationService.clearAlarmNotification()
                    }

                    when (result) {
                        SessionUnlockActivity.SessionUnlockResult.UNLOCKED ->  {
                            // Unlocked without a restore call: the rebuilt session is installed as
                            // it is.
                            sessionWasRestored(newSession)
                        }
                        SessionUnlockActivity.SessionUnlockResult.TERMINATED,
                        SessionUnlockActivity.SessionUnlockResult.LOGOFF_AUTOMATIC -> {
                            // A terminated or automatic logoff removes the stored row and clears
                            // the current session once logoff runs its completion block.
                            newSession.logoff(caller, false) {
                                localDatabase.executeUpdate("delete from Session")

                                serviceLocator.currentSession = null
                            }
                        }
                        SessionUnlockActivity.SessionUnlockResult.LOGOFF_USER_INVOKED -> {
                            // A user-invoked logoff gets a request queue built on the same
                            // database, passed to logoff with the flag set to true.
                            val queue = DefaultRequestQueue(newSession, localDatabase)
                            newSession.logoff(caller, true, localDatabase, queue, null)
                        }
                        SessionUnlockActivity.SessionUnlockResult.UNLOCKED_REQUIRE_SESSION_RESTORE -> {
                            // This result needs the session restored from the server, shown with
                            // the blocker view.
                            this.restoreSession(newSession)
                        }
                        else -> {}
                    }
                    // Whatever the result, the unlock screen is finished after it is handled.
                    caller.finish()
                })
                startActivity(Intent(this, SessionUnlockActivity::class.java))
            } else {
                // the session was already unlocked so go ahead and restore it without the whole unlock flow.
                this.restoreSession(newSession)
            }
        }
    }

    private fun restoreSession(restoredSession :Session) {
        // The flag is cleared first, so a later onResume does not start a second restore.
        intent.putExtra(INTENT_SHOULD_RESTORE_PREVIOUS_SESSION, false)

        // The blocker view stays until the restore succeeds or fails, so taps on the form are
        // swallowed meanwhile.
        val currentScreenView = addNewBlockerView()

        restoredSession.restore()
            .subscribe(
                 {
                    // The session is installed, and the main menu started, before the blocker is
                    // removed.
                    sessionWasRestored(restoredSession)
                    removeView(currentScreenView)
                },
                { throwable ->
                    removeView(currentScreenView)
                    LOG.warn("failed to restore session", throwable)

                    // A 401 means the stored token was rejected. The user is told the connection
                    // expired, and the stored row is deleted after logoff.
                    if (throwable is InvalidHttpStatusCodeException && throwable.statusCode == 401) {
                        Util.showAlertWithMessage(
                            this,
                            null,
                            getString(R.string.logoff_connection_expired)
                        )
                        restoredSession.logoff(this, false) {
                            restoredSession.databaseService.executeUpdate("delete from Session")
                        }
                    } else {
                        Util.showAlertWithMessage(
                            this,
                            getString(R.string.login_error),
                            throwable.localizedMessage
                        )
                    }

                    // Every failure clears the ServiceLocator's session and stops its locker, so
                    // hasValidSession no longer reports the failed session.
                    serviceLocator.currentSession = null
                    serviceLocator.sessionLocker?.stop()
                    serviceLocator.sessionLocker = null
                }
            )
    }

    /**
     * Adds a full-size, clear, clickable view on top of the window's root view so taps on the form
     * are swallowed. Callers must hand the returned view to removeView to take it away.
     */
    private fun addNewBlockerView() : View {
        val blockerView = View(this)

        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
        }

        blockerView.apply {
            layoutParams = params
            setBackgroundColor(ContextCompat.getColor(context, R.color.clear))
            isClickable = true
        }

        // Uses the root of the content view, so the blocker covers the whole window and not just
        // the layout.
        val rootView = findViewById<ViewGroup?>(android.R.id.content).rootView as ViewGroup
        rootView.addView(blockerView, params)
        return blockerView
    }

    private fun removeView(v: View) {
        val rootView = findViewById<ViewGroup?>(android.R.id.content).rootView as ViewGroup
        rootView.removeView(v)
    }

    /**
     * Installs a restored session the same way a fresh logon does, setting the current session,
     * replacing the SessionLocker and registering logoff handling. It then sends queued requests,
     * broadcasts the inactivity-check resume action and opens the main menu.
     */
    private fun sessionWasRestored(restoredSession :Session) {
        serviceLocator.currentSession = restoredSession

        serviceLocator.sessionLocker?.stop()

        serviceLocator.sessionLocker = SessionLocker(
            restoredSession,
            application,
            mPushNotificationService,
            mDataStore
        ).also { it.start() }

        handleSessionLogoff(restoredSession)

        val requestQueueService = restoredSession.requestQueueService
        // Requests queued while the session was stored are sent now; their results are not
        // observed here.
        requestQueueService.sendAll().subscribe()

        val resumeInactivityCheckIntent = Intent("gallagher.mobile.inactivitycheck.resume")
        // LocalBroadcastManager delivers the resume action only to receivers registered in this
        // app.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(resumeInactivityCheckIntent)

        segueToMainMenu()
    }

    /**
     * Disables every control and swallows Done in the password box for
     * FAILED_LOGON_LOCKOUT_TIMEOUT seconds. The logon button shows the remaining seconds, and the
     * controls come back when the timer finishes.
     */
    private fun enterLockedOutState() {
        mCancelButton.isEnabled = false
        mDifferentServerButton.isEnabled = false
        mLogonButton.isEnabled = false
        // The first label is shown before any tick: 20 * 1000 * 0.001 gives 20.0, which rounds to
        // 20 seconds.
        mLogonButton.text = getString(R.string.operator_logon_locked_out_countdown, (FAILED_LOGON_LOCKOUT_TIMEOUT * 1000L * .001f).roundToInt())
        // Every action returns true and does nothing, so Done cannot start a logon during the
        // lockout.
        mPasswordBox.setOnEditorActionListener { _, _, _ -> true }

        // Runs for 20000 ms and ticks every 500 ms, so the label is refreshed twice per second.
        object : CountDownTimer((FAILED_LOGON_LOCKOUT_TIMEOUT * 1000).toLong(), 500) {

            override fun onTick(millisUntilFinished: Long) {
                mLogonButton.isEnabled = false
                mDifferentServerButton.isEnabled = false
                // The label shows milliseconds rounded to whole seconds; for example 14600 ms
                // gives 14.6, shown as 15.
                mLogonButton.text = getString(R.string.operator_logon_locked_out_countdown, (millisUntilFinished * .001f).roundToInt())
            }

            override fun onFinish() {
                mLogonButton.text = getString(R.string.operator_logon_action)
                mLogonButton.isEnabled = true
                mCancelButton.isEnabled = true

                mDifferentServerButton.isEnabled = true
                // Puts back the same Done handler that onCreate installs.
                mPasswordBox.setOnEditorActionListener { v, actionId, _ ->
                    when (actionId) {
                        EditorInfo.IME_ACTION_DONE -> {
                            onLoginButtonClicked(v)
                            true
                        }
                        else -> false
                    }
                }
            }
        }.start()
    }

    /**
     * While logging on, the logon button is hidden and the other controls are disabled. Cancel is
     * shown at once but becomes usable only after the delay below.
     */
    private fun enterLoggingOnState() {
        mLogonButton.visibility = View.INVISIBLE
        mLogonButton.isEnabled = false
        mDifferentServerButton.isEnabled = false
        mCancelButton.isEnabled = false
        mCancelButton.visibility = View.VISIBLE
        mProgressBarLogin.visibility = View.VISIBLE

        val handler = Handler()
        // The Handler uses the main thread's looper, so Cancel is enabled on the UI thread 1500 ms
        // after the logon starts.
        handler.postDelayed({ mCancelButton.isEnabled = true }, 1500)

    }

    /**
     * The state shown when no logon is running: logon visible and enabled, Cancel hidden and
     * disabled, progress bar hidden.
     */
    private fun enterCleanState() {
        mLogonButton.visibility = View.VISIBLE
        mLogonButton.isEnabled = true
        mDifferentServerButton.isEnabled = true
        mCancelButton.isEnabled = false
        mCancelButton.visibility = View.INVISIBLE
        mProgressBarLogin.visibility = View.INVISIBLE
    }

    /**
     * Result keys compared with InvalidHttpStatusCodeException.getResultKey() in handleLogonError
     * to choose the re-enrol, lockout or expired-password path.
     */
    private enum class Errors(val value: Int) {
        ELMO_E_WORKSTATION_NOTADDED(-1056961379),
        ELMO_E_LOCKOUTUSER(-1056964257),
        S_OK(0),
        ELMO_S_PASSWORDEXPIRED(16777576)
    }
}
