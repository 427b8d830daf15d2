/*
 * Error kinds whose declaration order sets the PushError codes, 0 through 3.
 */
package net.belteria.push

enum class PushErrorCodes {
    NotRegistered,
    ParsingError,
    Unknown,
    UrlNotProvidedOrEmpty,
}
