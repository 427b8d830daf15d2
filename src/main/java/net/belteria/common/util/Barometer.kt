/*
 * Facade over BarometerImpl that delegates start, stop and availability checks and passes pressure
 * readings to the update callback as Data.
 */
package net.belteria.common.util

class Barometer(context: Context, update: (Data) -> Unit) {

    private val impl = BarometerImpl(context, update)

    fun start() = impl.start()
    fun stop() = impl.stop()
    fun isAvailable() = impl.isAvailable()

    data class Data(val pressure_kPa: Double, val estimatedHeight: Double) {

        // Builds Data from pressure alone, filling estimatedHeight with
        // internationalHeightFormula's result for that pressure.
        constructor(pressure_kPa: Double) :
                this(pressure_kPa, internationalHeightFormula(pressure_kPa))
    }

    interface Listener {

        fun onUpdate(data: Data)
    }
}
