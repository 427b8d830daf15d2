package net.belteria.common.http.request

import kotlinx.serialization.json.Json

/** Request bodies are written with every property, defaults included. */
internal val jsonBodyWriter = Json { encodeDefaults = true }

/**
 * A POST whose body is the payload as JSON; no body when the payload is null.
 */
abstract class JsonPostHttpRequest<PayloadType, ResultType>(payload: PayloadType?) :
    PostHttpRequest<PayloadType, ResultType>(payload) {

    /**
     * A null payload sends no body, not the JSON literal null.
     */
    override fun generateBody(): Any? = payload?.let { jsonBodyWriter.encodeToString(payloadSerializer, it) }
}

/**
 * A PATCH whose body is the payload as JSON.
 */
abstract class JsonPatchHttpRequest<PayloadType, ResultType>(payload: PayloadType) :
    PatchHttpRequest<PayloadType, ResultType>(payload) {

    /**
     * PayloadType may itself be a nullable type, so null still means no body.
     */
    override fun generateBody(): Any? = payload?.let { jsonBodyWriter.encodeToString(payloadSerializer, it) }
}

/**
 * A DELETE whose body is the payload as JSON; its answer is not read.
 */
abstract class JsonDeleteHttpRequest<PayloadType>(payload: PayloadType) :
    DeleteHttpRequest<PayloadType, Unit>(payload) {

    override fun generateBody(): Any? = payload?.let { jsonBodyWriter.encodeToString(payloadSerializer, it) }
}
