/*
 * Wraps BatteryInfoImpl and relays its percentage updates to the callback; call start before stop.
 */
package net.belteria.common.util

class BatteryInfo(context: Context, private val callback: (Update) -> Unit) {

    private val actualImpl = BatteryInfoImpl(context) { callback(it) }

    fun start() {
        actualImpl.start()
    }

    fun stop() {
        actualImpl.stop()
    }

    class Update(val percentage: Int)
}
