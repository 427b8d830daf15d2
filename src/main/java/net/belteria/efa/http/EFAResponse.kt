/*
 * Fields shared by EFA responses: version, error, server info, messages.
 */
package net.belteria.efa.http

interface EFAResponse {
    val version: String
    val error: EFAError?
    val serverInfo: EFAServerInfo?
    val systemMessages: List<EFASystemMessage>
}
