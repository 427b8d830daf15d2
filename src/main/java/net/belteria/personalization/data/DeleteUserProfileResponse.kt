/*
 * Models the reply to a profile deletion, with every field nullable, and turns it back into JSON.
 */
package net.belteria.personalization.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import net.belteria.personalization.util.jsonPersonalizationParser

@Serializable
data class DeleteUserProfileResponse(
    @SerialName("Deleted")
    val deleted : Boolean?,
    @SerialName("SubjectId")
    val subjectId: String?,
    @SerialName("Succeeded")
    val succeeded: Boolean?
)  {
    /**
     * Encodes through the shared personalization parser, so that parser's settings shape the
     * output.
     */
    fun toJson() = jsonPersonalizationParser.encodeToString(DeleteUserProfileResponse.serializer(), this)
}
