/*
 * Routes messages at four levels through one SLF4J logger, each prefixed with [CCM].
 */
package com.cobblemon.chunkmanager.util

import org.slf4j.LoggerFactory

object Logger {
    private val logger = LoggerFactory.getLogger("cobble_chunk_manager")

    fun info(msg: String) = logger.info("[CCM] $msg")
    fun warn(msg: String) = logger.warn("[CCM] $msg")
    fun error(msg: String) = logger.error("[CCM] $msg")
    /**
     * Shown only when the logging backend enables debug level for this logger.
     */
    fun debug(msg: String) = logger.debug("[CCM] $msg")
}
