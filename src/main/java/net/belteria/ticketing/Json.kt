package net.belteria.ticketing

import kotlinx.serialization.json.Json

/**
 * The ticketing library's own JSON: unknown keys are skipped, loose input is accepted, NaN and
 * infinities pass, and polymorphic values such as product options are written as
 * `["<serial name>", {...}]`, so options with a `type` property encode. Properties at their default
 * are left out; use [jsonTicketingParserEncodingDefaults] where the receiver needs them.
 */
val jsonTicketingParser: Json = Json {
    // Fields the server adds later are skipped instead of failing the decode.
    ignoreUnknownKeys = true
    isLenient = true
    // With array polymorphism no "type" discriminator field is written, so it cannot clash with an
    // option's own type property.
    useArrayPolymorphism = true
    allowSpecialFloatingPointValues = true
}

/**
 * [jsonTicketingParser] that also writes properties at their default (an option's `optionKey`,
 * for one), for what goes to Dart: products, carts and data forms.
 */
val jsonTicketingParserEncodingDefaults: Json = Json(jsonTicketingParser) {
    // Without this, an optionKey left at its default would be missing from the JSON.
    encodeDefaults = true
}
