/*
 * Wraps a Controller so callers can use its registration, push-activation, token and subscription
 * operations through callbacks instead of calling it directly. Each method launches a coroutine in
 * one shared MainScope, calls the matching Controller method there, and passes the error, plus any
 * list or flag it returns, to the callback. Calls are not queued or ordered against each other, so
 * callbacks can arrive in a different order from the requests. The profile, base URL, channel and
 * log path are read from the Controller on each access.
 */
package net.belteria.push

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.belteria.common.error.BelteriaError
import net.belteria.push.data.NotificationConnectionOrTrip
import net.belteria.push.data.NotificationLine
import net.belteria.push.data.NotificationStop
import net.belteria.push.data.Profile

class CallbackController(
    private val ctl: Controller,
) {
    /**
     * MainScope runs its coroutines on Dispatchers.Main under a SupervisorJob, so one failing
     * launch does not cancel the others. If a Controller call throws, that exception leaves the
     * coroutine and the callback is not invoked. The scope is shared by every method and is not
     * cancelled anywhere in this class.
     */
    private val scope: CoroutineScope = MainScope()

    /**
     * These getters forward to the Controller each time they are read, so they reflect any later
     * change made there.
     */
    val baseurl: String get() = ctl.baseurl
    val channel: String get() = ctl.channel
    val logFilePath: String get() = ctl.logFilePath

    /**
     * Returns the Controller's current profile directly without launching a coroutine, so it may
     * be null.
     */
    fun getProfile(): Profile? {
        return ctl.profile
    }

    fun register(token: String, callback: (err: BelteriaError?) -> Unit) {
        // This method has no withContext wrapper, but the callback still runs on the main
        // dispatcher because the scope's own dispatcher is Dispatchers.Main.
        scope.launch {
            val err = ctl.register(token)
            callback(err)
        }
    }

    fun setPushActive(isActive: Boolean, callback: (BelteriaError?) -> Unit) {
        scope.launch {
            val err = ctl.setPushActive(isActive)
            // The coroutine already runs on the main dispatcher, so this switch keeps the callback
            // on the main thread and has no other effect.
            withContext(Dispatchers.Main) {
                callback(err)
            }
        }
    }

    fun updateToken(newToken: String, callback: (err: BelteriaError?) -> Unit) {
        scope.launch {
            val err = ctl.updateToken(newToken)
            withContext(Dispatchers.Main) {
                callback(err)
            }
        }
    }

    fun subscribeLine(line: NotificationLine, callback: (err: BelteriaError?) -> Unit) {
        scope.launch {
            val err = ctl.subscribeLine(line)
            withContext(Dispatchers.Main) {
                callback(err)
            }
        }
    }

    fun subscribeLines(lines: List<NotificationLine>, callback: (err: BelteriaError?) -> Unit) {
        scope.launch {
            val err = ctl.subscribeLines(lines)
            withContext(Dispatchers.Main) {
                callback(err)
            }
        }
    }

    fun getSubscribedLines(callback: (err: BelteriaError?, lines: List<NotificationLine>?) -> Unit) {
        scope.launch {
            // The Controller returns the error and the list together and the code destructures
            // them. Both are passed on as nullable, so callers must handle either being null.
            val (err, lines) = ctl.getSubscribedLines()
            withContext(Dispatchers.Main) {
                callback(err, lines)
            }
        }
    }

    /**
     * Lines are unsubscribed by their Long ids. The list of subscribed lines is one source of
     * those ids.
     */
    fun unsubscribeLines(ids: List<Long>, callback: (err: BelteriaError?) -> Unit) {
        scope.launch {
            val err = ctl.unsubscribeLines(ids)
            withContext(Dispatchers.Main) {
                callback(err)
            }
        }
    }

    fun subscribeStop(stop: NotificationStop, callback: (err: BelteriaError?) -> Unit) {
        scope.launch {
            val err = ctl.subscribeStop(stop)
            withContext(Dispatchers.Main) {
                callback(err)
            }
        }
    }

    fun subscribeStops(stops: List<NotificationStop>, callback: (err: BelteriaError?) -> Unit) {
        scope.launch {
            val err = ctl.subscribeStops(stops)
            withContext(Dispatchers.Main) {
                callback(err)
            }
        }
    }

    fun getSubscribedStops(
        callback: (err: BelteriaError?, stop: List<NotificationStop>?) -> Unit
    ) {
        scope.launch {
            val (err, stops) = ctl.getSubscribedStops()
            withContext(Dispatchers.Main) {
                callback(err, stops)
            }
        }
    }

    fun unsubscribeStops(ids: List<Long>, callback: (err: BelteriaError?) -> Unit) {
        scope.launch {
            val err = ctl.unsubscribeStops(ids)
            withContext(Dispatchers.Main) {
                callback(err)
            }
        }
    }

    /**
     * Trips and connections both use NotificationConnectionOrTrip, so the method called decides
     * which kind of subscription is created.
     */
    fun subscribeTrip(connection: NotificationConnectionOrTrip, callback: (err: BelteriaError?) -> Unit) {
        scope.launch {
            val err = ctl.subscribeTrip(connection)
            withContext(Dispatchers.Main) {
                callback(err)
            }
        }
    }

    fun getSubscribedTrips(
        callback: (err: BelteriaError?, trips: List<NotificationConnectionOrTrip>?) -> Unit,
    ) {
        scope.launch {
            val (err, trips) = ctl.getSubscribedTrips()
            withContext(Dispatchers.Main) {
                callback(err, trips)
            }
        }
    }

    fun unsubscribeTrips(ids: List<Long>, callback: (err: BelteriaError?) -> Unit) {
        scope.launch {
            val err = ctl.unsubscribeTrips(ids)
            withContext(Dispatchers.Main) {
                callback(err)
            }
        }
    }

    fun subscribeConnection(connection: NotificationConnectionOrTrip, callback: (err: BelteriaError?) -> Unit) {
        scope.launch {
            val err = ctl.subscribeConnection(connection)
            withContext(Dispatchers.Main) {
                callback(err)
            }
        }
    }

    fun getSubscribedConnections(
        callback: (err: BelteriaError?, trips: List<NotificationConnectionOrTrip>?) -> Unit,
    ) {
        scope.launch {
            val (err, trips) = ctl.getSubscribedConnections()
            withContext(Dispatchers.Main) {
                callback(err, trips)
            }
        }
    }

    fun unsubscribeConnections(ids: List<Long>, callback: (err: BelteriaError?) -> Unit) {
        scope.launch {
            val err = ctl.unsubscribeConnections(ids)
            withContext(Dispatchers.Main) {
                callback(err)
            }
        }
    }

    /**
     * The callback gets the Controller's error together with its tokenDelete flag, unchanged. The
     * flag is passed through even when an error is present.
     */
    fun deleteProfileSubscription(callback: (err: BelteriaError?, tokenDelete: Boolean) -> Unit) {
        scope.launch {
            val (err, tokenDelete) = ctl.deleteProfileSubscription()
            withContext(Dispatchers.Main) {
                callback(err, tokenDelete)
            }
        }
    }

}
