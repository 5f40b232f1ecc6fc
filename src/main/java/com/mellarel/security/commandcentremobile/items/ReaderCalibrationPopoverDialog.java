/*
 * Runs a Bluetooth reader calibration in a dialog and reports the outcome to the caller's
 * subscriber. onCreate starts one scan for the reader and relays its advertisements through a
 * PublishSubject that every later step listens to. For CalibrationType.TX, the calibrate button
 * steps the reader's transmit power by PATCH requests until averaged RSSI lands in a band. For
 * other types, it averages RSSI at the reader's own power and offers that power minus the mean.
 * Save emits the value with onNext, while dismiss completes the subscriber, restores the original
 * power for an unsaved TX run, and tears down timers and scanning.
 */
package com.mellarel.security.commandcentremobile.items;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.ExpectHttpStatusCode;
import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.JsonHttpResponse;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.TimeoutAfter;
import com.mellarel.security.commandcentremobile.common.Link;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.services.ServiceLocator;
import com.mellarel.security.commandcentremobile.services.bluetooth.AdvertisementData;
import com.mellarel.security.commandcentremobile.services.bluetooth.BluetoothScanner;
import com.mellarel.security.commandcentremobile.services.bluetooth.ScanTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.subjects.PublishSubject;
import rx.subscriptions.Subscriptions;

class ReaderCalibrationPopoverDialog extends Dialog {

    /**
     * Receives the saved value, a CalibrationError when the user asks to calibrate transmit power
     * instead, and onCompleted from dismiss.
     */
    private final Subscriber<Integer> mSubscriber;
    private final CalibrationType mCalibrationType;
    private final BluetoothScanner mBluetoothScanner;
    private final Link mUpdateLink;
    private final Reader mReader;
    private final String mSerial;
    /**
     * Transmit power read when the dialog was built; auto and manual results are computed against
     * it, and an unsaved TX run restores it.
     */
    private final int mTxPower;

    /**
     * Current waiting or averaging subscription; each new calibration run replaces it and dismiss
     * cancels it.
     */
    private Subscription mDisposable;
    private Subscription mAdvertisementDisposable;
    /**
     * Stays null until a run completes; Save is enabled only then, through progressBarToRefresh
     * with true.
     */
    private Integer mCalibratedValue;

    private Button mSaveButton;
    private Button mCancelButton;
    private Button mCalibrateButton;
    private Button mProgressDescriptionButton;
    private TextView mTitleTextView;
    private ProgressCircle mProgressCircleOrange;
    private ProgressCircle mProgressCircleGrey;
    private ProgressCircle mProgressCircleTimeout;

    /**
     * Set by Save before dismiss, so dismiss can tell a saved TX run from one to undo.
     */
    private boolean mApply = false;

    /**
     * Hot relay for the single scan: a subscriber sees only advertisements arriving after it
     * subscribes, so each averaging run starts from fresh readings.
     */
    private final PublishSubject<AdvertisementData> mAdvertisementPublisher = PublishSubject.create();

    private static final Logger LOG = LoggerFactory.getLogger(ReaderCalibrationPopoverDialog.class);

    ReaderCalibrationPopoverDialog(
            Context context,
            Subscriber<Integer> subscriber,
            CalibrationType calibrationType,
            BluetoothScanner bluetoothScanner,
            Link updateLink,
            Reader reader) {
        super(context);
        // Only an Activity context gives getOwnerActivity a value for the error alerts shown
        // later.
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }

        Util.ParameterAssert(subscriber);
        Util.ParameterAssert(bluetoothScanner);
        Util.ParameterAssert(updateLink);
        Util.ParameterAssert(reader);

        mSubscriber = subscriber;
        mCalibrationType = calibrationType;
        mBluetoothScanner = bluetoothScanner;
        mUpdateLink = updateLink;
        mReader = reader;
        mSerial = reader.getSerial();
        mTxPower = reader.getBleTxPower();


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be looked up before the listeners below are attached.
        initialiseDialogComponents();

        Util.ParameterAssert(getContext());
        Util.ParameterAssert(mCalibrationType);
        Util.ParameterAssert(mBluetoothScanner);
        Util.ParameterAssert(mReader);
        Util.ParameterAssert(mSerial);
        Util.ParameterAssert(mTxPower);
        Util.ParameterAssert(mSubscriber);
        Util.ParameterAssert(mUpdateLink);

        mTitleTextView.setText(mCalibrationType.getDescription(getContext()));

