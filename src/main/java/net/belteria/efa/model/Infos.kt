package net.belteria.efa.model

import kotlinx.serialization.Serializable

/**
 * The messages of an AddInfo answer: those valid now and past ones; both empty when absent.
 */
@Serializable
data class Infos(
    val current: List<Info> = emptyList(),
    val historic: List<Info> = emptyList()
)
