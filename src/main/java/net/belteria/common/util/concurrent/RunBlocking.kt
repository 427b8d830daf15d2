/*
 * Forwards to kotlinx runBlocking, blocking the calling thread until block returns.
 */
package net.belteria.common.util.concurrent

import kotlinx.coroutines.CoroutineScope

public fun <T> runBlocking(block: suspend CoroutineScope.() -> T): T = kotlinx.coroutines.runBlocking(
    block = block
)
