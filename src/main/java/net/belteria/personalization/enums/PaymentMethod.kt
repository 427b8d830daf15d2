package net.belteria.personalization.enums

import net.belteria.personalization.data.PaymentData

/**
 * The payment methods, sent as their ordinal; the constants are those of [PaymentData.PaymentMethod].
 */
typealias PaymentMethod = PaymentData.PaymentMethod
