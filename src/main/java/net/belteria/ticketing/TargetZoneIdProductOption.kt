/*
 * Holds a selected zone id in actualData, with an optional list of allowed zones, and validate()
 * checks the selection against that list.
 */
package net.belteria.ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name, not the Kotlin class name, identifies this type in serialized data.
 */
@Serializable
@SerialName("net.belteria.ticketing.TargetZoneIdProductOption")
data class TargetZoneIdProductOption(
    var availableZones: List<String>? = null,
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val initialData: String? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: String? = null
) : ProductOption<String>() {

    companion object {
        const val key = "TargetZoneId"
    }

    // A missing or empty zone list accepts any selected zone.
    override fun validate(): Boolean {
        // A null selection always fails; with zones ["A","B"], "A" passes and "C" fails.
        actualData?.let {
            return if (availableZones == null
                || (availableZones?.isEmpty() == true)
            ) true
            else availableZones?.contains(actualData) ?: true
        }
        return false
    }

}
