package net.belteria.common.http

/**
 * Request methods of [HTTPRequest]; the name is sent as the method.
 */
enum class HTTPMethod {
    /**
     * The constant's name is the method text, so names must stay upper case as HTTP spells them.
     */
    GET, HEAD, POST, PUT, DELETE, PATCH, OPTIONS
}
