/*
 * Holds one nullable string, serializable for a security-question change error.
 */
package net.belteria.personalization.http.requests.profile

import kotlinx.serialization.Serializable

@Serializable
data class ChangeSecurityQuestionError(val value: String?)
