package net.belteria.ticketing

import kotlinx.serialization.Serializable

/**
 * [ProductOption] for the product number the shop books, from the ticket details' "productID".
 */
@Serializable
data class ProductNumberProductOption(
    override val optionKey: String = key,
    override val optionSubType: String = "",
    override val initialData: String? = null,
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var actualData: String? = null
) : ProductOption<String>() {

    /** Valid once a number is set; an empty one passes. */
    override fun validate() = actualData != null

    companion object {
        /**
         * The default optionKey. The number is not checked against any list.
         */
        const val key = "ProductNumber"
    }
}
