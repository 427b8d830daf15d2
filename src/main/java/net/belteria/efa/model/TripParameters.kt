package net.belteria.efa.model

import net.belteria.common.util.DateTime
import net.belteria.efa.http.ODV

/**
 * What a trip is asked for: [odvs] from origin over the vias to the destination, and the time,
 * taken as departure or arrival time; no time means now.
 */
data class TripParameters(
    val odvs: List<ODV>,
    val dateTime: DateTime? = null,
    val departArrival: DepartArrival = DepartArrival.Depart
)
