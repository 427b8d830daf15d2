package net.belteria.common.util

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.pow

/**
 * Height in metres above sea level for a pressure in kPa, by the international barometric
 * formula (101.325 kPa at sea level).
 */
fun internationalHeightFormula(pressure_kPa: Double): Double =
    44330.0 * (1 - (pressure_kPa / 101.325).pow(1 / 5.255))

/**
 * Listens to one sensor type of the device between start() and stop() and hands each event's
 * values on.
 */
internal class SensorReader(context: Context, sensorType: Int, private val onValues: (FloatArray) -> Unit) {

    // Nullable cast: without a sensor service, sensor is null and start and stop do nothing.
    private val sensorManager =
        context.ctx.getSystemService(android.content.Context.SENSOR_SERVICE) as SensorManager?
    private val sensor: Sensor? = sensorManager?.getDefaultSensor(sensorType)

    private val listener = object : SensorEventListener {
        // The platform may reuse the event and its array after this returns, so values that are
        // kept must be copied.
        override fun onSensorChanged(event: SensorEvent) = onValues(event.values)
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /** False when the device has no such sensor; start() then does nothing. */
    fun isAvailable(): Boolean = sensor != null

    fun start() {
        val sensor = sensor ?: return
        sensorManager?.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun stop() {
        // Unregisters the listener from every sensor; it has no effect when start registered
        // nothing.
        sensorManager?.unregisterListener(listener)
    }
}

/** Acceleration on the three axes in m/s². */
class AccelerometerImpl(context: Context, update: (Accelerometer.Data) -> Unit) {

    /**
     * Axes as the device reports them, gravity included; lying flat gives z of about 9.81.
     */
    private val reader = SensorReader(context, Sensor.TYPE_ACCELEROMETER) { values ->
        update(Accelerometer.Data(x = values[0].toDouble(), y = values[1].toDouble(), z = values[2].toDouble()))
    }

    fun start() = reader.start()
    fun stop() = reader.stop()
    fun isAvailable() = reader.isAvailable()
}

/** Air pressure: the sensor gives hPa, the update carries kPa and the height estimated from it. */
class BarometerImpl(context: Context, update: (Barometer.Data) -> Unit) {

    /**
     * hPa divided by 10 gives kPa; for example, 1013.25 hPa is 101.325 kPa, the sea-level pressure
     * internationalHeightFormula takes as height 0.
     */
    private val reader = SensorReader(context, Sensor.TYPE_PRESSURE) { values ->
        update(Barometer.Data(values[0] / 10.0))
    }

    fun start() = reader.start()
    fun stop() = reader.stop()
    fun isAvailable() = reader.isAvailable()
}
