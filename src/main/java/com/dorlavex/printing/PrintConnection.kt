package com.dorlavex.printing

/**
 * A connection to one printer: connect, send the print data, then close.
 */
interface PrintConnection {
    fun isAlive(): Boolean

    suspend fun connectWithRetry(maxRetries: Int, delayMs: Long): Boolean

    suspend fun send(data: ByteArray)

    fun close()

    fun getAddress(): String

    fun getOptimalCloseDelay(): Long

    fun getOptimalDrainDelay(dataSize: Int): Long
}
