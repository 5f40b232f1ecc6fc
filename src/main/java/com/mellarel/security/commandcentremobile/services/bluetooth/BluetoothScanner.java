/*
 * Scans for BLE advertisements that carry one service UUID and, for a reader target, passes on
 * only advertisements from peripherals whose serial number it has learned by connecting to them.
 * scan waits for listenToScanStateChanges to report AVAILABLE, subscribes to scanAll and filters;
 * advertisements that don't match go to discover, which gathers them for 200 ms and picks one
 * peripheral for discoverSerialNumber and connectTo. The serial read there is stored by peripheral
 * id, so later advertisements from that peripheral pass the filter. The state is shared and
 * touched on the main thread: one scan subscriber and one connection at a time, and stop tears
 * down the gathering window, the connection and the scan.
 */
package com.mellarel.security.commandcentremobile.services.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;

import com.mellarel.security.commandcentremobile.AndroidMainThreadScheduler;
import com.mellarel.security.commandcentremobile.FatalError;
import com.mellarel.security.commandcentremobile.R;
import com.mellarel.security.commandcentremobile.TimeoutAfter;
import com.mellarel.security.commandcentremobile.common.Util;
import com.mellarel.security.commandcentremobile.items.Reader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.Subscriptions;

public class BluetoothScanner {
	/**
	 * scanAll's scan filter uses this service UUID, so only peripherals advertising it are
	 * reported.
	 */
	private static final UUID GGL_DOOR_SERVICE_UUID = UUID.fromString("2a2f2018-80a9-487f-b6cd-43afa5aca8a5");
	static final UUID GGL_DOOR_SERVICE_INFORMATION_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	static final UUID GGL_DOOR_CHARACTERISTIC_SERIAL_NUMBER__UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");

	private static final int DISCOVERY_TIMEOUT_SECONDS = 10;
	/**
	 * Length of the window in discover during which advertisements are gathered before one
	 * peripheral is chosen.
	 */
	private static final int CACHED_DISCOVERY_TICK_MILLISECONDS = 200;

	private final Context mContext;
	private final Environment mEnvironment;
	private final BluetoothAdapter mBluetoothAdapter;

	/**
	 * Maps peripheral id to the serial number read over a connection. stop does not clear it, so
	 * learned serials last for the life of this scanner.
	 */
	private Map<String, String> mDiscoveredDevices = new HashMap<>();
	/**
	 * Advertisements gathered in the current discover window, keyed by peripheral id. A non-empty
	 * map means a window is already running.
	 */
	private Map<String, AdvertisementData> mAdvertisementCache = new HashMap<>();

	private Subscription mCachedDiscoveryDisposable;
	/**
	 * Together with bluetoothConnection, a non-null value means a serial lookup is in progress and
	 * discoverSerialNumber returns early.
	 */
	private Subscription mConnectionDisposable;

	private BluetoothConnection bluetoothConnection;
	/**
	 * The current subscriber of scanAll. stop and a newer scanAll subscription both end it with an
	 * error.
	 */
	private Subscriber mScanningSubscriber;

	private static final Logger LOG = LoggerFactory.getLogger(BluetoothScanner.class);

	public BluetoothScanner(final Context context, final Environment environment) {
		Util.ParameterAssert(context);
		mEnvironment = environment;
		// requireNonNull throws NullPointerException when the system returns no Bluetooth service.
		mBluetoothAdapter = ((BluetoothManager) Objects.requireNonNull(context.getSystemService(Context.BLUETOOTH_SERVICE))).getAdapter();
		mContext = context;
	}

	/**
	 * Return an observable that will scan for the target once scanning is available
	 *
	 * @param target Scan target
	 * @return Observable fires onNext when a target is found
	 */
	public Observable<AdvertisementData> scan(final ScanTarget target) {
		Util.verifyMainThread();
		LOG.debug("Scanning for {}", target);
		// For ANY targets this stays empty and is never compared, because the filter returns true
		// before using it.
		final String targetSerial = target.getType() == ScanTarget.TargetType.READER ? target.getReader().getSerial() : "";
		// A one-element array lets the lambda set it. Once any advertisement has matched,
		// non-matching ones are dropped instead of starting new lookups.
		final boolean[] discoveredDevice = new boolean[]{false};

		// Pass through devices whose discovered serial matches the target; otherwise look up their serial
		return listenToScanStateChanges()
				.filter(a -> a == Environment.ScanningState.AVAILABLE)
				.take(1)
				.flatMap(aBoolean ->
						Observable.create((Observable.OnSubscribe<AdvertisementData>) subscriber -> {

							// Because of take(1), scanning starts only on the first AVAILABLE
							// report; a later change of state does not restart it.
							Subscription disposable = scanAll()
									.subscribeOn(AndroidMainThreadScheduler.instance())
									.filter(advertisementData -> {
										if (target.getType() == ScanTarget.TargetType.ANY) return true;
										// An advertisement passes only if its peripheral's serial
										// was learned earlier and equals the target's serial.
										if (mDiscoveredDevices.containsKey(advertisementData.getPeripheral().getId()) &&
												mDiscoveredDevices.get(advertisementData.getPeripheral().getId()).equals(targetSerial)) {
											discoveredDevice[0] = true;
											return true;
										} else {
											if (discoveredDevice[0]) {
												return false;
											}
											// An unknown or non-matching peripheral is handed to
											// discover, so the serial lookup runs while scanning
											// continues.
											discover(target.getReader(), advertisementData);
										}
										return false;
									})
									.subscribe(subscriber::onNext, subscriber::onError);
							// Unsubscribing downstream ends the scanAll subscription, whose
							// teardown stops the LE scan and calls stop.
							subscriber.add(Subscriptions.create(() -> Util.safeUnsubscribe(disposable)));
						}));
	}

