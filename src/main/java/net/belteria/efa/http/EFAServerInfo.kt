/*
 * Serializable holder for server details; the defaults let decoding succeed when fields are
 * absent.
 */
package net.belteria.efa.http

import kotlinx.serialization.Serializable

@Serializable
data class EFAServerInfo(
    val controllerVersion: String = "",
    val serverID: String = "",
    val virtDir: String = "",
    val serverTime: String = "",
    val calcTime: Double = -1.0
)
