package net.belteria.ticketing.provider.offline

import net.belteria.ticketing.data.LoginParameters

/** The user's shop login, kept in the app's storage until it runs out or the user logs out. */
class TokenOfflineProvider {

    private val stored = StoredJson("login.json", LoginParameters.serializer())

    /** The stored login while it is valid; null when there is none or its time is up. */
    @Synchronized
    fun readLoginParameters(): LoginParameters? = stored.read()?.takeIf { it.validTo > System.currentTimeMillis() }

    /**
     * Overwrites any stored login; validTo is later compared with System.currentTimeMillis(), so
     * it is read as epoch milliseconds.
     */
    @Synchronized
    fun writeLoginParameters(loginParameters: LoginParameters) = stored.write(loginParameters)

    @Synchronized
    fun clear() = stored.write(null)
}
