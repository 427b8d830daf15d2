/*
 * Contract for objects that supply an identifier string and a type string for a query.
 */
package net.belteria.efa.http

interface ODV {
    fun queryId(): String
    fun queryType(): String
}
