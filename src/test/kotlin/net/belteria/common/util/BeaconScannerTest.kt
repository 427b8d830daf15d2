/*
 * Drives BeaconScanner through Robolectric's Bluetooth shadows. The test feeds hand-built
 * advertisements to the scan callback the scanner registers, then advances the main looper one
 * interval at a time to collect what the Listener receives. Only iBeacons whose UUID is in the
 * wanted set are reported, and stop unregisters the callback.
 */
package net.belteria.common.util

import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BeaconScannerTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /** An advertisement with one Apple manufacturer record holding the given payload. */
    private fun advertisement(payload: ByteArray, rssi: Int): ScanResult {
        // The length byte counts the type byte, the two company bytes and the payload, so a
        // 23-byte iBeacon body gives 26.
        val record = byteArrayOf((payload.size + 3).toByte(), 0xFF.toByte(), 0x4C, 0x00) + payload
        return ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), rssi, 0L)
    }

    private fun iBeacon(uuid: String, major: Int, minor: Int, txPower: Int): ByteArray {
        val hex = uuid.replace("-", "")
        val uuidBytes = ByteArray(16) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        // Major and minor are written high byte first, so 513 becomes 0x02, 0x01.
        return byteArrayOf(0x02, 0x15) + uuidBytes +
            byteArrayOf((major shr 8).toByte(), major.toByte(), (minor shr 8).toByte(), minor.toByte(), txPower.toByte())
    }

    @Test
    fun reportsTheAskedIBeaconsEachInterval() {
        val wanted = "f7826da6-4fa2-4e98-8024-bc5b71e0893e"
        val reports = mutableListOf<List<Beacon>>()
        // The wanted UUID is lowercase while the advertisement uses uppercase, so matching ignores
        // case. The last argument, 2, matches the two-second idle steps that each yield one
        // report.
        val scanner = BeaconScanner(hashSetOf(wanted), object : BeaconScanner.Listener {
            override fun onScanFinished(scanner: BeaconScanner, beacons: List<Beacon>) {
                reports.add(beacons)
            }
        }, Context(app), 2)
        assertFalse("Bluetooth is off", scanner.isAvailable())
        shadowOf(adapter).setEnabled(true)
        assertTrue(scanner.isAvailable())
        scanner.start()

        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        callback.onScanResult(0, advertisement(iBeacon(wanted.uppercase(), 513, 7, -59), rssi = -79))
        callback.onScanResult(0, advertisement(iBeacon("00000000-0000-0000-0000-000000000001", 1, 1, -59), rssi = -60))
        // Both results are dropped: one carries an unwanted UUID, and the other payload is not an
        // iBeacon at all.
        callback.onScanResult(0, advertisement(byteArrayOf(0x01, 0x02, 0x03), rssi = -60))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        scanner.stop()

        val beacon = reports[0].single()
        assertEquals(Beacon(uuid = wanted.uppercase(), major = 513, minor = 7), beacon)
        // Measured power -59 and RSSI -79 differ by 20 dB, and the expected distance is 10.0.
        assertEquals(10.0, beacon.distance, 0.001)
        // There are exactly two reports. The second is empty because no result arrived during its
        // interval.
        assertEquals(listOf(emptyList<Beacon>()), reports.drop(1))
        assertTrue(shadowOf(adapter.bluetoothLeScanner).scanCallbacks.isEmpty())
    }
}
