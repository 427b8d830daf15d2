/*
 * Implements the push Controller by sending one request object per call to baseurl and reducing
 * its outcome to a BelteriaError or null. Calls pass through guarded, which checks the url and
 * catches throwables, then through authorized, which needs a profile id and turns it into bearer
 * auth. errorOf maps request and decoding failures to errors. subscribe and list build on
 * authorized to hand out returned ids and to collect answers. The profile property mirrors a JSON
 * entry in shared preferences, and only store changes it. Until register has stored a profile with
 * an id, every call through authorized returns NotRegistered.
 */
package net.belteria.push

import java.net.URL
import net.belteria.common.error.BelteriaError
import net.belteria.common.http.auth.BearerTokenAuth
import net.belteria.common.http.data.BelteriaHttpResult
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.push.data.NotificationConnectionOrTrip
import net.belteria.push.data.NotificationLine
import net.belteria.push.data.NotificationStop
import net.belteria.push.data.Profile
import net.belteria.push.http.DeleteProfileSubscriptionRequest
import net.belteria.push.http.GetSubscribedLinesRequest
import net.belteria.push.http.GetSubscribedStopsRequest
import net.belteria.push.http.GetSubscribedTripsRequest
import net.belteria.push.http.NotificationProfileGetRequest
import net.belteria.push.http.NotificationProfileRegistrationRequest
import net.belteria.push.http.NotificationProfileUpdateRequest
import net.belteria.push.http.SubscribeLineRequest
import net.belteria.push.http.SubscribeStopRequest
import net.belteria.push.http.SubscribeTripRequest
import net.belteria.push.http.UnSubscribeLineRequest
import net.belteria.push.http.UnSubscribeStopRequest
import net.belteria.push.http.UnSubscribeTripRequest
import net.belteria.push.util.jsonPushParser

/**
 * The Controller against the push service at [baseurl]. The profile is kept in the app's shared
 * preferences per channel, so it survives restarts; every call but register authenticates with the
 * profile's id as bearer token. No call throws: failures come back as [BelteriaError]s.
 */
