/*
 * Tests BatteryInfo, DeviceInfo, Accelerometer and Barometer against Robolectric shadows of the
 * system services. Readers take a callback, deliver values only between start and stop, and
 * convert the raw platform units. The shadows supply a battery property, a broadcast, a settings
 * value and sensor events.
 */
package net.belteria.common.util

import android.app.Application
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class DeviceTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val context = Context(app)

    @Test
    fun batteryReportsTheCurrentLevelThenEachBroadcast() {
        shadowOf(app.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        val updates = mutableListOf<Int>()
        // On start, the callback first gets the current capacity from BatteryManager, 80.
        val battery = BatteryInfo(context) { updates.add(it.percentage) }
        battery.start()
        // Level 45 of scale 50 is 90 percent. The broadcast is delivered only when the main looper
        // idles.
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50))
        shadowOf(Looper.getMainLooper()).idle()
        battery.stop()
        assertEquals(listOf(80, 90), updates)
    }

    @Test
    fun deviceInfoReadsNamesAndVersions() {
        // deviceName is read from the "bluetooth_name" system setting.
        Settings.System.putString(app.contentResolver, "bluetooth_name", "Pocket")
        val info = DeviceInfo(context)
        assertEquals("Pocket", info.deviceName)
        assertEquals("Belteria", info.appName)
        assertEquals("6.47.1", info.appVersion)
        assertEquals("Android", info.name)
    }

    @Test
    fun sensorsReportReadingsWhileStarted() {
        val sensorManager = shadowOf(app.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE)
        val heights = mutableListOf<Barometer.Data>()
        val barometer = Barometer(context) { heights.add(it) }
        // No pressure sensor is registered yet, so this barometer reports itself unavailable.
        assertEquals(false, barometer.isAvailable())
        sensorManager.addSensor(accelerometer)
        sensorManager.addSensor(pressure)

        val samples = mutableListOf<Accelerometer.Data>()
        val reader = Accelerometer(context) { samples.add(it) }
        reader.start()
        sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(1f, 2f, 9.5f)).build())
        reader.stop()
        // This reading is sent after stop, and must not reach the callback.
        sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, 0f)).build())
        // The float readings arrive as doubles.
        assertEquals(listOf(Accelerometer.Data(1.0, 2.0, 9.5)), samples)

        val barometer2 = Barometer(context) { heights.add(it) }
        assertTrue(barometer2.isAvailable())
        barometer2.start()
        // This overload also names the sensor the event is sent for.
        sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, floatArrayOf(1013.25f)).build(), pressure)
        sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(pressure, floatArrayOf(899.0f)).build(), pressure)
        // 1013.25 hPa is 101.325 kPa, and at that pressure the estimated height is 0 m.
        assertEquals(101.325, heights[0].pressure_kPa, 1e-4)
        assertEquals(0.0, heights[0].estimatedHeight, 0.01)
        // 899 hPa must give a height of about 1000 m, within 10 m either way.
        assertEquals(1000.0, heights[1].estimatedHeight, 10.0)
    }
}
