/*
 * Runs the lock screen for a locked session: onCreate reads the Session and an UnlockCallback from
 * the shared data store and works out which ways of unlocking the session offers. Each onResume
 * restores the session with the server behind a connecting overlay. A successful restore may start
 * a fingerprint prompt, and the screen shows either a usercode keypad or a password field. Entries
 * are POSTed to the session's unlock links, and every outcome is reported through finishWithResult
 * to the stored callback. mSessionRestored, the failure count in mParams and the two subscriptions
 * are shared state that the async handlers read and reset.
 */
package com.mellarel.security.commandcentremobile.login;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;

import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.CannotConnectToServerException;
import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.InvalidHttpStatusCodeException;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.common.AnimationEndListener;
import com.mellarel.security.commandcentremobile.common.CenterTitleActivity;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.services.DataStoreService;
import com.mellarel.security.commandcentremobile.services.E2eException;
import com.mellarel.security.commandcentremobile.services.PushNotificationService;
import com.mellarel.security.commandcentremobile.services.ServiceLocator;
import com.mellarel.security.commandcentremobile.services.Session;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscription;

/**
 * Receives keypad presses for the usercode and IME actions from the password field, so both entry
 * paths come back into this class.
 */
public class SessionUnlockActivity extends CenterTitleActivity implements KeypadInputView.OnKeypadActionListener, TextView.OnEditorActionListener {
    private static final Logger LOG = LoggerFactory.getLogger(SessionUnlockActivity.class);

    /**
     * Built once in onCreate, so its usercode failure count lasts for the life of this activity
     * instance.
     */
    private UnlockSessionParameters mParams;
    private Session mSessionService;
    private final ServerList mServerList = ServerList.Companion.getInstance();
    private final DataStoreService mDataStore = DataStoreService.getInstance();
    private final PushNotificationService mNotificationService = ServiceLocator.getSharedLocator().getPushNotificationService();

    /**
     * After three usercode attempts rejected with HTTP 400, manual entry moves to the password
     * field if a password link exists, and otherwise to automatic logoff.
     */
    private static final int MAX_USERCODE_FAILURES = 3;
    /**
     * The tick button turns on at four entered keys; key presses after the eighth are ignored.
     */
    private static final int MIN_PIN_LENGTH = 4;
    private static final int MAX_PIN_LENGTH = 8;

    /**
     * Intent extra read as a boolean in onResume to show the alarm message instead of the app
     * name.
     */
    public static final String UNLOCK_FOR_NOTIFICATION = "SessionUnlockActivity.UNLOCK_FOR_NOTIFICATION";

    private enum UnlockMode {
        NONE,
        USERCODE,
        PASSWORD,
        FINGERPRINT
    }

    /**
     * Snapshot of the unlock options the session offers, plus the running usercode failure count.
     */
    private static class UnlockSessionParameters {
        Link unlockWithPasswordLink;
        Link unlockWithUsercodeLink;
        boolean unlockWithBiometric;
        int pinFailureCount = 0;

        /**
         * Biometric unlock needs the session's own flag; when an operator is known, the
         * fingerprint setting must also be on, and with no operator the session flag decides
         * alone.
         */
        UnlockSessionParameters(Session sessionService) {
            unlockWithPasswordLink = sessionService.getLinkUnlockWithPassword();
            unlockWithUsercodeLink = sessionService.getLinkUnlockWithUsercode();
            unlockWithBiometric = sessionService.isUnlockableWithBiometrics();

            if (sessionService.getOperator() != null && unlockWithBiometric) {
                unlockWithBiometric = sessionService.getSettingsService().getEnableFingerprintUnlock();
            }
        }

        /**
         * Example: with both links and a count of 0 this returns USERCODE; after three failures it
         * returns PASSWORD; with no password link at that point it returns NONE.
         */
        UnlockMode getManualUnlockMode() {
            if (!Util.isNull(unlockWithUsercodeLink) && (pinFailureCount < MAX_USERCODE_FAILURES)) {
                return UnlockMode.USERCODE;
            }
            if (!Util.isNull(unlockWithPasswordLink)) {
                return UnlockMode.PASSWORD;
            }
            return UnlockMode.NONE;
        }

    }

    private LinearLayout mRestoreSessionLinearLayout;
    private ProgressBar mRestoreSessionProgressBar;

