/*
 * A singleton no-argument function object that returns one fixed message.
 */
package net.belteria.ticketing.validator

internal object VRSTariffValidatorSetSelectedChildClosure : () -> String {
    override fun invoke(): String = "set selectedchild called"
}
