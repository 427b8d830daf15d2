/*
 * Calls push jobs directly on a CallbackController, built by ControllerFactory for a push server
 * and the test application. await starts a call with a callback that stores its argument, then
 * idles the Robolectric main looper in 5 ms steps for up to 10 s until the stored value is no
 * longer the pending marker. Each test first registers with token t1 through registered, which
 * must succeed with a null error.
 */
package net.belteria.push

import android.os.Looper
import java.util.concurrent.atomic.AtomicReference
import net.belteria.common.error.BelteriaError
import net.belteria.common.logger.Configuration
import net.belteria.push.data.Leg
import net.belteria.push.data.NotificationConnectionOrTrip
import net.belteria.push.data.SimpleOdv
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.servers.PushServer

/** The library's calls that no channel method reaches, through CallbackController. */
@RunWith(RobolectricTestRunner::class)
class CallbackControllerTest {

    private val server = PushServer().start()
    private val controller = CallbackController(ControllerFactory.create(server.baseUrl, "app", RuntimeEnvironment.getApplication()))

    @After
    fun tearDown() {
        server.stop()
        Configuration.appenders.clear()
    }

    /** Idles the main looper until the callback that [start] was given has been called. */
    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        // The marker stands for "no answer yet", so a callback given null, which means success for
        // these jobs, still ends the wait.
        val result = AtomicReference<Any?>(pending)
        start { result.set(it) }
        val deadline = System.currentTimeMillis() + 10_000
        while (result.get() === pending && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        @Suppress("UNCHECKED_CAST")
        return result.get() as T
    }

    /**
     * Compared by identity, so no value a callback passes can be mistaken for it.
     */
    private val pending = Any()

    private fun registered() = assertNull(await<BelteriaError?> { controller.register("t1", it) })

    @Test
    fun setPushActiveSwitchesTheStoredProfile() {
        registered()
        assertNull(await<BelteriaError?> { controller.setPushActive(false, it) })
        assertFalse(controller.getProfile()!!.active)
    }

    @Test
    fun tripsAndConnectionsShareOneSubscriptionList() {
        registered()
        val odv = SimpleOdv(key = "de:1", name = "Main")
        val leg = Leg(service = "S1", serviceKey = "s:1", meansOfTransport = 1, description = "S1", stops = listOf(odv))
        val trip = NotificationConnectionOrTrip(odv, odv, "k", "Trip", listOf(leg), emptyList())
        val connection = trip.copy(name = "Connection")
        assertNull(await<BelteriaError?> { controller.subscribeTrip(trip, it) })
        assertNull(await<BelteriaError?> { controller.subscribeConnection(connection, it) })
        // Push IDs are numbered 1 and 2 in subscription order across trips and connections alike,
        // and they are written into the subscribed objects.
        assertEquals(listOf(1L, 2L), listOf(trip.pushId, connection.pushId))
        val trips = await<List<NotificationConnectionOrTrip>?> { done -> controller.getSubscribedTrips { _, l -> done(l) } }
        assertEquals(listOf(trip, connection), trips)
        // Each list is unsubscribed by its own push ID, and afterwards the shared list is empty.
        assertNull(await<BelteriaError?> { controller.unsubscribeTrips(listOf(1L), it) })
        assertNull(await<BelteriaError?> { controller.unsubscribeConnections(listOf(2L), it) })
        assertEquals(emptyList<Any>(), await<List<Any>?> { done -> controller.getSubscribedConnections { _, l -> done(l) } })
    }
}
