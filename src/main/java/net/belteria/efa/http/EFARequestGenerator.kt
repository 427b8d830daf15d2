/*
 * Builds the query URL for an EFA request from a set of mutable settings. request creates a
 * URLBuilder from the EFA and requestName, then appendParameters writes each setting that is
 * switched on or non-empty as a query parameter, and the built string is returned. Both
 * requestName and appendParameters are open, so a subclass can name its request type and add
 * parameters of its own. A generator can start from another's settings through the constructor,
 * and the companion keeps a shared, replaceable default. Settings are read only when
 * appendParameters runs, so any change made between requests affects the next URL.
 */
package net.belteria.efa.http

import net.belteria.common.http.URLBuilder
import net.belteria.efa.model.EFA
import net.belteria.efa.model.FromEfa

/**
 * The settings of the passed generator are copied once, at construction; later changes to either
 * object do not carry over, though the list and map settings end up pointing at the same instances
 * after the copy.
 */
open class EFARequestGenerator(
        generator: EFARequestGenerator? = null
) {

    companion object {
        /**
         * The settings every request type falls back to while it has no default of its own;
         * starts as a generator with the plain settings.
         */
        var default: EFARequestGenerator = EFARequestGenerator()
    }

    /**
     * Empty in the base class; a subclass overrides it, and request hands it to URLBuilder.FromEfa
     * to pick the request type.
     */
    open val requestName = ""

    /**
     * Every Boolean setting is sent as name=1 when true and left out entirely when false; no 0
     * value is ever written.
     */
    var assistance = false

    var calcOneDirection = false

    /**
     * Every String setting is skipped while empty, so "" means the parameter is not sent at all.
     */
    var changeSpeed = ""

    var convertCoord2LocationServer = false

    var convertPOIsITKernel2LocationServer = false

    /**
     * This has a non-empty default and is therefore sent on every request unless set to "".
     */
    var coordListOutputFormat = "STRING"

    var coordOutputFormat = "WGS84[DD.ddddd]"

    /**
     * Unlike the other settings, this is always sent, even when it is 0.
     */
    var coordOutputFormatTrail = 0

    var deleteAssignedStops = false

    var doNotSearchForStops = false

    /**
     * Each entry becomes its own parameter; for example listOf("5", "7") produces exclMot_5=1 and
     * exclMot_7=1, and an empty list sends nothing.
     */
    var exclMOT = emptyList<String>()

    var externRealtime = false

    var imparedOptionsActive = false

    var inclMOT = emptyList<String>()

    var itOptionsActive = false

    var language = ""

    var lengthUnit = ""

    var lineRestriction = ""

    var locationInfoActive = false

    var locationServerActive = false

    var lowPlatformVhcl = false

    var mAP = false

    var mergeDir = false

    var mergeProj = false

    var mergeSup = false

    var mustExcl = false

    var nameArea = ""

    var nameEx = ""

    var nameKey = ""

    var needElevatedPlt = false

    var noElevators = false

    var noEscalators = false

    var noSolidStairs = false

    var outputFormat = "RapidJSON"

    var outputOptionsActive = false

    var plSpec = false

    var prepareOdvMode = false

    var ptOptionsActive = false

    /**
     * Null leaves the parameter out; an empty string is not null, so it is still sent with an
     * empty value.
     */
    var requestID: String? = null

    var routeType = ""

    var selLine = false

    var sessionID: String? = null

    var snapHouseNum = false

    /**
     * True by default, so stateless=1 goes out on every request unless this is set to false.
     */
    var stateless = true

    /**
     * The key is glued straight onto the parameter name; for example the entry "100" to "15"
     * produces trITMOTvalue100=15.
     */
    var trITMOTvalue = emptyMap<String, String>()

    var trITArrMOTvalue = emptyMap<String, String>()

    var trITDepMOTvalue = emptyMap<String, String>()

    var useProxFootSearch = false

    var useRealtime = false

    var useStopPts = false

    var allInterchangesAsLegs = false

    var useElevationData = false

    var coordOutputZ = false

    var mapName = "WGS84[DD.ddddd]"

    var wheelchair = false

    /**
     * Keys are used as raw parameter names and are appended after all built-in parameters but
     * before version.
     */
    var additionalParameters = emptyMap<String, String>()

    // Copies the settings of the given generator (request/session IDs, realtime flag and additional parameters are not copied)
    init {
        if (generator != null) {
            this.assistance = generator.assistance
            this.calcOneDirection = generator.calcOneDirection
            this.changeSpeed = generator.changeSpeed
            this.convertCoord2LocationServer = generator.convertCoord2LocationServer
            this.convertPOIsITKernel2LocationServer = generator.convertPOIsITKernel2LocationServer
            this.coordListOutputFormat = generator.coordListOutputFormat
            this.coordOutputFormat = generator.coordOutputFormat
            this.coordOutputFormatTrail = generator.coordOutputFormatTrail
            this.deleteAssignedStops = generator.deleteAssignedStops
            this.doNotSearchForStops = generator.doNotSearchForStops
            this.exclMOT = generator.exclMOT
            this.externRealtime = generator.externRealtime
            this.imparedOptionsActive = generator.imparedOptionsActive
            this.inclMOT = generator.inclMOT
            this.itOptionsActive = generator.itOptionsActive
            this.language = generator.language
            this.lengthUnit = generator.lengthUnit
            this.lineRestriction = generator.lineRestriction
            this.locationInfoActive = generator.locationInfoActive
            this.locationServerActive = generator.locationServerActive
            this.lowPlatformVhcl = generator.lowPlatformVhcl
            this.mAP = generator.mAP
            this.mergeDir = generator.mergeDir
            this.mergeProj = generator.mergeProj
            this.mergeSup = generator.mergeSup
            this.mustExcl = generator.mustExcl
            this.nameArea = generator.nameArea
            this.nameEx = generator.nameEx
            this.nameKey = generator.nameKey
            this.needElevatedPlt = generator.needElevatedPlt
            this.noElevators = generator.noElevators
            this.noEscalators = generator.noEscalators
            this.noSolidStairs = generator.noSolidStairs
            this.outputFormat = generator.outputFormat
            this.outputOptionsActive = generator.outputOptionsActive
            this.plSpec = generator.plSpec
            this.prepareOdvMode = generator.prepareOdvMode
            this.ptOptionsActive = generator.ptOptionsActive
            this.routeType = generator.routeType
            this.selLine = generator.selLine
            this.snapHouseNum = generator.snapHouseNum
            this.stateless = generator.stateless
            this.trITMOTvalue = generator.trITMOTvalue
            this.trITArrMOTvalue = generator.trITArrMOTvalue
            this.trITDepMOTvalue = generator.trITDepMOTvalue
            this.useProxFootSearch = generator.useProxFootSearch
            this.useStopPts = generator.useStopPts
            this.allInterchangesAsLegs = generator.allInterchangesAsLegs
            this.useElevationData = generator.useElevationData
            this.coordOutputZ = generator.coordOutputZ
            this.wheelchair = generator.wheelchair
            this.mapName = generator.mapName
        }
    }

    /**
     * The parameters end up in the builder's query, so buildString returns the URL with every
     * active setting in it.
     */
    fun request(efa: EFA): String {
        val builder = URLBuilder.FromEfa(efa, requestName)
        appendParameters(efa, builder)
        return builder.buildString()
    }

    /**
     * An override that does not call super drops every parameter written here, version included.
     */
    open fun appendParameters(efa: EFA, builder: URLBuilder) {
        if(changeSpeed.isNotEmpty()) {
            builder.parameters.append("changeSpeed", changeSpeed)
        }
        if(coordListOutputFormat.isNotEmpty()) {
            builder.parameters.append("coordListOutputFormat", coordListOutputFormat)
        }
        if(coordOutputFormat.isNotEmpty()) {
            builder.parameters.append("coordOutputFormat", coordOutputFormat)
        }
        // Note the "Mot" spelling in the written name, which differs from the field names exclMOT
        // and inclMOT.
        exclMOT.forEach {
            builder.parameters.append("exclMot_$it", "1")
        }
        inclMOT.forEach {
            builder.parameters.append("inclMot_$it", "1")
        }
        if(assistance) builder.parameters.append("assistance", "1")
        if(calcOneDirection) builder.parameters.append("calcOneDirection", "1")
        if(convertCoord2LocationServer) builder.parameters.append("convertCoord2LocationServer", "1")
        if(convertPOIsITKernel2LocationServer) builder.parameters.append("convertPOIsITKernel2LocationServer", "1")
        if(deleteAssignedStops) builder.parameters.append("deleteAssignedStops", "1")
        if(doNotSearchForStops) builder.parameters.append("doNotSearchForStops", "1")
        if(externRealtime) builder.parameters.append("externRealtime", "1")
        if(imparedOptionsActive) builder.parameters.append("imparedOptionsActive", "1")
        if(itOptionsActive) builder.parameters.append("itOptionsActive", "1")
        if(locationInfoActive) builder.parameters.append("locationInfoActive", "1")
        if(locationServerActive) builder.parameters.append("locationServerActive", "1")
        if(lowPlatformVhcl) builder.parameters.append("lowPlatformVhcl", "1")
        if(mAP) builder.parameters.append("mAP", "1")
        if(mergeDir) builder.parameters.append("mergeDir", "1")
        if(mergeProj) builder.parameters.append("mergeProj", "1")
        if(mergeSup) builder.parameters.append("mergeSup", "1")
        if(mustExcl) builder.parameters.append("mustExcl", "1")
        if(needElevatedPlt) builder.parameters.append("needElevatedPlt", "1")
        if(noElevators) builder.parameters.append("noElevators", "1")
        if(noEscalators) builder.parameters.append("noEscalators", "1")
        if(noSolidStairs) builder.parameters.append("noSolidStairs", "1")
        if(outputOptionsActive) builder.parameters.append("outputOptionsActive", "1")
        if(plSpec) builder.parameters.append("plSpec", "1")
        if(prepareOdvMode) builder.parameters.append("prepareOdvMode", "1")
        if(ptOptionsActive) builder.parameters.append("ptOptionsActive", "1")
        if(selLine) builder.parameters.append("selLine", "1")
        if(snapHouseNum) builder.parameters.append("snapHouseNum", "1")
        // Written only when true; since the default is true, this is the one flag sent without any
        // setup.
        if(stateless) builder.parameters.append("stateless", "1")
        if(useProxFootSearch) builder.parameters.append("useProxFootSearch", "1")
        if(useRealtime) builder.parameters.append("useRealtime", "1")
        if(useStopPts) builder.parameters.append("useStopPts", "1")
        if(useElevationData) builder.parameters.append("useElevationData", "1")
        if(allInterchangesAsLegs) builder.parameters.append("allInterchangesAsLegs", "1")
        if(coordOutputZ) builder.parameters.append("coordOutputZ", "1")
        if(wheelchair) builder.parameters.append("wheelchair", "1")
        if(language.isNotEmpty()) {
            builder.parameters.append("language", language)
        }
        if(lengthUnit.isNotEmpty()) {
            builder.parameters.append("lengthUnit", lengthUnit)
        }
        if(lineRestriction.isNotEmpty()) {
            builder.parameters.append("lineRestriction", lineRestriction)
        }
        if(nameArea.isNotEmpty()) {
            builder.parameters.append("nameArea", nameArea)
        }
        if(nameEx.isNotEmpty()) {
            builder.parameters.append("nameEx", nameEx)
        }
        if(nameKey.isNotEmpty()) {
            builder.parameters.append("nameKey", nameKey)
        }
        if(outputFormat.isNotEmpty()) {
            builder.parameters.append("outputFormat", outputFormat)
        }
        if(routeType.isNotEmpty()) {
            builder.parameters.append("routeType", routeType)
        }
        // No emptiness or zero check, so the value is always present in the URL.
        builder.parameters.append("coordOutputFormatTrail", coordOutputFormatTrail.toString())
        // Only non-null IDs are sent; the constructor leaves both IDs null in a copy, so each
        // generator must set its own.
        requestID?.let {
            builder.parameters.append("requestID", it)
        }
        sessionID?.let {
            builder.parameters.append("sessionID", it)
        }
        // The three transfer maps share one pattern, with the parameter prefix followed directly
        // by the map key, and empty maps add nothing.
        trITMOTvalue.forEach { key, value ->
            builder.parameters.append("trITMOTvalue$key", value)
        }
        trITArrMOTvalue.forEach { key, value ->
            builder.parameters.append("trITArrMOTvalue$key", value)
        }
        trITDepMOTvalue.forEach { key, value ->
            builder.parameters.append("trITDepMOTvalue$key", value)
        }
        // Added after the built-in settings, so any name that matches a built-in parameter is
        // appended a second time.
        additionalParameters.forEach {
            builder.parameters.append(it.key, it.value)
        }
        // Sent unconditionally as the last parameter, whatever the settings are.
        builder.parameters.append("version", "10.4.18.18")
    }

}
