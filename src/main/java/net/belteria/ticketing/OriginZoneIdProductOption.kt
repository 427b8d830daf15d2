package net.belteria.ticketing

import kotlinx.serialization.Serializable

/**
 * [ProductOption] for the id of the zone the ticket starts in.
 */
@Serializable
data class OriginZoneIdProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val initialData: String? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: String? = null
) : ProductOption<String>() {

    /** Valid once a zone is set. */
    override fun validate() = actualData != null

    companion object {
        /**
         * The default optionKey. An empty zone id still counts as set.
         */
        const val key = "OriginZoneId"
    }
}