        mSaveButton.setOnClickListener((v) -> {
                    mApply = true;
                    mSubscriber.onNext(mCalibratedValue);
                    dismiss();
                }
        );
        // Cancel goes through dismiss, so a TX run still restores the original power.
        mCancelButton.setOnClickListener((v) -> dismiss());
        mCalibrateButton.setOnClickListener((v) -> {
            progressBarToProgress("", false);
            if (mCalibrationType == CalibrationType.TX) {
                // -26 is the lowest power setTransmitPower accepts, so a TX calibration starts
                // from the bottom of the range.
                scanForTransmitPower(-26);
            } else {
                scanForAutoManual();
            }
        });
        // Gives the user a way out when no advertisement arrives: an error with
        // CALIBRATE_TRANSMIT_POWER asks the subscriber to start a TX calibration instead. Only the
        // 10-second hint timer below enables this button.
        mProgressDescriptionButton.setOnClickListener((v) -> {
            mSubscriber.onError(new CalibrationError("User has indicated that they would like to calibrate the transmit power instead", CalibrationErrorReason.CALIBRATE_TRANSMIT_POWER));
            dismiss();
        });

        // One scan serves the whole dialog, and its items, error and completion are all forwarded
        // to the publisher.
        mAdvertisementDisposable = mBluetoothScanner.scan(
                new ScanTarget(ScanTarget.TargetType.READER, mReader))
                .subscribe(
                        mAdvertisementPublisher::onNext,
                        mAdvertisementPublisher::onError,
                        mAdvertisementPublisher::onCompleted
                );

        if (mCalibrationType != CalibrationType.TX) {
            progressBarToLoading();

            // If no advertisement arrives within 10 seconds, the description becomes the enabled
            // calibration-might-be-required prompt.
            Subscription mTimerSubscription = Observable.timer(10, TimeUnit.SECONDS, AndroidMainThreadScheduler.instance()).subscribe((i) -> {
                        setProgressDescription(getContext().getString(R.string.reader_calibration_might_be_required), true);
                    }, (e) -> {
                        LOG.warn("timerSubscription error ", e);
                    }
            );

            // The first advertisement from the reader, at any transmit power, shows it is in
            // range, so the hint timer is cancelled and the calibrate button is enabled.
            mDisposable = mAdvertisementPublisher.first().subscribe((v) -> {
                Util.verifyMainThread();

                mTimerSubscription.unsubscribe();

                progressBarToProgress(getContext().getString(R.string.reader_calibration_action_calibrate), true);
            }, (e) -> {
                LOG.error("Error was thrown when starting scan", e);
            });
        } else {
            // A TX run sets the power by request before reading anything, so the calibrate button
            // is enabled at once.
            mSaveButton.setText(R.string.save);
            progressBarToProgress(getContext().getString(R.string.reader_calibration_action_calibrate), true);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The subscriber is completed on every close, after Save's onNext when there was one.
        mSubscriber.onCompleted();
        if (mCalibrationType == CalibrationType.TX && !mApply) {
            // Sends the power read at construction back to the reader; the result is ignored and
            // errors are only logged.
            setTransmitPower(mTxPower).subscribe((r) -> {
            }, (e) -> LOG.warn("Error restoring transmit power ", e));
        }
        Util.safeUnsubscribe(mDisposable);
        mDisposable = null;
        Util.safeUnsubscribe(mAdvertisementDisposable);
        mAdvertisementDisposable = null;
        mBluetoothScanner.stop();
    }

    /**
     * Shows all three circles with the orange one back in progress mode at zero, which also stops
     * a loading spin.
     */
    private void resetProgressBarToProgress() {
        mProgressCircleOrange.updateFunction(ProgressCircleFunction.PROGRESS);
        mProgressCircleOrange.setVisibility(View.VISIBLE);
        mProgressCircleTimeout.setVisibility(View.VISIBLE);
        mProgressCircleGrey.setVisibility(View.VISIBLE);
    }

    private void progressBarToProgress(String description, boolean actionButtonEnabled) {
        resetProgressBarToProgress();

        mSaveButton.setEnabled(false);

        setProgressTitle(description, actionButtonEnabled);

        setProgressDescription(
                getContext().getString(R.string.reader_calibration_desired_range,
                        mCalibrationType.getDescription(getContext())), false);
    }

    /**
     * Hides the timeout and grey circles so only the orange refresh arrow shows; the calibrate
     * button stays pressable so the run can be repeated.
     */
    private void progressBarToRefresh(boolean actionButtonEnabled, String description, String progressDescription) {
        mProgressCircleOrange.updateFunction(ProgressCircleFunction.REFRESH);
        mProgressCircleTimeout.setVisibility(View.GONE);
        mProgressCircleGrey.setVisibility(View.GONE);

        mSaveButton.setEnabled(actionButtonEnabled);

        setProgressTitle(description, true);
        setProgressDescription(progressDescription, false);
    }

    private void progressBarToLoading() {
        mProgressCircleOrange.updateFunction(ProgressCircleFunction.LOADING);
        mProgressCircleOrange.startLoading();

        mSaveButton.setEnabled(false);
        setProgressTitle(getContext().getString(R.string.reader_calibration_searching), false);
        setProgressDescription(getContext().getString(R.string.reader_calibration_loading), false);
    }

