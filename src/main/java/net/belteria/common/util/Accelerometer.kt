/*
 * Thin facade over AccelerometerImpl that delegates start, stop and availability checks, while
 * readings reach the constructor's update callback as Data.
 */
package net.belteria.common.util

class Accelerometer(context: Context, update: (Data) -> Unit) {

    private val impl = AccelerometerImpl(context, update)

    fun start() = impl.start()
    fun stop() = impl.stop()
    fun isAvailable() = impl.isAvailable()

    data class Data(val x: Double, val y: Double, val z: Double)

    interface Listener {

        fun onUpdate(data: Data)
    }
}
