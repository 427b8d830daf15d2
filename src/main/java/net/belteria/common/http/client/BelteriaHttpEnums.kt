package net.belteria.common.http.client

/** How a response body is handed back: as text or as raw bytes. */
enum class BelteriaHttpResponseDataType { STRING, BYTE_ARRAY }

enum class BelteriaHttpProtocol { HTTP, HTTPS }

/** The Content-Type of a request body. */
enum class BelteriaHttpContentType { JSON, XML, TEXT }

/**
 * The HTTP methods requests are sent with; there is no PUT.
 */
enum class BelteriaHttpMethodType { GET, POST, DELETE, PATCH }
