package net.belteria.push.util

import kotlinx.serialization.json.Json

/**
 * The parser of the push data classes' fromJson and toJson: unknown keys are skipped and
 * unquoted strings are accepted.
 */
val jsonPushParser: Json = Json {
    // Keys the data classes lack don't fail decoding.
    ignoreUnknownKeys = true
    isLenient = true
}
