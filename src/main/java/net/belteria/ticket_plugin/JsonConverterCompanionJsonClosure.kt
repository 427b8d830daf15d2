/*
 * Sets up a kotlinx.serialization Json builder that encodes defaults, accepts unknown keys and
 * lenient input, and writes polymorphic values from JsonConverter.messageModule in array form.
 */
package net.belteria.ticket_plugin

import kotlinx.serialization.json.JsonBuilder

internal object JsonConverterCompanionJsonClosure : (JsonBuilder) -> Unit {
    override fun invoke(json: JsonBuilder) {
        json.encodeDefaults = true
        json.serializersModule = JsonConverter.messageModule
        json.ignoreUnknownKeys = true
        json.isLenient = true
        json.useArrayPolymorphism = true
        json.allowSpecialFloatingPointValues = true
    }
}