internal class ControllerImpl(
    override val baseurl: String,
    override val channel: String,
    private val context: Context,
    override val logFilePath: String
) : Controller {

    private val logger = Logging.logger("ControllerImpl")
    /**
     * One preferences file serves all channels; the key below keeps their profiles apart.
     */
    private val prefs = context.ctx.getSharedPreferences("net.belteria.push", android.content.Context.MODE_PRIVATE)
    /**
     * For example, channel "news" uses the key "profile_news".
     */
    private val profileKey = "profile_$channel"

    /**
     * Volatile makes a profile written by store on one thread visible to calls on other threads.
     */
    @Volatile
    override var profile: Profile? = prefs.getString(profileKey, null)?.let {
        jsonPushParser.decodeFromString(Profile.serializer(), it)
    }
        /**
         * Only store assigns the profile, so memory and preferences change together.
         */
        private set

    /**
     * Registration cannot use authorized because no id exists yet. The new id then serves as
     * bearer auth to read the profile back, and copy(id = id) makes the stored copy carry that id
     * whatever the read returned. Any earlier profile is replaced.
     */
    override suspend fun register(token: String): BelteriaError? = guarded {
        val registered = NotificationProfileRegistrationRequest(channel, Profile(reference = token)).run(baseurl)
        // Missing data yields the request's error, or a ParsingError when there is none.
        val id = registered.data ?: return@guarded errorOf(registered)
        val read = NotificationProfileGetRequest(channel).run(baseurl, BearerTokenAuth(id))
        store((read.data ?: return@guarded errorOf(read)).copy(id = id))
        null
    }

    override suspend fun setPushActive(isActive: Boolean): BelteriaError? = update { it.copy(active = isActive) }

    override suspend fun updateToken(newToken: String): BelteriaError? = update { it.copy(reference = newToken) }

    /**
     * A single stop goes out as a one-item list, and the same happens for a single line.
     */
    override suspend fun subscribeStop(stop: NotificationStop): BelteriaError? = subscribeStops(listOf(stop))

    /**
     * The ids are written into the callers' own objects through pushId, in list order.
     */
    override suspend fun subscribeStops(stops: List<NotificationStop>): BelteriaError? =
        subscribe(stops, { stop, id -> stop.pushId = id }) { auth ->
            SubscribeStopRequest(channel, stops.map { SubscribeStopRequest.Payload(it) }).run(baseurl, auth)
        }

    override suspend fun getSubscribedStops(): Pair<BelteriaError?, List<NotificationStop>> =
        list { auth -> GetSubscribedStopsRequest(channel).run(baseurl, auth) }

    /**
     * needsData = false lets an empty answer count as success for an unsubscribe.
     */
    override suspend fun unsubscribeStops(ids: List<Long>): BelteriaError? =
        authorized { auth -> errorOf(UnSubscribeStopRequest(channel, ids).run(baseurl, auth), needsData = false) }

    override suspend fun subscribeLine(line: NotificationLine): BelteriaError? = subscribeLines(listOf(line))

    override suspend fun subscribeLines(lines: List<NotificationLine>): BelteriaError? =
        subscribe(lines, { line, id -> line.pushId = id }) { auth ->
            SubscribeLineRequest(channel, lines.map { SubscribeLineRequest.Payload(it) }).run(baseurl, auth)
        }

    override suspend fun getSubscribedLines(): Pair<BelteriaError?, List<NotificationLine>> =
        list { auth -> GetSubscribedLinesRequest(channel).run(baseurl, auth) }

    override suspend fun unsubscribeLines(ids: List<Long>): BelteriaError? =
        authorized { auth -> errorOf(UnSubscribeLineRequest(channel, ids).run(baseurl, auth), needsData = false) }

    /** Trips and connections share the service's trip subscriptions. */
    override suspend fun subscribeTrip(connection: NotificationConnectionOrTrip): BelteriaError? =
        subscribe(listOf(connection), { trip, id -> trip.pushId = id }) { auth ->
            SubscribeTripRequest(channel, listOf(SubscribeTripRequest.Payload(connection))).run(baseurl, auth)
        }

    override suspend fun subscribeConnection(connection: NotificationConnectionOrTrip): BelteriaError? =
        subscribeTrip(connection)

    override suspend fun getSubscribedTrips(): Pair<BelteriaError?, List<NotificationConnectionOrTrip>> =
        list { auth -> GetSubscribedTripsRequest(channel).run(baseurl, auth) }

    override suspend fun getSubscribedConnections(): Pair<BelteriaError?, List<NotificationConnectionOrTrip>> =
        getSubscribedTrips()

    override suspend fun unsubscribeTrips(ids: List<Long>): BelteriaError? =
        authorized { auth -> errorOf(UnSubscribeTripRequest(channel, ids).run(baseurl, auth), needsData = false) }

    override suspend fun unsubscribeConnections(ids: List<Long>): BelteriaError? = unsubscribeTrips(ids)

    /** A true answer clears the stored profile, so the next token registers anew. */
    override suspend fun deleteProfileSubscription(): Pair<BelteriaError?, Boolean> {
        // deleted starts false, so every error path reports false.
        var deleted = false
        val error = authorized { auth ->
            val result = DeleteProfileSubscriptionRequest(channel, auth.token).run(baseurl, auth)
            deleted = result.data ?: return@authorized errorOf(result)
            // A false answer leaves the stored profile in place.
            if (deleted) store(null)
            null
        }
        return Pair(error, deleted)
    }

    /**
     * Only the one configured path is checked; a missing file or a directory gives an empty list.
     */
    override fun getLogFileUrls(): List<URL> =
        listOf(java.io.File(logFilePath)).filter { it.isFile }.map { it.toURI().toURL() }

    /** Sends the stored profile changed by [change] and keeps it once the service took it. */
    private suspend fun update(change: (Profile) -> Profile): BelteriaError? = authorized {
        // The change is applied to a copy, so the stored profile stays untouched until the service
        // accepts it.
        val changed = change(profile ?: return@authorized PushError(PushErrorCodes.NotRegistered))
        val result = NotificationProfileUpdateRequest(channel, changed).run(baseurl, it)
        // Because needsData defaults to true, an empty answer counts as a ParsingError and the
        // change is not stored.
        errorOf(result) ?: run {
            store(changed)
            null
        }
    }

    /** Sends a subscription and gives each item the id the service returned for it, in order. */
    private suspend fun <T> subscribe(
        items: List<T>,
        assign: (T, Long) -> Unit,
        request: suspend (BearerTokenAuth) -> BelteriaHttpResult<List<Long>>
    ): BelteriaError? = authorized { auth ->
        val result = request(auth)
        val ids = result.data ?: return@authorized errorOf(result)
        // zip stops at the shorter list. With 3 items and 2 ids, the third item keeps its old
        // pushId, and surplus ids are ignored.
        items.zip(ids).forEach { (item, id) -> assign(item, id) }
        null
    }

    private suspend fun <T> list(
        request: suspend (BearerTokenAuth) -> BelteriaHttpResult<List<T>>
    ): Pair<BelteriaError?, List<T>> {
        // Stays empty whenever an error is returned.
        var list: List<T> = emptyList()
        val error = authorized { auth ->
            val result = request(auth)
            list = result.data ?: return@authorized errorOf(result)
            null
        }
        return Pair(error, list)
    }

    /** Runs [block] with the profile's bearer auth, or reports NotRegistered without a profile id. */
    private suspend fun authorized(block: suspend (BearerTokenAuth) -> BelteriaError?): BelteriaError? = guarded {
        // guarded runs first, so a blank url is reported before a missing registration.
        val id = profile?.id ?: return@guarded PushError(PushErrorCodes.NotRegistered)
        block(BearerTokenAuth(id))
    }

    /** Runs [block] unless no base url is set, turning anything it throws into an error. */
    private suspend fun guarded(block: suspend () -> BelteriaError?): BelteriaError? {
        // isBlank also rejects a url made only of whitespace.
        if (baseurl.isBlank()) return PushError(PushErrorCodes.UrlNotProvidedOrEmpty)
        return try {
            block()
        } catch (t: Throwable) {
            logger.error("ControllerImpl", t) { "Push call failed" }
            // A throwable without a message falls back to its toString() text.
            PushError(PushErrorCodes.Unknown, t.message ?: t.toString())
        }
    }

    /**
     * The request's error: ParsingError for an answer that did not decode, or that is missing
     * where [needsData].
     */
    private fun errorOf(result: BelteriaHttpResult<*>, needsData: Boolean = true): BelteriaError? = when {
        // The cases are tried in order. A request error without a decoding error is returned as
        // is. A decoding error becomes a ParsingError with its message. Missing data where needed
        // becomes a ParsingError reading "No answer". Anything else returns null.
        result.decodingError == null && result.error() != null -> result.error()
        result.decodingError != null || (needsData && result.data == null) ->
            PushError(PushErrorCodes.ParsingError, result.decodingError?.message ?: "No answer")
        else -> null
    }

    private fun store(value: Profile?) {
        // Memory is updated first. apply() commits the edit to the in-memory preferences at once
        // and writes to disk in the background.
        profile = value
        val editor = prefs.edit()
        if (value == null) {
            // Removing the key makes the next start read the profile as null, so the device has to
            // register again.
            editor.remove(profileKey)
        } else {
            editor.putString(profileKey, jsonPushParser.encodeToString(Profile.serializer(), value))
        }
        editor.apply()
    }
}
