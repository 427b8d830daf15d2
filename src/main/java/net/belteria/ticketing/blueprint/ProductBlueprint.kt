package net.belteria.ticketing.blueprint

/**
 * What parent and child blueprints of a product list share: the EFA id, the name and the texts
 * per language.
 */
abstract class ProductBlueprint {
    /**
     * All four are mutable and nullable, since a blueprint may come without any of them.
     */
    abstract var efaId: String?
    abstract var description: Map<String, String>?
    abstract var name: String?
    abstract var shortDescription: Map<String, String>?

    /** The product is offered only in journey planner results. */
    abstract val jpOnly: Boolean
}
