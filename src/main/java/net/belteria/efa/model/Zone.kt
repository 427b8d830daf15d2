package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * The tariff zones of one net that legs [fromLeg] to [toLeg] pass; -1 marks an unset leg. [zones]
 * holds one list per zone level and also accepts plain values (see [ZonesSerializer]).
 */
@Serializable
data class Zone(
    val net: String? = null,
    val toLeg: Int = -1,
    val fromLeg: Int = -1,
    val neutralZone: String? = null,
    @Serializable(with = ZonesSerializer::class)
    val zones: List<List<String>> = emptyList()
)
