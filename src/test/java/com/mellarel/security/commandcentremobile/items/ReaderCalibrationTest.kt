/*
 * An instrumented end-to-end test that drives a reader's Configure screen through manual-connect
 * calibration and checks the value the site server receives. The test sets up a Robolectric phone
 * with Bluetooth LE permissions and an enabled adapter, then logs on and opens the reader's
 * configuration. It feeds scan results into the app's scan callbacks by hand and completes a GATT
 * connection through the device shadow. It then asserts the calibrated number on the dialog, the
 * list row and the PATCH body. The main looper is paused, so each step is followed by idle() or
 * advance() to run the work it posted. The advance helper refuses to move the clock past the
 * deadline that SiteServerSteps keeps.
 */
package com.mellarel.security.commandcentremobile.items

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MenuItem
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentremobile.Preferences
import com.mellarel.security.commandcentremobile.R
import com.mellarel.security.commandcentremobile.ShadowApp
import com.mellarel.security.commandcentremobile.SiteServerSteps
import com.mellarel.security.commandcentremobile.SiteServerSteps.enrolAndLogOn
import com.mellarel.security.commandcentremobile.freshServerList
import com.mellarel.security.commandcentremobile.SiteServerSteps.idle
import com.mellarel.security.commandcentremobile.SiteServerSteps.openConfigure
import com.mellarel.security.commandcentremobile.SiteServerSteps.openReaderDetails
import com.mellarel.security.commandcentremobile.SiteServerSteps.rowWithText
import com.mellarel.security.commandcentremobile.SiteServerSteps.waitFor
import com.mellarel.security.commandcentremobile.screenText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import siteserver.SiteServer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID

/**
 * Configure a reader -> calibrate its manual-connect distance from the reader's Bluetooth
 * advertisements -> save, which PATCHes the calibrated value to its edit link (stand-in site server).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowApp::class], qualifiers = "w411dp-h1400dp")
@LooperMode(LooperMode.Mode.PAUSED)
class ReaderCalibrationTest {

    /**
     * Resets the stored server list before each test, so enrolment starts from an empty state.
     */
    @Before
    fun setUp() = freshServerList()

    @Test
    fun calibrateManualConnectFromAdvertisementsAndSave() = SiteServer().use { site ->
        site.addOperator("jo", "Secret123")
        site.addReader("Front Door Reader", "03C9-0001")
        // A phone that can scan: Bluetooth LE, its permissions, and the adapter on.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)

        val menu = enrolAndLogOn(site, "jo", "Secret123")
        // Set after logon and before the reader screens open, so the Configure screen is built
        // with advanced configuration off.
        Preferences.shared.isBleReaderAdvancedConfigurationEnabled = false

        // Main menu -> Readers -> the reader -> Configure
        val details = openReaderDetails(menu, "Front Door Reader")
        val list = details.findViewById<RecyclerView>(R.id.itemdetails_recyclerview)
        waitFor("the Configure row", runTimers = true) { details.getString(R.string.reader_details_action_configure) in screenText(list) }
        val screen = openConfigure(details)
        val config = screen.findViewById<RecyclerView>(R.id.readerconfigure_recyclerview)
        val manualPathLoss = screen.getString(R.string.reader_config_manual_connect_path_loss)
        // Checks the starting value, so the later change to 74 is known to come from calibration.
        assertTrue(screenText(rowWithText(config, manualPathLoss)).contains("80"))

        // Calibrate: the dialog scans for the reader once scanning is found available (a 2 s poll).
        rowWithText(config, manualPathLoss).findViewById<Button>(R.id.clbButton).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as ReaderCalibrationPopoverDialog
        val calibrate = dialog.findViewById<Button>(R.id.clbButton)
        val saveCalibration = dialog.findViewById<Button>(R.id.saveButton)
        // Calibrate stays disabled until the dialog has identified the reader, which has not
        // happened yet at this point.
        assertFalse(calibrate.isEnabled)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Matches the dialog's 2 s availability poll; the scan only starts after that timer fires.
        advance(2000)
        waitFor("the scan to start") { scanner.scanCallbacks.isNotEmpty() }

        // The reader advertises; the app connects once to read its serial number over GATT.
        val reader = adapter.getRemoteDevice("C4:7F:51:03:C9:01")
        // The name is given before the first advertisement, so the scan result carries the
        // expected detected-reader label.
        shadowOf(reader).setName(screen.getString(R.string.reader_details_detected_reader_id, "-0001"))
        advertise(scanner.scanCallbacks, reader, txPower = 4, rssi = -70)
        // another reader, whose name is not known yet, is heard in the same window and passed over
        advertise(scanner.scanCallbacks, adapter.getRemoteDevice("C4:7F:51:03:C9:10"), txPower = 4, rssi = -80)
        advance(200)                                         // the discovery window
        waitFor("the GATT connection") { shadowOf(reader).bluetoothGatts.isNotEmpty() }
        // Using single() also fails the test if the app opened more than one GATT connection to
        // the reader.
        val gatt = shadowOf(reader).bluetoothGatts.single()
        val info = BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val serial = BluetoothGattCharacteristic(UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
        serial.setValue("03C9-0001".toByteArray())
        info.addCharacteristic(serial)
        // The service must be registered before the connection change below, so that the app's
        // service discovery finds the serial characteristic.
        shadowOf(gatt).addDiscoverableService(info)
        shadowOf(reader).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        idle()

        // Heard again, now known by its serial: Calibrate is offered.
        advertise(scanner.scanCallbacks, reader, txPower = 4, rssi = -70)
        idle()
        assertTrue(calibrate.isEnabled)
        calibrate.performClick()
        idle()

        // Forty steady readings at the reader's transmit power (4 dBm) average -70 dBm: 4 - (-70) = 74.
        repeat(40) { advertise(scanner.scanCallbacks, reader, txPower = 4, rssi = if (it % 2 == 0) -69 else -71) }
        idle()
        assertEquals("74", calibrate.text.toString())
        assertTrue(saveCalibration.isEnabled)
        saveCalibration.performClick()
        idle()
        assertFalse(dialog.isShowing)

        // Polling lets the RecyclerView bind the new value before the row text is read.
        waitFor("the list to settle", runTimers = true) { !config.isLayoutRequested && !config.hasPendingAdapterUpdates() }
        assertTrue(screenText(rowWithText(config, manualPathLoss)).contains("74"))
        // Read reflectively because the screen keeps its save menu item in a private field.
        val save = ReflectionHelpers.getField<MenuItem>(screen, "mSaveButton")
        assertTrue(save.isEnabled)
        screen.onOptionsItemSelected(save)
        waitFor("the PATCH") { site.readerPatches.isNotEmpty() }
        assertEquals(74, site.readerPatches.single().getInt("bleManualConnectPathLoss"))
        // A length of 1 means the PATCH body holds only the calibrated field and no other reader
        // settings.
        assertEquals(1, site.readerPatches.single().length())
        waitFor("the screen to close") { screen.isFinishing }
    }

    /** Moves the clock on, short of the rooted-device FatalError that Add Server left pending. */
    private fun advance(ms: Long) {
        // The deadline is read from SiteServerSteps' private state, so the check follows whatever
        // that object scheduled.
        val deadline = ReflectionHelpers.getField<Long>(SiteServerSteps, "rootedDeadline")
        // Uses a strict comparison with one millisecond spare, so idleFor can never run the
        // pending task due at the deadline.
        assertTrue("the clock would reach the rooted-device FatalError", SystemClock.uptimeMillis() + ms < deadline - 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /**
     * One advertisement as the reader sends it: the door service, its transmit power, and the
     * manufacturer data GGLSpecificData reads (version 1, auto 60, manual 80, facility 1).
     */
    private fun advertise(callbacks: Set<android.bluetooth.le.ScanCallback>, device: BluetoothDevice, txPower: Int, rssi: Int) {
        val service = UUID.fromString("2a2f2018-80a9-487f-b6cd-43afa5aca8a5")
        // The UUID is written least-significant half first, each half little-endian, so its bytes
        // come out fully reversed, which is the order BLE advertisements carry 128-bit UUIDs in.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        val auto = 60 / 2
        val manual = 80 / 2
        // The values are halved and packed: with auto = 30, byte one is 30 shr 2 = 7, and byte two
        // is ((30 and 3) shl 6) or 40 = 128 or 40 = 168. Manual must stay below 64 to fit its six
        // bits.
        val ggl = byteArrayOf(0x10, (auto shr 2).toByte(), (((auto and 3) shl 6) or manual).toByte(), 0x01, 0x00, 0x00)
        // Each field is length-type-data, where the length counts the type byte: 17 = 1 + 16 UUID
        // bytes, 2 = type plus one power byte, and 3 + 6 = 9 for the manufacturer field.
        val bytes = byteArrayOf(17, 0x07) + uuid +
            byteArrayOf(2, 0x0A, txPower.toByte()) +
            byteArrayOf((3 + ggl.size).toByte(), 0xFF.toByte(), 0xC9.toByte(), 0x03) + ggl
        // parseFromBytes is hidden from the public SDK, so it is called reflectively to get a real
        // parsed ScanRecord.
        val record = ReflectionHelpers.callStaticMethod<ScanRecord>(ScanRecord::class.java, "parseFromBytes",
            ClassParameter.from(ByteArray::class.java, bytes))
        val result = ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos())
        // Iterates over a copied list, so a callback that starts or stops scanning while handling
        // a result does not change the set being walked.
        callbacks.toList().forEach { it.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }
}
