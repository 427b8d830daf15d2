/*
 * Converts Properties to and from a flat JSON object by hand, with named fields under fixed keys
 * and any other keys kept in a string map. Serialization writes only fields that are set,
 * non-empty or non-negative. Deserialization visits each key of the incoming object and sends any
 * key it does not recognise into map. Tariff zones are spread over keys of the form
 * STOP_TARIFF_ZONES:<zone>, and both directions split or join that prefix.
 */
package net.belteria.efa.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import net.belteria.common.logger.Logging

/**
 * Value holder whose (de)serialization is done entirely by the companion below. In map, each value
 * is expected to be either a String or a List of Strings.
 */
data class Properties (
    val distance: Double = -1.0,
    val occupancy: String? = null,
    val coordInfoDetails: CoordInfoDetails? = null,
    val downloads: List<Download>? = null,
    val areaGid: String? = null,
    val stopGlobalId: String? = null,
    val stopId: String? = null,
    val stopMajorMeans: String? = null,
    val stopMeansList: List<Int>? = null,
    val stopNameWithPlace: String? = null,
    val stopSurroundingMap: List<String>? = null,
    val stopTariffZones: Map<String, List<String>>? = null,
    val map: Map<String, Any> = emptyMap()
) {
    /**
     * The companion itself is the KSerializer, so the class can be serialized without a generated
     * serializer.
     */
    companion object : KSerializer<Properties> {
        /**
         * The descriptor declares no elements because the JSON shape is built directly as
         * JsonElements rather than through structured encoding.
         */
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Properties")

        override fun serialize(encoder: Encoder, value: Properties) {
            // Only works with the kotlinx JSON format; any other encoder makes this cast throw
            // ClassCastException.
            val jsonEncoder = encoder as JsonEncoder
            // A fresh Json instance is built on each call, copying the default settings and adding
            // ignoreUnknownKeys.
            val jsonSerialize = Json(from = Json.Default, builderAction = { ignoreUnknownKeys = true })


            // Output key order follows HashMap iteration, not field order. A later write to the
            // same key replaces an earlier one.
            val jsonObject: HashMap<String, JsonElement> = hashMapOf()
            // A negative distance marks the field as unset and is left out; 0.0 is still written.
            if (value.distance >= 0.0) {
                jsonObject["distance"] = JsonPrimitive(value.distance)
            }
            if (!value.occupancy.isNullOrEmpty()) {
                jsonObject["occupancy"] = JsonPrimitive(value.occupancy)
            }
            if (value.coordInfoDetails != null) {
                jsonObject["coordInfoDetails"] = jsonSerialize.encodeToJsonElement(
                    CoordInfoDetails.serializer(),
                    value.coordInfoDetails
                )
            }
            if (!value.downloads.isNullOrEmpty()) {
                jsonObject["downloads"] =
                    jsonSerialize.encodeToJsonElement(ListSerializer(Download.serializer()), value.downloads)
            }
            if (!value.stopGlobalId.isNullOrEmpty()) {
                jsonObject["STOP_GLOBAL_ID"] = JsonPrimitive(value.stopGlobalId)
            }
            if (!value.areaGid.isNullOrEmpty()) {
                jsonObject["areaGid"] = JsonPrimitive(value.areaGid)
            }
            if (!value.stopId.isNullOrEmpty()) {
                jsonObject["stopId"] = JsonPrimitive(value.stopId)
            }
            if (!value.stopMajorMeans.isNullOrEmpty()) {
                jsonObject["STOP_MAJOR_MEANS"] = JsonPrimitive(value.stopMajorMeans)
            }
            if (!value.stopMeansList.isNullOrEmpty()) {
                val arr = value.stopMeansList.map { JsonPrimitive(it) }
                jsonObject["STOP_MEANS_LIST"] = JsonArray(arr)
            }
            if (!value.stopNameWithPlace.isNullOrEmpty()) {
                jsonObject["STOP_NAME_WITH_PLACE"] = JsonPrimitive(value.stopNameWithPlace)
            }
            if (!value.stopSurroundingMap.isNullOrEmpty()) {
                val arr = value.stopSurroundingMap.map { JsonPrimitive(it) }
                jsonObject["STOP_SURROUNDING_MAP"] = JsonArray(arr)
            }
            // An empty zone list is still written, as []. For example, {"A": ["1","2"]} becomes
            // the key "STOP_TARIFF_ZONES:A" with the value ["1","2"].
            value.stopTariffZones?.forEach { (zoneKey, zones) ->
                val arr = zones.map { JsonPrimitive(it) }
                jsonObject["STOP_TARIFF_ZONES:$zoneKey"] = JsonArray(arr)
            }

            // Extra entries are either a single string or a list of strings
            value.map.forEach { (key, entry) ->
                when (entry) {
                    is String -> jsonObject[key] = JsonPrimitive(entry)
                    else -> {
                        // Any map value that is not a String must be a List of Strings; anything
                        // else makes these casts throw.
                        val arr = (entry as List<*>).map { JsonPrimitive(it as String) }
                        jsonObject[key] = JsonArray(arr)
                    }
                }
            }

            // The finished object is handed to the JSON encoder as a single element.
            jsonEncoder.encodeJsonElement(JsonObject(jsonObject))
        }

        override fun deserialize(decoder: Decoder): Properties {
            // Like serialize, this requires the JSON format, and decodeJsonElement().jsonObject
            // throws if the input is not an object.
            val jsonDecoder = decoder as JsonDecoder
            val json = jsonDecoder.decodeJsonElement().jsonObject

            // Decoding starts from -1.0 and empty values, so a missing distance reads back as the
            // constructor's -1.0, and a missing string comes back as "".
            var distance: Double = -1.0
            // Because the string defaults are "", a Properties read from JSON never has null in
            // these fields, unlike the constructor defaults.
            var occupancy: String? = ""
            var coordInfoDetails: CoordInfoDetails? = null
            // Missing lists come back as empty lists, so serializing them again omits them,
            // matching the isNullOrEmpty checks above.
            var downloads: List<Download>? = emptyList()
            var stopMeansList: List<Int>? = emptyList()
            var stopSurroundingMap: List<String>? = emptyList()
            // Stays null until the first tariff-zone key is seen, then becomes emptyMap() at the
            // return if no such key appeared.
            var stopTariffZones: HashMap<String, List<String>>? = null
            var areaGid = ""
            var stopGlobalId = ""
            var stopId = ""
            var stopMajorMeans = ""
            var stopNameWithPlace = ""


            // Created lazily for unrecognised keys, on the same pattern as stopTariffZones.
            var map: HashMap<String, Any>? = null

            // This instance is used for the nested CoordInfoDetails and Download values.
            val jsonDeserialize = Json(from = Json.Default, builderAction = { ignoreUnknownKeys = true })
            json.forEach { (name, element) ->
                when(name) {
                    "distance" -> distance = element.jsonPrimitive.double
                    "occupancy" -> occupancy = element.jsonPrimitive.content
                    "coordInfoDetails" -> runCatching {
                        // runCatching swallows any decoding failure, which leaves coordInfoDetails
                        // null while the rest still decodes.
                        coordInfoDetails = jsonDeserialize.decodeFromJsonElement(
                            CoordInfoDetails.serializer(),
                            element
                        )
                    }
                    "downloads" -> downloads =
                        jsonDeserialize.decodeFromJsonElement(ListSerializer(Download.serializer()), element)
                    "STOP_GLOBAL_ID" -> stopGlobalId = element.jsonPrimitive.content
                    "areaGid" -> areaGid = element.jsonPrimitive.content
                    "stopId" -> stopId = element.jsonPrimitive.content
                    "STOP_MAJOR_MEANS" -> stopMajorMeans = element.jsonPrimitive.content
                    // Read as serialize writes it, an array, or as a comma-joined string such
                    // as "1,5"; items that are not numbers are skipped.
                    "STOP_MEANS_LIST" -> stopMeansList = when (element) {
                        is JsonArray -> element.mapNotNull { it.jsonPrimitive.content.trim().toIntOrNull() }
                        else -> element.jsonPrimitive.content.split(",").mapNotNull { it.trim().toIntOrNull() }
                    }
                    "STOP_NAME_WITH_PLACE" -> stopNameWithPlace = element.jsonPrimitive.content
                    "STOP_SURROUNDING_MAP" -> when(element) {
                        is JsonPrimitive -> stopSurroundingMap = listOf(element.content)
                        is JsonArray -> stopSurroundingMap = element.map { it.jsonPrimitive.content }
                        is JsonObject -> Logging.logger("Properties").error("Serializer") {
                            "Unexpected object for STOP_SURROUNDING_MAP"
                        }
                    }
                    else -> when {
                        // The prefix is matched without its colon, so a bare STOP_TARIFF_ZONES key
                        // also lands here. removePrefix then leaves it unchanged and it is stored
                        // under "STOP_TARIFF_ZONES".
                        name.startsWith("STOP_TARIFF_ZONES") -> {
                            if(stopTariffZones == null) {
                                stopTariffZones = hashMapOf()
                            }
                            // Reverses the serialize naming: "STOP_TARIFF_ZONES:A" gives the zone
                            // key "A".
                            val key = name.removePrefix("STOP_TARIFF_ZONES:")

                            // A single value becomes a one-item list, and an object is kept as an
                            // empty list rather than dropped.
                            when (element) {
                                is JsonPrimitive -> stopTariffZones!![key] =
                                    listOf(element.content)
                                is JsonArray -> stopTariffZones!![key] =
                                    element.map { it.jsonPrimitive.content }
                                is JsonObject -> stopTariffZones!![key] = emptyList()
                            }
                        }
                        else -> {
                            if(map == null) {
                                map = hashMapOf()
                            }
                            // A JSON null is a JsonPrimitive, so it is stored as the string
                            // "null". An array is kept only if every item is a primitive with
                            // non-null content; otherwise the key is silently dropped. Objects are
                            // logged and dropped.
                            when (element) {
                                is JsonPrimitive -> map!![name] = element.content
                                is JsonArray -> element.takeIf { array ->
                                    array.all { (it as? JsonPrimitive)?.contentOrNull != null }
                                }
                                    ?.let { map!![name] = it.map { it.jsonPrimitive.content } }
                                is JsonObject -> Logging.logger("Properties").error("Serializer") {
                                    "Unexpected object for key $name"
                                }
                            }
                        }
                    }
                }
            }

            // Both maps are passed as non-null, so callers get emptyMap() rather than null when no
            // such keys were present.
            return Properties(
                distance = distance,
                occupancy = occupancy,
                coordInfoDetails = coordInfoDetails,
                downloads = downloads,
                stopGlobalId = stopGlobalId,
                areaGid = areaGid,
                stopId = stopId,
                stopMajorMeans = stopMajorMeans,
                stopMeansList = stopMeansList,
                stopNameWithPlace = stopNameWithPlace,
                stopSurroundingMap = stopSurroundingMap,
                stopTariffZones = stopTariffZones ?: emptyMap(),
                map = map ?: emptyMap()
            )
        }
    }
}
