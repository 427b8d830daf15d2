package net.belteria.personalization.util

import android.content.Context
import net.belteria.personalization.data.LoginParameters

/**
 * Keeps the login parameters in the app's shared preferences, so a login lasts across restarts
 * until [clear].
 */
class PersistentManager(context: Context) {

    private val preferences = context.getSharedPreferences("net.belteria.personalization", Context.MODE_PRIVATE)

    /** The stored login; null when there is none or it can't be read. */
    fun getLoginParameters(): LoginParameters? {
        val json = preferences.getString(LOGIN_PARAMETERS, null) ?: return null
        // Stored JSON that does not decode reads as no login rather than throwing, so callers see
        // a logged-out state.
        return runCatching { jsonPersonalizationParser.decodeFromString(LoginParameters.serializer(), json) }.getOrNull()
    }

    /** Stores the login, replacing any earlier one. */
    fun setLoginParameters(loginParameters: LoginParameters) {
        // apply() changes the in-memory preferences at once and writes them to disk in the
        // background.
        preferences.edit().putString(LOGIN_PARAMETERS, loginParameters.toJson()).apply()
    }

    /** Deletes the stored login. */
    fun clear() {
        preferences.edit().remove(LOGIN_PARAMETERS).apply()
    }

    private companion object {
        const val LOGIN_PARAMETERS = "loginParameters"
    }
}
