/*
 * Prints to a BLE printer for JavaScript. Each print call runs on an IO coroutine: it connects
 * with retries, decodes the base64 data, sends it, waits for the printer to drain and for the link
 * to close, then resolves true. Any failure rejects instead, using the PrintError's code name or
 * ERROR_PRINT, and the connection is closed on every path.
 */
package com.dorlavex.printing

import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The native module through which JS prints to a BLE printer. JS passes the print data as base64,
 * since React Native carries no byte arrays.
 */
class PrinterModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * SupervisorJob keeps one failed child from cancelling the other prints that share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun getName() = "PrinterModule"

    @ReactMethod
    fun print(address: String, base64Data: String, promise: Promise) {
        scope.launch {
            val connection: PrintConnection = BLEPrintConnection(reactApplicationContext, address)
            try {
                // Passes 3 retries and 500 ms to the connection; a false result becomes a
                // CONNECTION_FAILED rejection.
                if (!connection.connectWithRetry(MAX_RETRIES, RETRY_DELAY_MS)) {
                    throw PrintError(PrintErrorCode.CONNECTION_FAILED, "Failed to connect to ${connection.getAddress()}")
                }
                val data = Base64.decode(base64Data, Base64.DEFAULT)
                connection.send(data)
                // The wait comes from the connection and grows with the data size; the tests show
                // 0 ms for 99 bytes and 100 ms for 1000 bytes.
                delay(connection.getOptimalDrainDelay(data.size))
                connection.close()
                delay(connection.getOptimalCloseDelay())
                promise.resolve(true)
            } catch (e: PrintError) {
                promise.reject(e.code.name, e.message, e)
            } catch (e: Exception) {
                promise.reject("ERROR_PRINT", e.message, e)
            } finally {
                // On success this is a second close, after the one before the close delay.
                connection.close()
            }
        }
    }

    companion object {
        private const val MAX_RETRIES = 3
        private const val RETRY_DELAY_MS = 500L
    }
}
