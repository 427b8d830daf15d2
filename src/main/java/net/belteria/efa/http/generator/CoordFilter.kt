package net.belteria.efa.http.generator

import net.belteria.common.http.ParametersBuilder

/**
 * Advanced filtering parameter for result data (depending on type of coord request).
 * List values are joined with ':'.
 *
 * cluster_{0..n}={pixel_value}               # merge objects near each other (only sent if > 0)
 * exclLayers_{0..n}={{layer_names}}          # excluded map layer names
 * inclDrawClasses_{0..n}={{class_values}}    # included class values
 * inclPOIH_{0..n}={{cat_ids}}                # included hall plan POI types
 * type_{0..n}={{omc_locationtypes}}          # elements of type location
 *
 * exclMots_{0..n}={{mot_values}}             # excluded modes of transport
 * inclMots_{0..n}={{mot_values}}             # included modes of transport
 */
data class CoordFilter(
    val cluster: Int = -1,

    val exclLayers: List<String> = emptyList(),

    val inclDrawClasses: List<String> = emptyList(),

    val inclPOIH: List<String> = emptyList(),

    val type: List<String> = emptyList(),

    val exclMots: List<Int> = emptyList(),
    val inclMots: List<Int> = emptyList()
) {
    /**
     * idx is the filter's position and is added as a suffix to every key, so several filters can
     * go in one request. For idx 2 with cluster 30, this sends "cluster_2=30".
     */
    internal fun fillParameters(idx: Int, parameters: ParametersBuilder) {
        // The default of -1, and also 0, both mean no clustering, so no key is written.
        if(cluster > 0) parameters.append("cluster_$idx", cluster.toString())
        if(exclLayers.isNotEmpty()) parameters.appendList(idx, "exclLayers", exclLayers)
        if(inclDrawClasses.isNotEmpty()) parameters.appendList(idx, "inclDrawClasses", inclDrawClasses)
        if(inclPOIH.isNotEmpty()) parameters.appendList(idx, "inclPOIH", inclPOIH)
        if(type.isNotEmpty()) parameters.appendList(idx, "type", type)
        if(exclMots.isNotEmpty()) parameters.appendList(idx, "exclMots", exclMots)
        if(inclMots.isNotEmpty()) parameters.appendList(idx, "inclMots", inclMots)
    }
}

/**
 * Elements are joined with their toString, so listOf(1, 5) becomes "1:5". The values are not
 * escaped, so a ':' inside a value cannot be told apart from the separator.
 */
private fun List<*>.joinValues() = joinToString(":")

private fun ParametersBuilder.appendList(idx: Int, name: String, list: List<*>) =
    append("${name}_$idx", list.joinValues())
