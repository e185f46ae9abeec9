package com.dorlavex

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import com.dorlavex.discovery.BluetoothModule
import com.dorlavex.printing.PrinterModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays React Native's part for the example and the tests: grants the permissions, creates the
 * context, hands in JavaScript's event emitter, which keeps each event, and asks the package for
 * its modules.
 */
class ReactHost {
    val app = RuntimeEnvironment.getApplication()
    val context = ReactApplicationContext(app)
    val events = mutableListOf<Pair<String, Any?>>()
    private val modules: Map<String, *>

    init {
        // The permissions that a user grants the app on a device.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION
        )
        context.setJSModule(RCTDeviceEventEmitter::class.java, object : RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) {
                events += eventName to ((data as? ReadableMap)?.toHashMap() ?: data)
            }
        })
        modules = BluetoothPrinterPackage().createNativeModules(context).associateBy { it.getName() }
    }

    val bluetooth get() = modules["BluetoothModule"] as BluetoothModule
    val printer get() = modules["PrinterModule"] as PrinterModule
    val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter!!

    /** A device that the radio sees, as Robolectric plays it. */
    fun device(address: String, name: String?, type: Int, bondState: Int): BluetoothDevice =
        adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setType(type)
            shadowOf(it).setBondState(bondState)
        }

    /** Sends a system broadcast and lets the main looper deliver it. */
    fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Makes the device at address a BLE printer: each GATT connection finds one service with a
     * writable characteristic, which keeps every chunk written to it. setUp runs first on each
     * connection.
     */
    fun printer(
        address: String,
        properties: Int = BluetoothGattCharacteristic.PROPERTY_WRITE,
        setUp: (BluetoothGatt) -> Unit = {},
    ): MutableList<ByteArray> {
        val chunks = mutableListOf<ByteArray>()
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor { gatt ->
            setUp(gatt)
            val characteristic = object : BluetoothGattCharacteristic(
                UUID.randomUUID(), properties, PERMISSION_WRITE
            ) {
                @Deprecated("Deprecated in Java")
                override fun setValue(value: ByteArray): Boolean {
                    chunks += value
                    return super.setValue(value)
                }
            }
            val service = BluetoothGattService(PRINTER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(characteristic)
            shadowOf(gatt).addDiscoverableService(service)
            gatt.connect()
        }
        return chunks
    }

    companion object {
        val PRINTER_SERVICE: UUID = UUID.fromString("000018F0-0000-1000-8000-00805F9B34FB")
    }
}

/** JavaScript's side of a promise: keeps what settled it. */
class JsPromise : Promise {
    private val settled = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    override fun reject(code: String, message: String?) = reject(code, message, null)

    override fun reject(code: String, message: String?, throwable: Throwable?) {
        this.code = code
        this.message = message
        settled.countDown()
    }

    val isSettled get() = settled.count == 0L

    /** Waits for a promise that a module settles off the calling thread. */
    fun await() = apply { check(settled.await(20, TimeUnit.SECONDS)) { "promise not settled" } }

    override fun toString() = if (code != null) "rejected $code: $message" else "resolved ${(value as? ReadableMap)?.toHashMap() ?: value}"
}
