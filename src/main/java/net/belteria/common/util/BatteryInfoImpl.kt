/*
 * Reports the battery percentage to a callback. start registers a receiver for battery-change
 * broadcasts and also posts the current capacity at once, and stop unregisters the receiver. Each
 * update is launched on a MainScope, so the callback runs on the main thread.
 */
package net.belteria.common.util

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class BatteryInfoImpl(private val context: Context, internal val callback: (BatteryInfo.Update) -> Unit)  {

    val scope = MainScope()
    private val receiver = object : BroadcastReceiver() {

        override fun onReceive(context: android.content.Context?, intent: Intent?) {
            intent ?: return
            val level: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale: Int = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Integer division turns the raw level into a percentage, for example level 45 of
            // scale 50 gives 90.
            val batteryPct: Int = level * 100 / scale

            scope.launch {
                callback.invoke(BatteryInfo.Update(batteryPct))
            }
        }
    }

    fun start() {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        context.ctx.registerReceiver(receiver, filter)

        val batteryManager = context.ctx.getSystemService(android.content.Context.BATTERY_SERVICE) as BatteryManager
        // Reads the capacity directly so the caller gets a value right away; the sticky battery
        // broadcast may deliver another update soon after.
        val batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

        scope.launch {
            callback.invoke(BatteryInfo.Update(batteryLevel))
        }
    }

    fun stop() {
        // Android throws if this receiver is not registered, so call this only after start.
        context.ctx.unregisterReceiver(receiver)
    }
}