    private void setProgressTitle(String title, boolean actionPressable) {
        mCalibrateButton.setEnabled(actionPressable);
        mCalibrateButton.setText(title);
    }

    private void setProgressDescription(String description, boolean activityIndicatorButtonEnabled) {
        mProgressDescriptionButton.setEnabled(activityIndicatorButtonEnabled);
        mProgressDescriptionButton.setText(description);
    }

    private void scanForAutoManual() {
        // One-element arrays let the lambdas below update these values.
        int[] previousValue = {0};
        int[] totalAdvertisementsTaken = {0};

        resetProgressBarToProgress();

        // Averages 40 advertisements at the reader's own power and gives up after 15 seconds.
        // Every emission is a raw RSSI except the last, which is the mean, so previousValue holds
        // the mean when onCompleted runs.
        mDisposable = averageAdvertisements(40, mTxPower, 15).subscribe((rssiValue) -> {
            previousValue[0] = rssiValue;
            totalAdvertisementsTaken[0]++;
            // Shows the running figure as power minus RSSI; power 4 and RSSI -60 give 64.
            setProgressTitle(Integer.toString(mTxPower - rssiValue), false);
            // The count also includes the final mean, so progress can pass 1; updateProgress draws
            // anything over 1 as a full circle.
            float totalProgress = (float) totalAdvertisementsTaken[0] / 40f;
            mProgressCircleOrange.updateProgress(totalProgress);
        }, (e) -> {
            // Timeouts and other errors both leave Save disabled; only other errors also show an
            // alert.
            if (e instanceof TimeoutException) {
                progressBarToRefresh(false, getContext().getString(R.string.reader_calibration_retry), getContext().getString(R.string.reader_calibration_failed));
            } else {
                LOG.warn("Error averaging advertisements auto or manual ", e);
                progressBarToRefresh(false, getContext().getString(R.string.reader_calibration_retry), getContext().getString(R.string.reader_calibration_failed));
                Util.showAlertWithMessage(getOwnerActivity(), null, e.getLocalizedMessage());
            }
        }, () -> {
            // Power 4 with a mean RSSI of -60 stores 64.
            mCalibratedValue = (mTxPower - previousValue[0]);
            progressBarToRefresh(true, mCalibratedValue.toString(), getContext().getString(R.string.reader_calibration_apply_or_refresh));
        });
    }

    private void scanForTransmitPower(int txPower) {
        double[] previousAveragedValue = {0.0};
        double[] totalAdvertisementsTaken = {0.0};

        resetProgressBarToProgress();

        // Sets the power first and only then averages 25 advertisements, so the power filter in
        // averageAdvertisements skips readings still sent at the old power.
        mDisposable = setTransmitPower(txPower).flatMap((updateResponse) -> {
            setProgressTitle(Integer.toString(txPower), false);
            return averageAdvertisements(25, txPower, 15);
        }).subscribe((rssiValue) -> {
            if (rssiValue == null) {
                return;
            }
            previousAveragedValue[0] = (double) rssiValue;
            totalAdvertisementsTaken[0]++;
            float totalProgress = (float) totalAdvertisementsTaken[0] / 25f;
            mProgressCircleOrange.updateProgress(totalProgress);
        }, (e) -> {
            if (e instanceof TimeoutException) {
                // A timeout means no steady reading at this power, so the run restarts 4 steps
                // higher, capped at 8: -26 goes to -22 and 6 goes to 8. At 8 there is no higher
                // power, so the run fails.
                if (txPower == 8) {
                    progressBarToRefresh(false, getContext().getString(R.string.reader_calibration_retry), getContext().getString(R.string.reader_calibration_failed));
                } else {
                    double newPowerLevel = Math.min(txPower + 4, 8);
                    scanForTransmitPower((int) newPowerLevel);
                }
            } else {
                LOG.warn("Error averaging advertisements for TX power ", e);
                progressBarToRefresh(false, getContext().getString(R.string.reader_calibration_retry), getContext().getString(R.string.reader_calibration_failed));
                Util.showAlertWithMessage(getOwnerActivity(), null, e.getLocalizedMessage());
            }
        }, () -> {
            // The target band for mean RSSI is -88 to -82 inclusive. A mean above it, such as -75,
            // lowers power by one; a mean below it, such as -90, raises power by one. Each step
            // starts a new run that replaces mDisposable, and at the limits -26 and 8 the current
            // power is accepted.
            if (previousAveragedValue[0] > -67 - 15 && txPower > -26) {
                Util.safeUnsubscribe(mDisposable);
                scanForTransmitPower(txPower - 1);
                return;
            }
            if (previousAveragedValue[0] < -67 - 21 && txPower < 8) {
                Util.safeUnsubscribe(mDisposable);
                scanForTransmitPower(txPower + 1);
                return;
            }
            // Inside the band, this power becomes the value Save will send.
            mCalibratedValue = txPower;
            progressBarToRefresh(true, mCalibratedValue.toString(), getContext().getString(R.string.reader_calibration_save_or_refresh));
            Util.safeUnsubscribe(mDisposable);
        });
    }

