package com.dorlavex

import android.Manifest
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Base64
import com.dorlavex.printing.BLEPrintConnection
import com.dorlavex.printing.PrintErrorCode
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrinterModuleTest {
    private val host = ReactHost()
    private val address = "00:00:00:00:00:0A"

    private fun print(data: ByteArray) =
        JsPromise().also { host.printer.print(address, Base64.encodeToString(data, Base64.NO_WRAP), it) }.await()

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
        assertEquals(PrintErrorCode.CONNECTION_FAILED.name, print(byteArrayOf(1)).code)

        shadowOf(host.adapter).setEnabled(true)
        host.printer(address, BluetoothGattCharacteristic.PROPERTY_READ)
        assertEquals(PrintErrorCode.CONNECTION_FAILED.name, print(byteArrayOf(1)).code)
    }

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

        assertThrows(IOException::class.java) { runBlocking { connection.send(byteArrayOf(1)) } }
    }

    @Test
    fun drainDelayGrowsWithTheData() {
        val connection = BLEPrintConnection(host.context, address)

        assertEquals(listOf(0L, 50L, 100L), listOf(99, 500, 1000).map { connection.getOptimalDrainDelay(it) })
    }
}