    private ImageView mImageViewLogo;
    private TextView mEnterUsercodeOrPasswordTextView;
    private EditText mPasswordEditText;
    private TextInputLayout mPasswordTextInputLayout;
    private KeypadInputView mKeypadInputView;
    private LinearLayout mUsercodeLinearLayout;
    private ProgressBar mPasswordVerificationProgressBar;
    private ImageButton mLogoffButton;

    /**
     * Multiplier from dp to pixels, used for the logo margins and the usercode dots.
     */
    private float mScreenDensity;
    /**
     * A non-null restore subscription marks a restore in flight, and testAndRestoreSession uses it
     * to avoid starting a second one.
     */
    private Subscription mVerificationSubscription;
    private Subscription mRestoreSessionSubscription;

    private FingerprintAuthenticationManager mFingerprintManager;

    /**
     * Each accepted key press adds one character here and one dot view to the list, so the dot at
     * index n matches the nth entry and backspace can remove the last dot by index.
     */
    private String mUsercode = "";
    private final ArrayList<View> mUsercodeDotViews = new ArrayList<>();

    public interface UnlockCallback {
        void didUnlockWithResult(Activity fromActivity, SessionUnlockResult result);
    }

    /**
     * UNLOCKED is reported when the restore finished before unlocking;
     * UNLOCKED_REQUIRE_SESSION_RESTORE when it did not, for example after the user cancelled it.
     */
    public enum SessionUnlockResult  {
        UNLOCKED,
        UNLOCKED_REQUIRE_SESSION_RESTORE,
        LOGOFF_USER_INVOKED,
        LOGOFF_AUTOMATIC,
        TERMINATED
    }

