package net.belteria.common.util

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import java.util.HashSet
import kotlin.math.pow

/**
 * Scans for Bluetooth LE advertisements and collects the iBeacons whose UUID is in uuids (case
 * does not matter). Every scanIntervalInSeconds the beacons seen since the last report are handed
 * to callback on the main thread, each once, with its estimated distance in metres.
 */
class BeaconScannerImpl(
    uuids: HashSet<String>,
    private val context: Context,
    private val callback: (List<Beacon>) -> Unit,
    private val scanIntervalInSeconds: Int
) {
    /**
     * Upper-cased to match parseIBeacon, which writes the UUID in upper-case hex.
     */
    private val wanted = uuids.map { it.uppercase() }.toSet()
    private val seen = LinkedHashSet<Beacon>()
    private val handler = Handler(Looper.getMainLooper())
    private var running = false

    private val adapter
        get() = (context.ctx.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as BluetoothManager?)
            ?.adapter

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val data = result.scanRecord?.getManufacturerSpecificData(APPLE_COMPANY_ID) ?: return
            val beacon = parseIBeacon(data, result.rssi) ?: return
            // Removing first replaces an equal beacon with the newest reading and moves it to the
            // end of the report order.
            if (beacon.uuid in wanted) synchronized(seen) { seen.remove(beacon); seen.add(beacon) }
        }
    }

    private val report = object : Runnable {
        override fun run() {
            // Copied and cleared under the lock, so beacons scanned meanwhile go to the next
            // report; callback runs outside the lock.
            val beacons = synchronized(seen) { seen.toList().also { seen.clear() } }
            callback(beacons)
            // Reposts itself only while running; stop clears running and removes the pending post.
            if (running) handler.postDelayed(this, scanIntervalInSeconds * 1000L)
        }
    }

    /** True when the device has Bluetooth LE and it is switched on. */
    fun isAvailable(): Boolean = adapter?.let { it.isEnabled && it.bluetoothLeScanner != null } ?: false

    fun start() {
        // A second start while running is ignored, so the scan is never started twice.
        if (running || !isAvailable()) return
        val scanner = adapter?.bluetoothLeScanner ?: return
        running = true
        scanner.startScan(scanCallback)
        // The first report comes one interval after start; for example, an interval of 5 posts it
        // 5000 ms later.
        handler.postDelayed(report, scanIntervalInSeconds * 1000L)
    }

    fun stop() {
        if (!running) return
        running = false
        handler.removeCallbacks(report)
        adapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    private companion object {
        /**
         * The manufacturer ID that iBeacon data is filed under in the scan record.
         */
        const val APPLE_COMPANY_ID = 0x004C

        /**
         * Reads an iBeacon frame: 0x02 0x15, the 16-byte UUID, major and minor (big endian) and
         * the calibrated power at 1 m; null for any other frame.
         */
        fun parseIBeacon(data: ByteArray, rssi: Int): Beacon? {
            // 23 bytes: 2 header, 16 UUID, 2 major, 2 minor and 1 power.
            if (data.size < 23 || data[0] != 0x02.toByte() || data[1] != 0x15.toByte()) return null
            val hex = data.copyOfRange(2, 18).joinToString("") { "%02X".format(it) }
            val uuid = "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-" +
                "${hex.substring(16, 20)}-${hex.substring(20)}"
            // Masking with 0xFF undoes sign extension; for example, bytes 0x01 0x02 give 258.
            val major = (data[18].toInt() and 0xFF shl 8) or (data[19].toInt() and 0xFF)
            val minor = (data[20].toInt() and 0xFF shl 8) or (data[21].toInt() and 0xFF)
            // Read signed, since the power is negative dBm; for example, -59 with an rssi of -79
            // gives 10^(20/20) = 10 m.
            val txPower = data[22].toInt()
            // Log-distance path loss with exponent 2: each 20 dB below the 1 m power is ten times farther.
            val distance = 10.0.pow((txPower - rssi) / 20.0)
            return Beacon(uuid = uuid, major = major, minor = minor, distance = distance)
        }
    }
}
