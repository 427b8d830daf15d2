package net.belteria.push

import java.net.URL
import net.belteria.common.error.BelteriaError
import net.belteria.push.data.NotificationConnectionOrTrip
import net.belteria.push.data.NotificationLine
import net.belteria.push.data.NotificationStop
import net.belteria.push.data.Profile

/**
 * Write operations return a BelteriaError, or null on success, and list loaders return a Pair whose
 * error may be null next to the list, so a caller has to check the first element before trusting
 * the second.
 */
interface Controller {
    /**
     * The API base url, as given to ControllerFactory.create.
     */
    val baseurl: String
    val channel: String
    /**
     * The stored registration, or null before register or after deleteProfileSubscription.
     */
    val profile: Profile?
    /**
     * The path of the DEBUG file appender that ControllerFactory.create attached when it built
     * this controller.
     */
    val logFilePath: String

    /**
     * Registers the app to the push notification service.
     *
     * @return Error
     */
    suspend fun register(
        /** push token that needs to be registered to start receiving push notifications **/
        token: String
    ): BelteriaError?

    /**
     * On or off switch for the push service.
     */
    suspend fun setPushActive(isActive: Boolean): BelteriaError?

    /**
     * Updates the push token that was used with register.
     *
     * @return Error
     */
    suspend fun updateToken(
        /** new push token that needs to be registered to continue receiving notifications **/
        newToken: String
    ): BelteriaError?

    /**
     * Subscribe to a transit stop to get push notifications.
     */
    suspend fun subscribeStop(
        /** stop to subscribe to **/
        stop: NotificationStop
    ): BelteriaError?

    /**
     * Subscribe to transit stops to get push notifications.
     */
    suspend fun subscribeStops(
        /** stops to subscribe to **/
        stops: List<NotificationStop>
    ): BelteriaError?

    /**
     * Loads all subscribed stops.
     */
    suspend fun getSubscribedStops(): Pair<BelteriaError?, List<NotificationStop>>

    /**
     * Unsubscribe to specific transit stops by a list of IDs.
     */
    suspend fun unsubscribeStops(
        /** A list of stop IDs **/
        ids: List<Long>
    ): BelteriaError?

    /**
     * Subscribe to a specific transit line.
     */
    suspend fun subscribeLine(
        /** line to subscribe to **/
        line: NotificationLine
    ): BelteriaError?

    /**
     * Subscribe to transit lines.
     */
    suspend fun subscribeLines(
        /** lines to subscribe to **/
        lines: List<NotificationLine>
    ): BelteriaError?

    /**
     * Loads all subscribed lines.
     */
    suspend fun getSubscribedLines(): Pair<BelteriaError?, List<NotificationLine>>

    /**
     * Unsubscribe to specific lines by a list of IDs.
     */
    suspend fun unsubscribeLines(
        /** A list of line IDs **/
        ids: List<Long>
    ): BelteriaError?

    /**
     * Subscribe to a specific transit trip.
     */
    suspend fun subscribeTrip(
        /** trip to subscribe to **/
        connection: NotificationConnectionOrTrip
    ): BelteriaError?

    /**
     * Subscribe to a specific connection.
     */
    suspend fun subscribeConnection(
        /** connection to subscribe to **/
        connection: NotificationConnectionOrTrip
    ): BelteriaError?

    /**
     * Loads all subscribed trips.
     */
    suspend fun getSubscribedTrips(): Pair<BelteriaError?, List<NotificationConnectionOrTrip>>

    /**
     * Loads all subscribed connections.
     */
    suspend fun getSubscribedConnections(): Pair<BelteriaError?, List<NotificationConnectionOrTrip>>

    /**
     * Unsubscribe to specific trips by a list of IDs.
     */
    suspend fun unsubscribeTrips(
        /** A list of trip IDs **/
        ids: List<Long>
    ): BelteriaError?

    /**
     * Unsubscribe to specific connections by a list of IDs.
     */
    suspend fun unsubscribeConnections(
        /** A list of connection IDs **/
        ids: List<Long>
    ): BelteriaError?

    /**
     * Deletes all subscriptions of the user.
     */
    suspend fun deleteProfileSubscription(): Pair<BelteriaError?, Boolean>

    /**
     * file: URLs of this module's log files that exist.
     */
    fun getLogFileUrls(): List<URL>
}
