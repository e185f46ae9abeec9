/*
 * Checks PrinterModule and BLEPrintConnection against a printer that ReactHost builds on
 * Robolectric's GATT shadows. Each print goes through the module with base64 data and awaits the
 * promise, because the module settles it from an IO coroutine. The chunk list from host.printer
 * records every write in order. The last two tests call BLEPrintConnection directly.
 */
package com.dorlavex

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothStatusCodes
import android.util.Base64
import com.dorlavex.printing.BLEPrintConnection
import com.dorlavex.printing.PrintErrorCode
import java.io.IOException
import java.util.Timer
import java.util.UUID
import kotlin.concurrent.schedule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PrinterModuleTest {
    private val host = ReactHost()
    private val address = "00:00:00:00:00:0A"

    private fun print(data: ByteArray) =
        JsPromise().also { host.printer.print(address, Base64.encodeToString(data, Base64.NO_WRAP), it) }.await()

    /**
     * 45 bytes arrive as writes of 20, 20 and 5 that rejoin to the original data, and every GATT
     * opened for the device ends up closed.
     */
    @Test
    fun printSendsTheDataInChunksOfTwentyAndCloses() {
        shadowOf(host.adapter).setEnabled(true)
        val received = host.printer(address)
        val data = ByteArray(45) { it.toByte() }

        val print = print(data)

        assertEquals(true, print.value)
        assertEquals(listOf(20, 20, 5), received.map { it.size })
        assertArrayEquals(data, received.reduce(ByteArray::plus))
        assertTrue(shadowOf(host.adapter.getRemoteDevice(address)).bluetoothGatts.all { shadowOf(it).isClosed })
    }

    @Test
    fun printRejectsWhenNoConnectionCanBeMade() {
        shadowOf(host.adapter).setEnabled(false)
        // With the adapter off, the module rejects as BLUETOOTH_DISABLED before any connection is
        // made.
        assertEquals(PrintErrorCode.BLUETOOTH_DISABLED.name, print(byteArrayOf(1)).code)

        shadowOf(host.adapter).setEnabled(true)
        // PROPERTY_READ leaves no writable characteristic, so the connection fails and the print
        // rejects as CONNECTION_FAILED.
        host.printer(address, BluetoothGattCharacteristic.PROPERTY_READ)
        assertEquals(PrintErrorCode.CONNECTION_FAILED.name, print(byteArrayOf(1)).code)
    }

    /**
     * The printer service is chosen even when an unrelated writable service is discovered first.
     */
    @Test
    fun printWritesToTheKnownPrinterServiceBeforeAnyOther() {
        shadowOf(host.adapter).setEnabled(true)
        val received = host.printer(address) { gatt ->
            // Services come in the order added, an unrelated writable one first.
            ReflectionHelpers.setField(shadowOf(gatt), "discoverableServices", LinkedHashSet<BluetoothGattService>())
            shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            })
        }

        assertEquals(true, print(byteArrayOf(1, 2)).value)
        // One chunk of two bytes at the printer's characteristic shows the write skipped the
        // earlier service.
        assertEquals(listOf(2), received.map { it.size })
    }

    /**
     * While a write is unconfirmed the shadow reports busy, yet all three chunks still arrive, so
     * each next write waits for the confirmation.
     */
    @Test
    fun printWaitsForThePrinterToConfirmEachWrite() {
        shadowOf(host.adapter).setEnabled(true)
        val received = host.printer(address) { gatt ->
            // Confirms each write 300 ms later and, as the stack does, refuses writes until then.
            val shadow = shadowOf(gatt)
            val app = shadow.gattCallback
            shadow.gattCallback = object : BluetoothGattCallback() {
                override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(gatt, status, newState)
                override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
                @Deprecated("Deprecated in Java")
                override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                    // Stays busy until the delayed confirmation, so a chunk written earlier would
                    // be refused.
                    shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
                    Timer(true).schedule(300) {
                        shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
                        app.onCharacteristicWrite(gatt, characteristic, status)
                    }
                }
            }
        }

        assertEquals(true, print(ByteArray(45)).value)
        assertEquals(listOf(20, 20, 5), received.map { it.size })
    }

    /**
     * The device's SecurityException, raised without BLUETOOTH_CONNECT, surfaces as
     * BLUETOOTH_PERMISSION instead of a generic error.
     */
    @Test
    fun printRejectsWithThePermissionCodeWithoutBluetoothConnect() {
        shadowOf(host.adapter).setEnabled(true)
        host.printer(address)
        shadowOf(host.adapter.getRemoteDevice(address)).setShouldThrowSecurityExceptions(true)
        shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)

        assertEquals(PrintErrorCode.BLUETOOTH_PERMISSION.name, print(byteArrayOf(1)).code)
    }

    @Test
    fun sendBeforeConnectingThrows() {
        val connection = BLEPrintConnection(host.context, address)

        // Sending on a connection that never connected throws IOException.
        assertThrows(IOException::class.java) { runBlocking { connection.send(byteArrayOf(1)) } }
    }

    @Test
    fun drainDelayGrowsWithTheData() {
        val connection = BLEPrintConnection(host.context, address)

        // 99 bytes give 0 ms, 500 bytes give 50 ms and 1000 bytes give 100 ms.
        assertEquals(listOf(0L, 50L, 100L), listOf(99, 500, 1000).map { connection.getOptimalDrainDelay(it) })
    }
}
