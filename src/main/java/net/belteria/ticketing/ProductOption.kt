package net.belteria.ticketing

import kotlinx.serialization.Serializable

/**
 * One choice of a product (a stop, a date, a price level, ...). Options of the product and of its
 * children are checked by [isPurchasable]; a disabled option always passes. Every subclass lives in
 * this package, so a list of options encodes as a sealed hierarchy under each class's full name.
 *
 * @property optionKey the key options are looked up by (e.g. "StartStop")
 * @property optionSubType tells options of one key apart (e.g. "TicketProduct" of "RelationId")
 * @property initialData the value offered first
 * @property isFixed the value is preset and not to be changed
 * @property isVisible whether the app shows the option
 * @property isOptional whether the option may stay empty, where the subclass allows it
 * @property actualData the chosen value
 * @property enabled a disabled option is not checked
 */
@Serializable
sealed class ProductOption<T> {
    /**
     * Together with the class and optionSubType, this decides whether two options count as the
     * same kind in isEqualForChecking.
     */
    abstract val optionKey: String
    /**
     * Defaults to "" in every subclass, so options of one key stay equal in checks unless a
     * subtype is set.
     */
    abstract val optionSubType: String
    abstract val initialData: T?
    abstract val isFixed: Boolean
    /**
     * Plays no part in validation; a hidden option is still checked while enabled.
     */
    abstract val isVisible: Boolean
    /**
     * Only subclasses whose validate reads it honour it; most require a value regardless.
     */
    abstract val isOptional: Boolean
    /**
     * Mutable so a choice can be set in place; it is the only value compared by
     * isEqualForChecking.
     */
    abstract var actualData: T?

    var enabled: Boolean = true

    /** Whether the option holds what its kind needs; only called on enabled options. */
    protected abstract fun validate(): Boolean

    /** True when the option is disabled or its [validate] passes. */
    fun isProductOptionValid(): Boolean = !enabled || validate()

    /** The same kind of option (class, key and subtype) with an equal [actualData]. */
    open fun isEqualForChecking(other: ProductOption<*>): Boolean =
        this::class == other::class && optionKey == other.optionKey
            && optionSubType == other.optionSubType && actualData == other.actualData
}
