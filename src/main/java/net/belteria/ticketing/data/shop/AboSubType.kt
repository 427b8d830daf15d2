package net.belteria.ticketing.data.shop

import kotlinx.serialization.Serializable

/** The kind of a subscription ticket; the app receives its ordinal, [Unknown] when none is given. */
@Serializable
enum class AboSubType { Unknown }
