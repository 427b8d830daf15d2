package net.belteria.common.http

import java.net.URLEncoder

/**
 * Query or form parameters in the order they were appended; a name appended twice is sent twice.
 */
class ParametersBuilder {

    /**
     * A list rather than a map keeps order and lets a name repeat: a=1 then a=2 gives "a=1&a=2".
     */
    private val entries = mutableListOf<Pair<String, String>>()

    fun append(name: String, value: String) {
        entries.add(name to value)
    }

    fun isEmpty(): Boolean = entries.isEmpty()

    /**
     * "name=value&name2=value2"; with escapeAsURL names and values are form-encoded (space as "+").
     */
    fun toString(escapeAsURL: Boolean = true): String =
        entries.joinToString("&") { (name, value) ->
            if (escapeAsURL) "${encode(name)}=${encode(value)}" else "$name=$value"
        }

    /**
     * Plain toString always encodes.
     */
    override fun toString(): String = toString(escapeAsURL = true)

    /**
     * Form encoding in UTF-8: "a b&c" becomes "a+b%26c".
     */
    private fun encode(text: String): String = URLEncoder.encode(text, Charsets.UTF_8)
}
