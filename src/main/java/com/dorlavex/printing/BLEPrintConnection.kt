/*
 * Sends print data to a thermal printer over Bluetooth Low Energy, behind the PrintConnection
 * interface. connectWithRetry drives each attempt: it closes any earlier GATT handle, opens a new
 * one, and suspends until the GATT callback reports either a usable writable characteristic or a
 * failure. The callback fills the shared fields bluetoothGatt, writeCharacteristic and
 * isConnected. send reads them to write the payload in 20-byte pieces, and close resets all three.
 * Callers must connect successfully before calling send, which throws while isAlive is false.
 */
package com.dorlavex.printing

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * BLE (Bluetooth Low Energy) printer connection
 * Implements PrintConnection for BLE-based thermal printers
 */
class BLEPrintConnection(
    private val context: Context,
    private val deviceAddress: String
) : PrintConnection {

    /**
     * PRINTER_SERVICE_UUIDS lists the service UUIDs that onServicesDiscovered checks first when
     * choosing where to write.
     */
    companion object {
        private const val TAG = "BLEPrintConnection"

        // Common printer service UUIDs
        private val PRINTER_SERVICE_UUIDS = listOf(
            UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455"),
            UUID.fromString("000018F0-0000-1000-8000-00805F9B34FB"), // 16-bit 0x18F0 on the Bluetooth base UUID
            UUID.fromString("E7810A71-73AE-499D-8C15-FAA9AEF0C3F2"),
        )
    }

    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Chosen during service discovery and used by send for every chunk; it is null until discovery
     * succeeds and again after close.
     */
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile private var isConnected: Boolean = false
    /**
     * The chunk write that send waits on, resumed by onCharacteristicWrite or a disconnect.
     */
    @Volatile private var writeContinuation: CancellableContinuation<Boolean>? = null

    /**
     * True only while the last GATT state seen was connected and a handle is held; close clears
     * both, so this stays false after close until the next successful connect.
     */
    override fun isAlive(): Boolean {
        return isConnected && bluetoothGatt != null
    }

    /**
     * Tries up to maxRetries times on the IO dispatcher and returns true at the first attempt
     * whose service discovery finds a writable characteristic; with maxRetries of zero or less the
     * loop never runs and the result is false.
     */
    override suspend fun connectWithRetry(maxRetries: Int, delayMs: Long): Boolean = withContext(Dispatchers.IO) {
        Log.d(TAG, "[Native:Android] BLEPrintConnection.connect - START: $deviceAddress with $maxRetries retries")

        for (attempt in 0 until maxRetries) {
            // Each attempt starts by closing the previous handle, so an earlier GATT client is not
            // left open while a new one is created.
            try {
                // Clean up any existing connection
                close()

                val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                    ?: throw PrintError(PrintErrorCode.BLUETOOTH_NOT_SUPPORTED, "Bluetooth LE not supported on this device")

                val bluetoothAdapter = bluetoothManager.adapter

                if (!bluetoothAdapter.isEnabled) {
                    throw PrintError.bluetoothDisabled()
                }

                val device = bluetoothAdapter.getRemoteDevice(deviceAddress)
                    ?: throw PrintError.deviceNotFound("ble:$deviceAddress")

                // Suspend until connected or error
                val connected = suspendCancellableCoroutine<Boolean> { continuation ->
                    val gattCallback = object : BluetoothGattCallback() {
                        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                            when (newState) {
                                // On connect the handle is stored and service discovery starts;
                                // the continuation is not resumed here, so connectWithRetry keeps
                                // waiting for onServicesDiscovered.
                                BluetoothProfile.STATE_CONNECTED -> {
                                    isConnected = true
                                    Log.d(TAG, "[Native:Android] BLEPrintConnection.connect - INFO: Connected to GATT server")
                                    bluetoothGatt = gatt
                                    // Discover services after connection
                                    gatt.discoverServices()
                                }
                                // A disconnect before discovery ends resumes with false, which
                                // lets the loop try again; isActive prevents a second resume when
                                // discovery has already resumed it.
                                BluetoothProfile.STATE_DISCONNECTED -> {
                                    isConnected = false
                                    Log.d(TAG, "[Native:Android] BLEPrintConnection.disconnect - INFO: Disconnected from GATT server")
                                    if (continuation.isActive) {
                                        continuation.resume(false)
                                    }
                                    writeContinuation?.let { if (it.isActive) it.resume(false) }
                                }
                            }
                        }

                        // The device took the chunk, or failed to; send waits for this before
                        // writing the next one.
                        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                            writeContinuation?.let { if (it.isActive) it.resume(status == BluetoothGatt.GATT_SUCCESS) }
                        }

                        // Resumes true only on GATT_SUCCESS with a writable characteristic found;
                        // any other status resumes false.
                        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                // Find the first available write characteristic and look for known service UUIDs
                                var foundCharacteristic: BluetoothGattCharacteristic? = null
                                var fallbackCharacteristic: BluetoothGattCharacteristic? = null

                                for (service in gatt.services) {
                                    for (characteristic in service.characteristics) {
                                        // First priority: Check if this is a known printer service
                                        if (service.uuid in PRINTER_SERVICE_UUIDS) {
                                            // A characteristic qualifies if it allows a write
                                            // either with or without response.
                                            if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 ||
                                                characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
                                            ) {
                                                foundCharacteristic = characteristic
                                                break
                                            }
                                        }
                                        // Fallback: Use the first write characteristic we find
                                        if (fallbackCharacteristic == null && (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 ||
                                            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
                                        ) {
                                            fallbackCharacteristic = characteristic
                                        }
                                    }
                                    // Example: service A holds writable x, then known service B
                                    // holds read-only and writable y. A keeps x as the fallback,
                                    // B picks y, and this break stops the search before any later
                                    // service; with no known service, x is used.
                                    if (foundCharacteristic != null) break
                                }
                                foundCharacteristic = foundCharacteristic ?: fallbackCharacteristic

                                if (foundCharacteristic != null) {
                                    writeCharacteristic = foundCharacteristic
                                    Log.d(TAG, "[Native:Android] BLEPrintConnection.connect - SUCCESS: Found write characteristic for printer")
                                    if (continuation.isActive) {
                                        continuation.resume(true)
                                    }
                                } else {
                                    Log.w(TAG, "[Native:Android] BLEPrintConnection.connect - WARN: No write characteristic found")
                                    if (continuation.isActive) {
                                        continuation.resume(false)
                                    }
                                }
                            } else {
                                if (continuation.isActive) {
                                    continuation.resume(false)
                                }
                            }
                        }
                    }

                    // connectGatt with autoConnect false makes a direct attempt. The handle is
                    // stored at once so close can release it even if no callback arrives, and the
                    // suspension ends only through a callback or cancellation.
                    bluetoothGatt = device.connectGatt(context, false, gattCallback)
                }

                // A false result (disconnect, failed discovery or no writable characteristic)
                // moves to the next attempt without a pause, since delay is applied only after an
                // exception.
                if (connected) {
                    Log.d(TAG, "[Native:Android] BLEPrintConnection.connect - SUCCESS: Attempt ${attempt + 1}")
                    return@withContext true
                }
            } catch (e: SecurityException) {
                // A missing Bluetooth permission stops all remaining attempts at once and is
                // rethrown as a permission error.
                Log.e(TAG, "[Native:Android] BLEPrintConnection.connect - ERROR: Security exception: ${e.message}")
                throw PrintError.bluetoothPermission()
            } catch (e: PrintError) {
                // Bluetooth off or unsupported: no retry helps, and the caller gets the reason.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "[Native:Android] BLEPrintConnection.connect - WARN: Attempt ${attempt + 1} failed: ${e.message}")
                // No pause follows the last attempt, so the failure is reported immediately.
                if (attempt < maxRetries - 1) {
                    delay(delayMs)
                }
            }
        }

        Log.e(TAG, "[Native:Android] BLEPrintConnection.connect - ERROR: Failed after $maxRetries attempts")
        // The last attempt may still hold a connected GATT client.
        close()
        return@withContext false
    }

    /**
     * Writes data as consecutive 20-byte chunks with 50 ms between them; for example, 45 bytes go
     * as 20, 20 and 5 bytes with two pauses. A chunk that cannot be queued or written raises a
     * send error, and the chunks before it have already been written.
     */
    override suspend fun send(data: ByteArray) {
        withContext(Dispatchers.IO) {
            if (!isAlive()) {
                throw IOException("Not connected to BLE printer")
            }

            val gatt = bluetoothGatt ?: throw IOException("GATT not available")
            val characteristic = writeCharacteristic ?: throw IOException("Write characteristic not available")

            // Write the data in chunks
            val chunkSize = 20

            var offset = 0
            // An empty array skips the loop and only logs success.
            while (offset < data.size) {
                val remaining = data.size - offset
                val currentChunkSize = minOf(chunkSize, remaining)
                val chunk = data.sliceArray(offset until offset + currentChunkSize)

                // A queued write waits for the device to finish it, since the stack refuses
                // another write while one is pending; one that can't be queued resumes false.
                val success = suspendCancellableCoroutine<Boolean> { continuation ->
                    writeContinuation = continuation
                    characteristic.value = chunk
                    val writeSuccess = gatt.writeCharacteristic(characteristic)
                    // Success means the write was queued
                    if (!writeSuccess && continuation.isActive) continuation.resume(false)
                }

                if (!success) {
                    throw PrintError.sendFailed(getAddress(), "Failed to write BLE characteristic")
                }

                offset += currentChunkSize

                // Short pause between chunks
                if (offset < data.size) {
                    // The pause is skipped after the final chunk, so a payload of 20 bytes or
                    // fewer goes out with no delay.
                    delay(50)
                }
            }
            Log.d(TAG, "[Native:Android] BLEPrintConnection.send - SUCCESS: Sent ${data.size} bytes to $deviceAddress")
        }
    }

    /**
     * Can be called when nothing is open, because the null-safe call then skips closing. The
     * finally block clears all shared state even if close throws, and both isAlive and send depend
     * on that reset.
     */
    override fun close() {
        try {
            bluetoothGatt?.close()
            Log.d(TAG, "[Native:Android] BLEPrintConnection.close - SUCCESS: Closed connection to $deviceAddress")
        } catch (e: Exception) {
            Log.w(TAG, "[Native:Android] BLEPrintConnection.close - WARN: Error closing: ${e.message}")
        } finally {
            bluetoothGatt = null
            writeCharacteristic = null
            isConnected = false
        }
    }

    /**
     * Prefixes the address with ble:, the same form passed to the device-not-found error.
     */
    override fun getAddress(): String {
        return "ble:$deviceAddress"
    }

    /**
     * Returns a fixed 50 ms close delay regardless of what was sent.
     */
    override fun getOptimalCloseDelay(): Long {
        return 50
    }

    /**
     * Extra wait in milliseconds scaled by payload size: 99 bytes give 0, 500 bytes give 50, and
     * 1000 bytes or more give 100.
     */
    override fun getOptimalDrainDelay(dataSize: Int): Long {
        return when {
            dataSize < 100 -> 0
            dataSize < 1000 -> 50
            else -> 100
        }
    }
}
