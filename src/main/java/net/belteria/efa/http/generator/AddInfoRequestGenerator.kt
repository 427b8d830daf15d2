/*
 * Builds the query for an EFA AddInfo request, which fetches alerts, with optional filters for the
 * alerts it returns. The constructor can inherit every filter from another
 * AddInfoRequestGenerator. appendParameters writes the base generator's parameters first, then one
 * parameter per set filter. It skips null dates and empty strings, and repeats a list filter's
 * name once per element.
 */
package net.belteria.efa.http.generator

import net.belteria.common.http.URLBuilder
import net.belteria.common.util.DateTime
import net.belteria.efa.http.EFARequestGenerator
import net.belteria.efa.model.EFA

/**
 * Generator for a AddInfo request. Alert data for various events like disruptions, diversions or
 * public holidays can be collected with the AddInfo request.
 */
class AddInfoRequestGenerator(generator: EFARequestGenerator? = null) : EFARequestGenerator(generator) {

    override val requestName = "XML_ADDINFO_REQUEST"

    /**
     * Return alerts that have a valid intervall within the given timespan
     */
    var filterValidIntervalStart: DateTime? = null
    /**
     * Together with filterValidIntervalStart, bounds the validity window; each end is sent only
     * when non-null, so a one-sided window is possible.
     */
    var filterValidIntervalEnd: DateTime? = null

    var filterDatePublication: DateTime? = null
    var filterDateValid: DateTime? = null

    var filterPublicationStatus: String = ""
    var filterProviderCode: String = ""

    /**
     * Each entry becomes its own repeated parameter, not a joined value; an empty list sends
     * nothing.
     */
    var filterSourceSystemName: List<String> = listOf()
    var filterOMC: List<String> = listOf()
    var filterOMC_PlaceID: List<String> = listOf()
    var filterInfoID: String = ""

    var filterInfoType: List<String> = listOf()

    // falls back to the base generator's default when none was set
    companion object {
        // Null until the setter is used, so the getter falls through to the base generator's
        // default.
        private var defaultGenerator: EFARequestGenerator? = null
        var default: EFARequestGenerator
            get() = defaultGenerator ?: EFARequestGenerator.default
            set(generator) {
                defaultGenerator = generator
            }
    }

    init {

        // Set for every instance, including ones built from another generator, so a copied setting
        // cannot turn it off.
        this.locationServerActive = true

        // Filters are taken only from another AddInfo generator; any other source leaves them at
        // their empty defaults. The list fields end up referring to the same list objects as the
        // source.
        if (generator != null && generator is AddInfoRequestGenerator) {
            filterValidIntervalStart = generator.filterValidIntervalStart
            filterValidIntervalEnd = generator.filterValidIntervalEnd
            filterDatePublication = generator.filterDatePublication
            filterDateValid = generator.filterDateValid
            filterPublicationStatus = generator.filterPublicationStatus
            filterProviderCode = generator.filterProviderCode
            filterSourceSystemName = generator.filterSourceSystemName
            filterOMC = generator.filterOMC
            filterOMC_PlaceID = generator.filterOMC_PlaceID
            filterInfoID = generator.filterInfoID
            filterInfoType = generator.filterInfoType
        }
    }

    override fun appendParameters(efa: EFA, builder: URLBuilder) {
        // Called first, so the base parameters come before the filter parameters in the builder.
        super.appendParameters(efa, builder)
        filterValidIntervalStart?.let {
            // Date filters use only the day, month and year, with dashes, so any time of day is
            // dropped.
            builder.parameters.append("filterValidIntervalStart", it.format("dd-MM-yyyy"))
        }

        filterValidIntervalEnd?.let {
            builder.parameters.append("filterValidIntervalEnd", it.format("dd-MM-yyyy"))
        }

        filterDatePublication?.let {
            builder.parameters.append("filterDatePublication", it.format("dd-MM-yyyy"))
        }

        filterDateValid?.let {
            builder.parameters.append("filterDateValid", it.format("dd-MM-yyyy"))
        }

        if (this.filterPublicationStatus.isNotEmpty()) {
            builder.parameters.append("filterPublicationStatus", filterPublicationStatus)
        }

        if (this.filterProviderCode.isNotEmpty()) {
            builder.parameters.append("filterProviderCode", filterProviderCode)
        }

        // For example, ["A", "B"] appends filterSourceSystemName=A and then
        // filterSourceSystemName=B.
        for (sourceSystemName in this.filterSourceSystemName) {
            builder.parameters.append("filterSourceSystemName", sourceSystemName)
        }

        for (omc in this.filterOMC) {
            builder.parameters.append("filterOMC", omc)
        }

        for (placeId in this.filterOMC_PlaceID) {
            builder.parameters.append("filterOMC_PlaceID", placeId)
        }

        if (this.filterInfoID.isNotEmpty()) {
            builder.parameters.append("filterInfoID", filterInfoID)
        }

        for (infoType in this.filterInfoType) {
            builder.parameters.append("filterInfoType", infoType)
        }
    }
}