	/**
	 * Safe to call repeatedly: each resource is released and then nulled, so a second call finds
	 * nothing left.
	 */
	public void stop(){
		Util.safeUnsubscribe(mCachedDiscoveryDisposable);
		mCachedDiscoveryDisposable = null;
		mAdvertisementCache.clear();

		Util.safeUnsubscribe(mConnectionDisposable);
		mConnectionDisposable = null;

		if(mScanningSubscriber != null){
			mScanningSubscriber.onError(new BluetoothError("Scan stopped"));
			Util.safeUnsubscribe(mScanningSubscriber);
			mScanningSubscriber = null;
		}

	}

	private void discover(Reader reader, AdvertisementData advertisementData) {
		Util.verifyMainThread();
		// Only the first advertisement of a window starts the timer. Later ones only join the
		// cache, replacing any earlier entry for the same id.
		if (!mAdvertisementCache.isEmpty()) {
			mAdvertisementCache.put(advertisementData.getPeripheral().getId(), advertisementData);
			return;
		}
		mAdvertisementCache.put(advertisementData.getPeripheral().getId(), advertisementData);

		// Fires once, 200 ms later, on the main thread, and then chooses among everything gathered
		// in that time.
		mCachedDiscoveryDisposable = Observable.interval(CACHED_DISCOVERY_TICK_MILLISECONDS, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance())
				.take(1)
				.subscribe(aLong -> {
					final String searchName;
					if (reader.getSerial() == null || reader.getName() == null || reader.getBleAdvertiseReaderName() == null)
						throw new FatalError("Looking for a reader without having a serial || name || advertising name flag");

					if (reader.getBleAdvertiseReaderName()) {
						searchName = reader.getName();
					} else {
						// Without an advertised name, the search name is built from the last five
						// characters of the serial; for serial "ABC1234567" that is "34567". A
						// serial shorter than five characters makes substring throw.
						searchName = mContext.getString(R.string.reader_details_detected_reader_id, reader.getSerial().substring(reader.getSerial().length() - 5));
					}

					for (AdvertisementData advertisementDataTest : mAdvertisementCache.values()) {
						if (!searchName.isEmpty() && advertisementDataTest.getPeripheral().getName() != null && !advertisementDataTest.getPeripheral().getName().isEmpty()) {
							// A containment test, not equality: search name "Door 12" matches a
							// peripheral named "Door 1".
							if (searchName.contains(advertisementDataTest.getPeripheral().getName())) {
								discoverSerialNumber(advertisementDataTest.getPeripheral());
								mAdvertisementCache.clear();
								return;
							}
						}
					}

					// When no name matches, it falls back to the first entry in HashMap order,
					// which need not be the order in which advertisements arrived.
					final AdvertisementData advertisementDataTest = (AdvertisementData) mAdvertisementCache.values().toArray()[0];
					if (advertisementDataTest != null)
						discoverSerialNumber(advertisementDataTest.getPeripheral());
					mAdvertisementCache.clear();
				});
	}

	/**
	 * Connect to the BLE peripheral and retrieve the reader serial number
	 *
	 * @param peripheral BLE peripheral
	 */
	private void discoverSerialNumber(final BluetoothPeripheral peripheral) {
		Util.verifyMainThread();
		// Only one lookup runs at a time; a peripheral chosen while another is in progress gets no
		// lookup.
		if (mConnectionDisposable != null || bluetoothConnection != null)
			return;

		mConnectionDisposable = connectTo(peripheral)
				.lift(new TimeoutAfter<>(DISCOVERY_TIMEOUT_SECONDS, TimeUnit.SECONDS, AndroidMainThreadScheduler.instance()))
				.doOnTerminate(() ->
						Observable.timer(400, TimeUnit.MILLISECONDS, AndroidMainThreadScheduler.instance())
								.subscribe(aLong -> {
									bluetoothConnection = null;
									Util.safeUnsubscribe(mConnectionDisposable);
									mConnectionDisposable = null;
								}))
				.subscribe(bluetoothConnection -> {
					Util.verifyMainThread();
					this.bluetoothConnection = bluetoothConnection;
					final String serialNumber = bluetoothConnection.getSerialNumber();
					LOG.debug("Serial number {}", serialNumber);
					// Storing the serial here is what later lets scan's filter pass advertisements
					// from this peripheral.
					mDiscoveredDevices.put(peripheral.getId(), serialNumber);
					LOG.debug("device size {}", mDiscoveredDevices.size());

					for (Map.Entry<String, String> entry : mDiscoveredDevices.entrySet()) {
						LOG.debug("Key: {}, Value: {}", entry.getKey(), entry.getValue());
					}

					this.bluetoothConnection.close();
				}, error -> LOG.error(error.getMessage()));
	}

