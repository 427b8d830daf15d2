/*
 * Models an information record read with kotlinx.serialization, with nested Properties, Attachment
 * and Affected types for its text variants, linked files and affected lines, places and stops.
 * Every property has a default, so a record that lacks any key still decodes, and absent values
 * become null.
 */
package net.belteria.efa.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Info(
    val additionalText: String? = null,
    val affected: Affected? = null,
    val blockingType: String? = null,
    val content: String? = null,
    val id: String? = null,
    val image: String? = null,
    val priority: String? = null,
    val properties: Properties? = null,
    val providerCode: String? = null,
    val subtitle: String? = null,
    val timestamps: Timestamps? = null,
    val title: String? = null,
    val type: String? = null,
    val url: String? = null,
    val urlText: String? = null,
    val version: String? = null
) {

    /**
     * Overrides the generated data-class toString to print only id and type, so logging an Info
     * leaves out its text and nested objects.
     */
    override fun toString(): String = "Info(id=$id, type=$type)"

    @Serializable
    data class Properties(
        val additionalLinks: List<Attachment>? = null,
        val attachments: List<Attachment>? = null,
        val disruption: String? = null,
        val htmlText: String? = null,
        val infoType: String? = null,
        val publisher: String? = null,
        val smsText: String? = null,
        val speechText: String? = null,
        val timetableChange: String? = null,
        val wapText: String? = null
    )

    /**
     * An absent ID or size decodes to -1 rather than null, and the ID is read from the uppercase
     * key given by SerialName.
     */
    @Serializable
    data class Attachment(
        @SerialName("ID") val id: Int = -1,
        val fileName: String? = null,
        val linkTarget: String? = null,
        val linkText: String? = null,
        val path: String? = null,
        val size: Int = -1,
        val subtitle: String? = null,
        val type: String? = null,
        val url: String? = null,
        val virtPath: String? = null
    )

    @Serializable
    data class Affected(
        val lines: List<Transportation>? = null,
        val places: List<Location>? = null,
        val stops: List<Location>? = null
    )
}
