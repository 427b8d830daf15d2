/*
 * Facade over BeaconScannerImpl that scans for the given uuids at the set interval and reports
 * each finished scan to a Listener.
 */
package net.belteria.common.util

import java.util.HashSet

class BeaconScanner(
    uuids: HashSet<String>,
    private val listener: Listener,
    context: Context,
    scanIntervalInSeconds: Int
) {

    private val impl = BeaconScannerImpl(
        uuids,
        context,
        { listener.onScanFinished(this, it) },
        scanIntervalInSeconds
    )

    fun start() = impl.start()
    fun stop() = impl.stop()
    fun isAvailable() = impl.isAvailable()

    interface Listener {

        fun onScanFinished(scanner: BeaconScanner, beacons: List<Beacon>)
    }
}
