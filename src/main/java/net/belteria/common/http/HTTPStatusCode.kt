/*
 * Models an HTTP status code as a number plus optional reason text and classifies it by its
 * hundreds range. The companion holds named constants for the standard codes, groups them into one
 * list per class, and chains those lists into a lazy sequence. fromCode searches that sequence for
 * a matching number and otherwise builds a new message-less instance. Because equality and hashing
 * use only the number, a constant and a fallback instance with the same code are interchangeable
 * as keys or in comparisons.
 */
package net.belteria.common.http

/**
 * As a data class it still generates toString, copy and componentN, and those include message, so
 * two instances that are equal can print differently.
 */
data class HTTPStatusCode(
    val code: Int,
    val message: String? = null,
) {

    /**
     * Appends the message only when it is non-null, e.g. Not_Found gives "404 - Not Found" while
     * HTTPStatusCode(404) gives just "404".
     */
    val codeWithMessage: String
        get() = "$code" + ( message?.let { " - $it" } ?: "" )

    /**
     * Each range is inclusive at both ends, and the five ranges are disjoint, so at most one of
     * these flags is true; a code outside 100..599, such as 99 or 600, makes all five false.
     */
    val isInformational
        get() = (100..199).contains(code)

    val isSuccessful
        get() = (200..299).contains(code)

    val isRedirect
        get() = (300..399).contains(code)

    val isClientError
        get() = (400..499).contains(code)

    val isServerError
        get() = (500..599).contains(code)

    // Equality is based on the numeric code only; the message is ignored.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HTTPStatusCode) return false
        return code == other.code
    }

    /**
     * Returning the code keeps hashCode consistent with equals, so HTTPStatusCode(404) and
     * Not_Found land in the same hash bucket and match in sets and maps.
     */
    override fun hashCode() = code

    companion object {
        /**
         * The message texts carry annotations such as "(WebDAV)", and codeWithMessage shows them
         * verbatim.
         */
        val Continue = HTTPStatusCode(100, "Continue")
        val Switching_Protocol = HTTPStatusCode(101, "Switching Protocol")
        val Processing = HTTPStatusCode(102, "Processing (WebDAV)")
        val Early_Hints = HTTPStatusCode(103, "Early Hints")

        val OK = HTTPStatusCode(200, "OK")
        val Created = HTTPStatusCode(201, "Created")
        val Accepted = HTTPStatusCode(202, "Accepted")
        val Non_Authoritative_Information = HTTPStatusCode(203, "Non-Authoritative Information")
        val No_Content = HTTPStatusCode(204, "No Content")
        val Reset_Content = HTTPStatusCode(205, "Reset Content")
        val Partial_Content = HTTPStatusCode(206, "Partial Content")
        val Multi_Status = HTTPStatusCode(207, "Multi-Status (WebDAV)")
        val Already_Reported = HTTPStatusCode(208, "Already Reported (WebDAV)")
        val IM_Used = HTTPStatusCode(226, "IM Used (HTTP Delta encoding)")

        val Multiple_Choice = HTTPStatusCode(300, "Multiple Choice")
        val Moved_Permanently = HTTPStatusCode(301, "Moved Permanently")
        val Found = HTTPStatusCode(302, "Found")
        val See_Other = HTTPStatusCode(303, "See Other")
        val Not_Modified = HTTPStatusCode(304, "Not Modified")
        val Use_Proxy = HTTPStatusCode(305, "Use Proxy")
        val unused = HTTPStatusCode(306, "unused")
        val Temporary_Redirect = HTTPStatusCode(307, "Temporary Redirect")
        val Permanent_Redirect = HTTPStatusCode(308, "Permanent Redirect")

        val Bad_Request = HTTPStatusCode(400, "Bad Request")
        val Unauthorized = HTTPStatusCode(401, "Unauthorized")
        val Payment_Required = HTTPStatusCode(402, "Payment Required ")
        val Forbidden = HTTPStatusCode(403, "Forbidden")
        val Not_Found = HTTPStatusCode(404, "Not Found")
        val Method_Not_Allowed = HTTPStatusCode(405, "Method Not Allowed")
        val Not_Acceptable = HTTPStatusCode(406, "Not Acceptable")
        val Proxy_Authentication_Required = HTTPStatusCode(407, "Proxy Authentication Required")
        val Request_Timeout = HTTPStatusCode(408, "Request Timeout")
        val Conflict = HTTPStatusCode(409, "Conflict")
        val Gone = HTTPStatusCode(410, "Gone")
        val Length_Required = HTTPStatusCode(411, "Length Required")
        val Precondition_Failed = HTTPStatusCode(412, "Precondition Failed")
        val Payload_Too_Large = HTTPStatusCode(413, "Payload Too Large")
        val URI_Too_Long = HTTPStatusCode(414, "URI Too Long")
        val Unsupported_Media_Type = HTTPStatusCode(415, "Unsupported Media Type")
        val Range_Not_Satisfiable = HTTPStatusCode(416, "Range Not Satisfiable")
        val Expectation_Failed = HTTPStatusCode(417, "Expectation Failed")
        val Im_a_teapot = HTTPStatusCode(418, "I'm a teapot")
        val Misdirected_Request = HTTPStatusCode(421, "Misdirected Request")
        val Unprocessable_Entity = HTTPStatusCode(422, "Unprocessable Entity (WebDAV)")
        val Locked = HTTPStatusCode(423, "Locked (WebDAV)")
        val Failed_Dependency = HTTPStatusCode(424, "Failed Dependency (WebDAV)")
        val Too_Early = HTTPStatusCode(425, "Too Early")
        val Upgrade_Required = HTTPStatusCode(426, "Upgrade Required")
        val Precondition_Required = HTTPStatusCode(428, "Precondition Required")
        val Too_Many_Requests = HTTPStatusCode(429, "Too Many Requests")
        val Request_Header_Fields_Too_Large = HTTPStatusCode(431, "Request Header Fields Too Large")
        val Unavailable_For_Legal_Reasons = HTTPStatusCode(451, "Unavailable For Legal Reasons")

        val Internal_Server_Error = HTTPStatusCode(500, "Internal Server Error")
        val Not_Implemented = HTTPStatusCode(501, "Not Implemented")
        val Bad_Gateway = HTTPStatusCode(502, "Bad Gateway")
        val Service_Unavailable = HTTPStatusCode(503, "Service Unavailable")
        val Gateway_Timeout = HTTPStatusCode(504, "Gateway Timeout")
        val HTTP_Version_Not_Supported = HTTPStatusCode(505, "HTTP Version Not Supported")
        val Variant_Also_Negotiates = HTTPStatusCode(506, "Variant Also Negotiates")
        val Insufficient_Storage = HTTPStatusCode(507, "Insufficient Storage (WebDAV)")
        val Loop_Detected = HTTPStatusCode(508, "Loop Detected (WebDAV)")
        val Not_Extended = HTTPStatusCode(510, "Not Extended")
        val Network_Authentication_Required = HTTPStatusCode(511, "Network Authentication Required")

        /**
         * Companion properties initialise top to bottom, so these lists must stay below the
         * constants; placed above them, they would capture nulls. Each list holds only codes from
         * its own range, in ascending order.
         */
        val informationalCodes = listOf(
            Continue,
            Switching_Protocol,
            Processing,
            Early_Hints,
        )

        val successfulCodes = listOf(
            OK,
            Created,
            Accepted,
            Non_Authoritative_Information,
            No_Content,
            Reset_Content,
            Partial_Content,
            Multi_Status,
            Already_Reported,
            IM_Used,
        )

        val redirectCodes = listOf(
            Multiple_Choice,
            Moved_Permanently,
            Found,
            See_Other,
            Not_Modified,
            Use_Proxy,
            unused,
            Temporary_Redirect,
            Permanent_Redirect,
        )

        val clientCodes = listOf(
            Bad_Request,
            Unauthorized,
            Payment_Required,
            Forbidden,
            Not_Found,
            Method_Not_Allowed,
            Not_Acceptable,
            Proxy_Authentication_Required,
            Request_Timeout,
            Conflict,
            Gone,
            Length_Required,
            Precondition_Failed,
            Payload_Too_Large,
            URI_Too_Long,
            Unsupported_Media_Type,
            Range_Not_Satisfiable,
            Expectation_Failed,
            Im_a_teapot,
            Misdirected_Request,
            Unprocessable_Entity,
            Locked,
            Failed_Dependency,
            Too_Early,
            Upgrade_Required,
            Precondition_Required,
            Too_Many_Requests,
            Request_Header_Fields_Too_Large,
            Unavailable_For_Legal_Reasons,
        )

        val serverCodes = listOf(
            Internal_Server_Error,
            Not_Implemented,
            Bad_Gateway,
            Service_Unavailable,
            Gateway_Timeout,
            HTTP_Version_Not_Supported,
            Variant_Also_Negotiates,
            Insufficient_Storage,
            Loop_Detected,
            Not_Extended,
            Network_Authentication_Required,
        )

        /**
         * The sequence builder is lazy and re-runs on every iteration, so each fromCode call walks
         * the lists from the start without building a combined copy.
         */
        val allCodes = sequence {
            yieldAll(informationalCodes)
            yieldAll(successfulCodes)
            yieldAll(redirectCodes)
            yieldAll(clientCodes)
            yieldAll(serverCodes)
        }

        /**
         * Compares the numbers directly and stops at the first hit; 404 passes 4 informational, 10
         * successful and 9 redirect entries, then matches Not_Found as the fifth client code. An
         * unlisted code such as 299 scans all 63 entries and returns HTTPStatusCode(299) with a
         * null message, which still reports isSuccessful and equals any other 299 instance.
         */
        fun fromCode(code: Int) = allCodes
            .firstOrNull() { it.code == code }
                ?: HTTPStatusCode(code)
    }
}