	private Observable<AdvertisementData> scanAll() {
		Util.verifyMainThread();
		Environment.ScanningState scanningState = mEnvironment.getScanState();
		// The state is checked when scanAll is called, not when it is subscribed to.
		if (scanningState != Environment.ScanningState.AVAILABLE) {
			return Observable.error(new BluetoothScannerException("Unable to start scanning due to: " + scanningState, scanningState));
		}

		return Observable.create((Observable.OnSubscribe<AdvertisementData>) subscriber -> {
			Util.verifyMainThread();
			// A new subscription replaces the previous one, which receives "Scan was cancelled",
			// so only one LE scan feeds results at a time.
			if (mScanningSubscriber != null){
				mScanningSubscriber.onError(new BluetoothError("Scan was cancelled"));
				Util.safeUnsubscribe(mScanningSubscriber);
			}

			mScanningSubscriber = subscriber;

			final ScanCallback callback = new ScanCallback() {
				@Override
				public void onScanResult(final int callbackType, final ScanResult result) {
					Util.verifyMainThread();
					BluetoothPeripheral peripheralResult = new BluetoothPeripheral(result.getDevice());
					AdvertisementData advertisementData = new AdvertisementData(peripheralResult, result);
					subscriber.onNext(advertisementData);
				}

				@Override
				public void onScanFailed(int errorCode) {
					// A platform scan failure has no matching ScanningState, so UNKNOWN is
					// reported as the reason.
					subscriber.onError(new BluetoothScannerException("Scan failed with error:" + errorCode, Environment.ScanningState.UNKNOWN));
				}
			};

			final ScanFilter filter = new ScanFilter.Builder()
					.setServiceUuid(new ParcelUuid(GGL_DOOR_SERVICE_UUID))
					.build();

			final ScanSettings settings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.build();

			LOG.info("Scanning started");
			mBluetoothAdapter.getBluetoothLeScanner().startScan(Collections.singletonList(filter), settings, callback);
			// getBluetoothLeScanner returns null while Bluetooth is off, hence the check. The
			// field is cleared before stop so that stop does not send this subscriber a second
			// error.
			subscriber.add(Subscriptions.create(() -> {
				Util.verifyMainThread();
				if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
					LOG.info("Scanning stopped");
					mBluetoothAdapter.getBluetoothLeScanner().stopScan(callback);
				}
				if (mScanningSubscriber != null) {
					mScanningSubscriber = null;
				}

				stop();
			}));
		});
	}

	/**
	 * Returns an observable that will fire when a connection is successful
	 *
	 * @param peripheral BLE peripheral
	 * @return BluetoothConnection
	 */
	private Observable<BluetoothConnection> connectTo(final BluetoothPeripheral peripheral) {
		LOG.debug("connectTo peripheral with ID '{}'", peripheral.getId());
		// The work is posted to the main looper. The result emits the connection and completes on
		// Connected; Disconnected ends it with an error.
		return Observable.create(subscriber -> new Handler(mContext.getMainLooper()).post(() -> {
			LOG.debug("Connecting to '{}'", peripheral.getName());
			final BluetoothConnection connection = new BluetoothConnection(mContext, peripheral);

			subscriber.add(connection.getStateChanges()
					.observeOn(AndroidMainThreadScheduler.instance())
					.subscribe(state -> {
						if (state == BluetoothConnection.State.Connected) {
							subscriber.onNext(connection);
							subscriber.onCompleted();
						} else if (state == BluetoothConnection.State.Disconnected) {
							subscriber.onError(new BluetoothError("disconnected"));
						}
					}, subscriber::onError));

			BluetoothDevice device = peripheral.getDevice();
			// autoConnect is false, so the platform makes one direct attempt; the connection
			// object receives the GATT callbacks.
			device.connectGatt(mContext, false, connection);
		}));
	}

	/**
	 * Polls Environment every 2 seconds and emits only when the state changes. getScanState never
	 * returns UNKNOWN, so the first poll always emits; the observable never completes.
	 */
	public Observable<Environment.ScanningState> listenToScanStateChanges() {
		return Observable.create(subscriber -> {
			Util.verifyMainThread();
			final Environment.ScanningState[] state = {Environment.ScanningState.UNKNOWN};
			subscriber.add(Subscriptions.create(Observable.interval(2, TimeUnit.SECONDS, AndroidMainThreadScheduler.instance())
					.subscribe((v) -> {
						Environment.ScanningState newState = mEnvironment.getScanState();
						if (state[0] != newState) {
							subscriber.onNext(newState);
						}
						state[0] = newState;
					})::unsubscribe));
		});
	}
}
