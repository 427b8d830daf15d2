/*
 * A singleton no-argument function that returns the same fixed message each call.
 */
package net.belteria.ticketing.validator

internal object VRSTariffValidatorSetUpActiveChildProductClosure2 : () -> String {
    override fun invoke(): String = "setUpActiveChildProduct called"
}
