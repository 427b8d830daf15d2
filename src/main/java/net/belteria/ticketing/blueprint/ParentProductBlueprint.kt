/*
 * Holds a parent product as decoded from JSON with kotlinx.serialization, where each property is
 * bound to a PascalCase key through @SerialName. Date fields go through ISO8601DateTimeSerializer,
 * and both description maps go through DescriptionSerializer. Child products are decoded as a
 * nested list of ChildProductBlueprint. Category, option and payment-blacklist data are kept as
 * raw JsonObject or JsonArray. The class extends ProductBlueprint and overrides its efaId, name,
 * description, shortDescription and jpOnly members.
 */
package net.belteria.ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * Only validFrom has no default, so decoding fails when "ProductValidFrom" is absent. A missing
 * key takes the listed default, such as sort -1, tariff "" or totalCredit 1. An explicit JSON null
 * in a nullable field such as "TotalCredit" yields null instead of 1.
 */
@Serializable
data class ParentProductBlueprint(
    @SerialName("AreaRestriction")
    var areaRestriction: String? = null,
    @SerialName("Sort")
    var sort: Int = -1,
    @SerialName("Tariff")
    var tariff: String = "",
    @SerialName("ProductValidFrom")
    @Serializable(ISO8601DateTimeSerializer::class)
    val validFrom: DateTime,
    @SerialName("ProductValidUntil")
    @Serializable(ISO8601DateTimeSerializer::class)
    val validUntil: DateTime? = null,
    @SerialName("Selection")
    @Serializable(ISO8601DateTimeSerializer::class)
    val selection: DateTime? = null,
    @SerialName("ProductChild")
    var childProducts: List<ChildProductBlueprint> = listOf(),
    @SerialName("ProductCategory")
    var productCategoryBlueprint: JsonObject? = null,
    @SerialName("CustomOptionsRequired")
    var customOptionsRequiredBlueprint: JsonObject? = null,
    @SerialName("CustomOptionsOptional")
    var customOptionsOptionalBlueprint: JsonObject? = null,
    @SerialName("ConfigurableOptions")
    var configurableOptionsBlueprint: JsonObject? = null,
    @SerialName("PreSale")
    var preSale: String? = "",
    @SerialName("TotalCredit")
    var totalCredit: Int? = 1,
    @SerialName("EfaId")
    override var efaId: String? = "",
    @SerialName("Description")
    @Serializable(DescriptionSerializer::class)
    override var description: Map<String, String>? = null,
    @SerialName("Name")
    override var name: String? = "",
    @SerialName("ShortDescription")
    @Serializable(DescriptionSerializer::class)
    override var shortDescription: Map<String, String>? = null,
    @SerialName("CreditRestrictions")
    val creditRestrictions: CreditRestrictions? = null,
    @SerialName("ProductHidden")
    var productHidden: Boolean = false,
    @SerialName("JpOnly")
    override val jpOnly: Boolean = false,
    @SerialName("BestSelling")
    val isBestSelling: Boolean = false,
    @SerialName("PaymentMethodBlacklist")
    val paymentMethodBlacklist: JsonArray? = null,
    @SerialName("TermsAndConditions")
    val termsAndConditions: Map<String, TermsAndConditionsEntry>? = null
): ProductBlueprint()