    /**
     * Emits each RSSI from advertisements whose power matches txPower and keeps the last required
     * readings in a sliding window. Once the window is full and Util.findDeviation of it is at
     * most 4, it emits their mean as an int and completes. Calling the method starts the timeout
     * ring at once, before anything subscribes.
     */
    private Observable<Integer> averageAdvertisements(final int required, final Integer txPower, final int timeOutSeconds) {
        ArrayList<Double> rssiValues = new ArrayList<>();

        double timeoutCounterMilliseconds = 100.0;
        mProgressCircleTimeout.updateProgress(0.0f);
        Subscription timeoutCounter = Observable.interval((long) timeoutCounterMilliseconds, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance()).subscribe((timerCheck) -> {
                    // Tick count over ticks in the timeout: 15 seconds gives 150 ticks of 100 ms,
                    // so tick 75 draws half the ring.
                    float timeoutPorgress = (float) timerCheck / (float) ((timeOutSeconds * 1000.0) / timeoutCounterMilliseconds);
                    mProgressCircleTimeout.updateProgress(timeoutPorgress);
                }
                , (e) -> {
                    LOG.warn("error updating CircleTimeout progress ", e);
                });

        return Observable.<Integer>create((o) -> {

                    Subscription advertisementSubscription = mAdvertisementPublisher.subscribe((advertisement) -> {
                                if (txPower.intValue() != advertisement.getTxPower()) {
                                    return;
                                }

                                rssiValues.add((double) advertisement.getRssi());

                                // Drops the oldest reading so the window never holds more than
                                // required.
                                if (rssiValues.size() > required) {
                                    rssiValues.remove(0);
                                }

                                o.onNext(advertisement.getRssi());

                                if (rssiValues.size() == required && Util.findDeviation(rssiValues) <= 4) {
                                    LOG.debug("mean {}", (int) Util.findMean(rssiValues));

                                    // The int cast truncates toward zero, so -84.6 becomes -84.
                                    o.onNext((int) Util.findMean(rssiValues));
                                    o.onCompleted();
                                    Util.safeUnsubscribe(timeoutCounter);
                                }

                            },
                            (e) -> {
                                o.onError(e);
                            });

                    // Unsubscribing from the result, as dismiss or a replacing run does through
                    // mDisposable, stops both the publisher subscription and the ring timer.
                    o.add(Subscriptions.create(() -> {
                                Util.safeUnsubscribe(advertisementSubscription);
                                Util.safeUnsubscribe(timeoutCounter);
                            }
                    ));
                }
        )
                .lift(new TimeoutAfter<>(timeOutSeconds, TimeUnit.SECONDS, AndroidMainThreadScheduler.instance()))
                .map(o -> {
                    // Casts each item back to Integer after the timeout operator.
                    return (Integer) o;
                });
    }

    private Observable<JsonHttpResponse> setTransmitPower(int txPower) {
        // Powers outside -26 to 8 inclusive throw a FatalError at call time, before any request is
        // built.
        if (txPower > 8 || txPower < -26) {
            throw new FatalError("Invalid txPower specified");
        }

        Map<String, Object> values = new HashMap<>();
        // The request body is a JSON object holding only the bleTxPower property.
        values.put(ReaderProperty.bleTxPower.name(), txPower);
        ServiceLocator sl = ServiceLocator.getSharedLocator();

        // PATCH to the reader's update link, lifted with ExpectHttpStatusCode for 204.
        return sl.getSession().request(mUpdateLink.getUrl(),
                "PATCH",
                new JSONObject(values), null, 0, 1000 * 10, 1000 * 20)
                .lift(new ExpectHttpStatusCode<>(204));
    }

    private void initialiseDialogComponents() {
        // Must run before the findViewById calls below, since the views come from this layout.
        setContentView(R.layout.dialog_reader_calibrate_action);
        mCancelButton = findViewById(R.id.cancelButton);
        mSaveButton = findViewById(R.id.saveButton);
        mTitleTextView = findViewById(R.id.titleTextView);
        mProgressCircleOrange = findViewById(R.id.clProgressOrange);
        mProgressCircleGrey = findViewById(R.id.clProgressGrey);
        mProgressCircleTimeout = findViewById(R.id.clProgressTimeOut);
        mCalibrateButton = findViewById(R.id.clbButton);
        mProgressDescriptionButton = findViewById(R.id.clbProgressDescriptionButton);
    }
}
