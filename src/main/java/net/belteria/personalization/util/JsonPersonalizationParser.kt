package net.belteria.personalization.util

import kotlinx.serialization.json.Json

/**
 * Reads and writes this library's types (stored logins, data from Dart, results for Dart): unknown
 * keys are skipped and unquoted values are accepted.
 */
val jsonPersonalizationParser: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
}
