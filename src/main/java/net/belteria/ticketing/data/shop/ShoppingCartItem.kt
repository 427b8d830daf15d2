package net.belteria.ticketing.data.shop

import java.util.UUID
import kotlinx.serialization.Serializable
import net.belteria.ticketing.Product

/** A product in the cart; items are told apart by [id], so the same product may be in twice. */
@Serializable
data class ShoppingCartItem(
    val id: String = UUID.randomUUID().toString(),
    val product: Product
)
