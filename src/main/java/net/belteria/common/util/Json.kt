package net.belteria.common.util

import kotlinx.serialization.json.Json

/**
 * For server answers: unknown keys are skipped, unquoted values such as numbers read into strings
 * are accepted, and invalid values fall back to the property's default.
 */
val jsonNonstrict: Json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    // Also turns a null for a non-null property that has a default into that default.
    coerceInputValues = true
}

/**
 * For the libraries' own types: unknown keys are skipped, defaults are not written (a property
 * marked @Required always is).
 */
val jsonCommonParser: Json = Json {
    // No coerceInputValues: an invalid value fails decoding here.
    ignoreUnknownKeys = true
    isLenient = true
}