    /**
     * Set true only when a restore succeeds; starting a new restore or cancelling one sets it back
     * to false.
     */
    private boolean mSessionRestored;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_unlock);

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        mSessionRestored = false;

        // The session must be put into the data store under this key before the activity starts;
        // the assert checks that it is there.
        mSessionService = (Session) mDataStore.get("DataStoreService.UNLOCK_SESSION_KEY");
        Util.ParameterAssert(mSessionService);

        // mParams must exist before invalidateView runs at the end of onCreate.
        mParams = new UnlockSessionParameters(mSessionService);

        mFingerprintManager = new FingerprintAuthenticationManager(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        } else if (getActionBar() != null) {
            getActionBar().hide();
        }

        mImageViewLogo = findViewById(R.id.imageViewLogo);
        mEnterUsercodeOrPasswordTextView = findViewById(R.id.enterUsercodeOrPasswordTextView);

        mPasswordTextInputLayout = findViewById(R.id.passwordTextInputLayout);

        mPasswordEditText = findViewById(R.id.passwordEditText);
        mPasswordEditText.setOnEditorActionListener(this);

        mUsercodeLinearLayout = findViewById(R.id.usercodeLinearLayout);
        // The container starts empty so that its children stay in step with mUsercodeDotViews.
        mUsercodeLinearLayout.removeAllViews();

        // Read before layoutForOrientation and before any dot is created, because both scale by
        // it.
        mScreenDensity = getResources().getDisplayMetrics().density;

        View keypadView = findViewById(R.id.keypad);
        mKeypadInputView = new KeypadInputView(keypadView, this);

        mPasswordVerificationProgressBar = findViewById(R.id.passwordVerificationProgressBar);

        //noinspection AndroidLintResourceAsColor
        int colorPrimary = ContextCompat.getColor(this, R.color.colorPrimary);
        // Tints the spinner with the primary colour; it stays hidden until a password request is
        // sent.
        mPasswordVerificationProgressBar.getIndeterminateDrawable().setColorFilter(
                colorPrimary, PorterDuff.Mode.SRC_IN);
        mPasswordVerificationProgressBar.setVisibility(View.GONE);

        mRestoreSessionLinearLayout = findViewById(R.id.restoreSessionLinearLayout);
        mRestoreSessionProgressBar = findViewById(R.id.restoreSessionProgressBar);

        mLogoffButton = findViewById(R.id.logoffButton);

        Configuration configuration = getResources().getConfiguration();
        // Sizes the logo for the orientation at creation time.
        layoutForOrientation(configuration.orientation);

        // The server name and operator name fall back to the "unknown" string when either is
        // missing.
        String serverName = (mServerList.getSelectedServer() != null) ?
                mServerList.getSelectedServer().getName() :
                getString(R.string.unknown);

        String userName = (mSessionService.getOperator() != null) ?
                getString(R.string.operator_first_name_last_name, mSessionService.getOperator().getFirstName(), mSessionService.getOperator().getLastName()) :
                getString(R.string.unknown);
        TextView unlockDetails = findViewById(R.id.textViewUnlockDetails);
        unlockDetails.setText(getString(R.string.session_lock_operator_on_site_details, userName, serverName));

        // invalidateView chooses keypad or password entry, or ends with LOGOFF_AUTOMATIC when
        // neither is offered; invalidateTickButton disables the tick while the usercode is empty.
        invalidateView();
        invalidateTickButton();

    }

    // Back navigation is swallowed while the session is locked
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {

        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Copies the new intent's extras onto the current one so onResume sees the latest alarm
        // flag; an empty bundle replaces the extras when the new intent has none.
        getIntent().replaceExtras((intent.getExtras() != null) ? intent.getExtras() : new Bundle());
    }

    @Override
    protected void onResume() {
        super.onResume();

        //  Check for incoming alarm notification
        boolean unlockForNotification = mNotificationService.hasAlarmNotification()
                || (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(UNLOCK_FOR_NOTIFICATION, false));

        TextView unlockMessage = findViewById(R.id.textViewUnlockMessage);
        unlockMessage.setText(unlockForNotification ?
                getString(R.string.session_lock_unlock_to_view_alarm) :
                getString(R.string.app_name));

        // The restore is retried on every resume; the guard inside skips it while one is still
        // running.
        testAndRestoreSession();
    }

    @Override
    protected void onDestroy() {
        // Cancels both requests so their handlers do not act on the views of a destroyed activity.
        Util.safeUnsubscribe(mRestoreSessionSubscription);
        Util.safeUnsubscribe(mVerificationSubscription);
        super.onDestroy();
    }

    public void onLogoutClicked(View v) {
        // Clears the pending alarm so it is not still shown after the user logs off.
        mNotificationService.clearAlarmNotification();
        finishWithResult(SessionUnlockResult.LOGOFF_USER_INVOKED);
    }

    private void unlock() {
        // Example: unlocking after a successful restore reports UNLOCKED; after a cancelled
        // restore it reports UNLOCKED_REQUIRE_SESSION_RESTORE.
        finishWithResult(mSessionRestored ? SessionUnlockResult.UNLOCKED : SessionUnlockResult.UNLOCKED_REQUIRE_SESSION_RESTORE);
    }

    protected void finishWithResult(SessionUnlockResult result) {
        // This activity does not finish itself; the callback stored under this key gets the
        // activity and the result and deals with both. A missing callback ends in FatalError.
        UnlockCallback callback = (UnlockCallback) mDataStore.get("DataStoreService.UNLOCK_CALLBACK_KEY");
        if (callback == null) {
            throw new FatalError("SessionUnlockActivity - We should never have a null unlock callback");
        }
        callback.didUnlockWithResult(this, result);
    }

    /**
     * Portrait gives a square logo (height equals width) with a 40dp top margin; landscape wraps
     * the height with 8dp. At density 2.0 those margins are 80px and 16px. Other values only log a
     * warning, and the params are set back unchanged.
     */
    protected void layoutForOrientation(int orientation) {
        //  Size the logo correctly
        ViewGroup.MarginLayoutParams logoLayoutParams = (ViewGroup.MarginLayoutParams)mImageViewLogo.getLayoutParams();
        int width = logoLayoutParams.width;
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                logoLayoutParams.height = width;
                logoLayoutParams.setMargins(0, (int)(40 * mScreenDensity), 0, 0);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                logoLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                logoLayoutParams.setMargins(0, (int)(8 * mScreenDensity), 0, 0);
                break;
            default:
                LOG.warn("Unknown orientation {} - Should not get here!", orientation);
            }
        mImageViewLogo.setLayoutParams(logoLayoutParams);
    }

    /**
     * Leaves mSessionRestored false, so a later unlock reports UNLOCKED_REQUIRE_SESSION_RESTORE;
     * hideConnectingToServer brings the input controls back.
     */
    public void onCancelSessionRestore(View v) {
        Util.safeUnsubscribe(mRestoreSessionSubscription);
        mRestoreSessionSubscription = null;
        mSessionRestored = false;
        hideConnectingToServer();
    }

    private void invalidateView() {
        // Shows the controls for the current manual mode, using the failure count as it is at the
        // time of the call.
        switch(mParams.getManualUnlockMode()) {
            case USERCODE:
                if (mParams.pinFailureCount < MAX_USERCODE_FAILURES) {
                    mEnterUsercodeOrPasswordTextView.setVisibility(View.VISIBLE);
                    mEnterUsercodeOrPasswordTextView.setText(getString(R.string.session_lock_enter_usercode));
                    mPasswordTextInputLayout.setVisibility(View.GONE);
                    mKeypadInputView.setVisibility(View.VISIBLE);
                    break;
                }
            // If the count check above fails, the USERCODE case has no break and runs on into this
            // password layout.
            case PASSWORD:
                mPasswordTextInputLayout.setVisibility(View.VISIBLE);
                mPasswordEditText.setVisibility(View.VISIBLE);
                // Opens the soft keyboard on the password field after a short delay.
                showPasswordInputKeyboard();
                mEnterUsercodeOrPasswordTextView.setVisibility(View.GONE);
                mKeypadInputView.setVisibility(View.GONE);
                break;
            // No manual mode is left, so the session is logged off automatically.
            default:
                Util.ParameterAssert(UnlockMode.NONE, "Unknown UnlockMode");
                finishWithResult(SessionUnlockResult.LOGOFF_AUTOMATIC);
                break;
        }
    }
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME Go action sends the password; returning true consumes it, and any other
        // action is left to the default handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            LOG.debug("Run Password Auth");
            verifyPassword();
            return true;
        }

        return false;
    }

    private void verifyPassword() {
        String password = mPasswordEditText.getText().toString();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("password", password);
        } catch (JSONException e) {
            throw new FatalError("can't build json object", e);
        }

        // Cancelling the earlier request means only the latest password's response is acted on.
        if(mVerificationSubscription != null) {
            //  If we have already got an outstanding verification request then we can cancel it
            mVerificationSubscription.unsubscribe();
        }

        mPasswordVerificationProgressBar.setVisibility(View.VISIBLE);

        Util.ParameterAssert(mParams.unlockWithPasswordLink.getUrl());
        // POSTs {"password": ...} to the session's password unlock link. 200/204 unlock, 400 shows
        // invalid password, 401 shows expired, 403 shows terminated, and any other status shows
        // cannot connect. Thrown errors go to handleVerificationError.
        mVerificationSubscription = mSessionService.request(
                mParams.unlockWithPasswordLink.getUrl(),
                "POST",
                jsonObject,
                256)

                .doAfterTerminate(() -> mPasswordVerificationProgressBar.setVisibility(View.GONE))
                .subscribe(response -> {
                            if (response.StatusCode == 200 || response.StatusCode == 204) {
                                LOG.debug("Unlocked with valid password");
                                unlock();
                            } else if (response.StatusCode == 400) {
                                showInvalidPassword();
                            } else if (response.StatusCode == 401) {
                                showSessionExpired();
                            } else if (response.StatusCode == 403) {
                                showSessionTerminated();
                            } else
                                showCannotConnect();
                        },
                        this::handleVerificationError
                );
    }


    /**
     * Password failures are only reported here and are not counted, unlike usercode failures.
     */
    private void showInvalidPassword() {
        LOG.debug("Password Failure");
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.session_lock_invalid_password))
                .setNegativeButton(getString(R.string.ok), null)
                .show();

    }

    /**
     * Dismissing this dialog, including by pressing OK, finishes with TERMINATED.
     */
    private void showSessionExpired() {
        LOG.debug("session expired");
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.logoff_connection_expired))
                .setNegativeButton(getString(R.string.ok), null)
                .setOnDismissListener(di -> finishWithResult(SessionUnlockResult.TERMINATED))
                .show();
    }
    /**
     * Also ends with TERMINATED on dismiss; only the message differs from the expired case.
     */
    private void showSessionTerminated() {
        LOG.debug("session terminated");
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.logoff_too_many_failed_unlocks))
                .setNegativeButton(getString(R.string.ok), null)
                .setOnDismissListener(di -> finishWithResult(SessionUnlockResult.TERMINATED))
                .show();
    }

    private void showCannotConnect() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.cannot_connect_to_server_error))
                .setNegativeButton(getString(R.string.ok), null)
                .show();
    }

    /**
     * Returns silently for fewer than four entered keys, matching the disabled tick button.
     */
    private void verifyUsercode() {
        if (mUsercode.length() < 4)
            return;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("usercode", mUsercode);
        } catch (JSONException e) {
            throw new FatalError("can't build json object", e);
        }

        //  Don't show the activity indicator if the check will be quick
        Util.safeUnsubscribe(mVerificationSubscription);
        // The tick spinner appears only if the request is still running after 300ms. Example: a
        // reply after 120ms unsubscribes the timer in doAfterTerminate before it fires, so no
        // spinner is shown.
        Subscription delay = Observable.timer(300, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance())
                .subscribe((l) -> mKeypadInputView.setTickProgressVisibility(true));
        Util.ParameterAssert(mParams.unlockWithUsercodeLink.getUrl());
        mVerificationSubscription = mSessionService.request(
                mParams.unlockWithUsercodeLink.getUrl(),
                "POST",
                jsonObject,
                256)
                .doAfterTerminate(() -> {
                    delay.unsubscribe();
                    mKeypadInputView.setTickProgressVisibility(false);
                })
                .doOnUnsubscribe(delay::unsubscribe)
                .subscribe(response -> {
                            if (response.StatusCode == 200 || response.StatusCode == 204) {
                                LOG.debug("Unlocked with valid usercode");
                                unlock();
                            } else if (response.StatusCode == 400) {
                                showInvalidUsercode();
                            } else if (response.StatusCode == 401) {
                                showSessionExpired();
                            } else if (response.StatusCode == 403) {
                                showSessionTerminated();
                            } else {
                                showCannotConnect();
                            }
                        },
                        this::handleVerificationError
                );
    }

    /**
     * Does nothing while a restore is running. Otherwise it hides the input behind the connecting
     * overlay until the restore completes.
     */
    private void testAndRestoreSession() {
        if (mRestoreSessionSubscription != null)
            return;
        mSessionRestored = false;
        showConnectingToServer();
        mRestoreSessionSubscription = mSessionService.restore()
                .subscribe(response -> {
                            // The fingerprint prompt starts only after a successful restore, and
                            // only when biometrics are allowed and the device can authenticate.
                            if (mParams.unlockWithBiometric && mFingerprintManager.canAuthenticate())
                                verifyFingerprint();
                            hideConnectingToServer();
                            // hideConnectingToServer has already rebuilt the input controls by
                            // this point; clearing the subscription lets the next resume restore
                            // again.
                            mSessionRestored = true;
                            mRestoreSessionSubscription = null;
                        },
                        error -> {
                            hideConnectingToServer();
                            // A 401 status or a missing site E2E key is treated as an expired
                            // session, which ends with TERMINATED. Any other error shows cannot
                            // connect and leaves the lock screen open for a retry on the next
                            // resume.
                            if ((error instanceof InvalidHttpStatusCodeException) && ((InvalidHttpStatusCodeException)error).getStatusCode() == 401)
                                showSessionExpired();
                            else if (error instanceof E2eException.SiteE2eKeyMissingException)
                                showSessionExpired();
                            else
                                showCannotConnect();
                            mRestoreSessionSubscription = null;
                        }
                );
    }

    @Override
    public void onKeyPress(KeypadInputView keypadView, KeypadInputView.KeypadButton key) {
        switch(key) {
            case BUTTON_BACKSPACE:
                removeFromUsercode();
                break;

            case BUTTON_TICK:
                verifyUsercode();
                break;

            default:
                addToUsercode(key.toString());
        }
    }

    private void addToUsercode(String s) {
        // Example: with eight keys already entered, a ninth press changes neither the code nor the
        // dots.
        if (mUsercode.length() < MAX_PIN_LENGTH) {
            mUsercode += s;

            addUsercodeDotView();
            invalidateTickButton();
        }
    }

    private void removeFromUsercode() {
        // Backspace on an empty code is ignored. Example: "1234" becomes "123" and the dot at
        // index 3 is removed from both the list and the layout.
        if (mUsercode.length() > 0) {
            int length = mUsercode.length();
            mUsercode = mUsercode.substring(0, length - 1);

            View v = mUsercodeDotViews.remove(length - 1);
            mUsercodeLinearLayout.removeView(v);

            invalidateTickButton();
        }
    }

    /**
     * Each dot is 25dp square with 5dp margins all round; at density 3.0 that is 75px with 15px
     * margins.
     */
    private void addUsercodeDotView() {
        View v = new View(this);
        v.setBackground(ContextCompat.getDrawable(this, R.drawable.usercode_dot));

        int dotSize = (int)(25 * mScreenDensity);
        int margin = (int)(5 * mScreenDensity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotSize, dotSize);
        layoutParams.setMargins(margin, margin, margin, margin);

        mUsercodeLinearLayout.addView(v, layoutParams);
        mUsercodeDotViews.add(v);
    }

    /**
     * Rebuilds the dots from mUsercode's current length; after a failure the code is already
     * empty, so this removes every dot.
     */
    private void invalidateUsercodeDotViews() {
        mUsercodeDotViews.clear();
        mUsercodeLinearLayout.removeAllViews();

        for(int i = 0; i < mUsercode.length(); i++) {
            addUsercodeDotView();
        }
    }

    private void invalidateTickButton() {
        mKeypadInputView.setTickEnabled(mUsercode.length() >= MIN_PIN_LENGTH);
    }

    /**
     * The code is cleared straight away, but its dots stay visible until the shake ends. The count
     * is raised before the animation so its end check sees the new value. Example: on the third
     * failure the count reaches 3 and the view switches to password entry.
     */
    private void showInvalidUsercode() {
        mParams.pinFailureCount++;
        mUsercode = "";
        invalidateTickButton();
        runUsercodeFailureAnimation();
    }

    /**
     * Shakes the dot row sideways for 300ms, then shrinks and fades it over 200ms. It then
     * rebuilds the now empty dots and restores scale and alpha at once.
     */
    private void runUsercodeFailureAnimation() {
        //   Running the animation will cause the dots to shake then hide
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mUsercodeLinearLayout, "translationX",
                0, 25, -25, 25, -25, 15, -15, 6, -6, 0).setDuration(300);
        objectAnimator.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mUsercodeLinearLayout.animate()
                        .alpha(0.0f)
                        .scaleX(0.0f)
                        .scaleY(0.0f)
                        .setDuration(200)
                        .withEndAction(() -> {
                                invalidateUsercodeDotViews();
                                //  Show the usercodeDotViews again
                                mUsercodeLinearLayout.animate()
                                        .alpha(1.0f)
                                        .scaleY(1.0f)
                                        .scaleX(1.0f)
                                        .setDuration(0);

                            // The manual mode is only re-evaluated once the threshold is reached,
                            // so earlier failures keep the keypad.
                            if (mParams.pinFailureCount >= MAX_USERCODE_FAILURES)
                                invalidateView();
                        });
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationStart(Animator animation) {}
        });
        objectAnimator.start();
    }

    /**
     * A false result or an error leaves the lock screen as it was, so manual entry stays
     * available.
     */
    private void verifyFingerprint() {
        mFingerprintManager.authenticate(mSessionService.getOperator())
                .subscribe(authenticated -> {
                        if (authenticated) {
                            LOG.debug("Unlocked with valid fingerprint");
                            unlock();
                        }
                    },
                    error -> {
                        //  Authentication errors are ignored
                    });
    }

    /**
     * Callers hide their own progress indicators through doAfterTerminate. Here a connection
     * failure gets the standard dialog, and any other error shows its localized message.
     */
    private void handleVerificationError(Throwable e) {
        LOG.error("Verification Error", e);

        if (e instanceof CannotConnectToServerException) {
            showCannotConnect();
        } else {
            Util.showAlertWithMessage(this, null, e.getLocalizedMessage());
        }
    }

    /**
     * After 100ms on the main thread, the field takes focus and receives a synthetic down/up touch
     * at (0,0) to bring up the soft keyboard.
     */
    private void showPasswordInputKeyboard() {
        //  Try and trick the keyboard into appearing
        Observable.timer(100, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance()).subscribe((l) -> {
            mPasswordEditText.requestFocus();
            mPasswordEditText.dispatchTouchEvent(
                    MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_DOWN, 0, 0, 0));
            mPasswordEditText.dispatchTouchEvent(
                    MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_UP, 0, 0, 0));
        });
    }

    /**
     * INVISIBLE rather than GONE keeps each control's space, so the layout does not move while the
     * overlay is up.
     */
    private void showConnectingToServer() {
        mPasswordVerificationProgressBar.setVisibility(View.INVISIBLE);
        mEnterUsercodeOrPasswordTextView.setVisibility(View.INVISIBLE);
        mPasswordTextInputLayout.setVisibility(View.INVISIBLE);
        mPasswordEditText.setVisibility(View.INVISIBLE);
        mKeypadInputView.setVisibility(View.INVISIBLE);
        mLogoffButton.setVisibility(View.INVISIBLE);

        mRestoreSessionLinearLayout.setVisibility(View.VISIBLE);
        mRestoreSessionProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Brings back the logoff button and lets invalidateView decide which input controls are
     * visible again.
     */
    private void hideConnectingToServer() {
        mRestoreSessionLinearLayout.setVisibility(View.INVISIBLE);
        mRestoreSessionProgressBar.setVisibility(View.GONE);
        mLogoffButton.setVisibility(View.VISIBLE);
        invalidateView();
    }

}
