/*
 * Calls every JavaScript-facing method in a realistic order and prints each promise's outcome with
 * the events it caused, so the output reads as a transcript. The sequence is: query the state,
 * listen, scan with one paired and one found device, scan then stop, switch Bluetooth off, stop
 * listening, have the user enable Bluetooth, print a line of text to the paired device, then tear
 * down. It asserts nothing.
 */
package com.dorlavex

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.util.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's example: plays React Native's part, calls each job as JavaScript would and prints
 * what JavaScript gets. Robolectric plays the radio, the other devices, the printer and the user.
 * Run it with: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val host = ReactHost()

    private fun show(job: String, promise: JsPromise? = null) {
        println("$job${promise?.let { ": $it" } ?: ""}")
        host.events.forEach { (name, data) -> println("    event $name $data") }
        // Clearing here makes each job list only the events it caused.
        host.events.clear()
    }

    @Test
    fun run() {
        shadowOf(host.adapter).setEnabled(true)
        val paired = host.device("00:11:22:33:44:55", "Receipt printer", BluetoothDevice.DEVICE_TYPE_LE, BluetoothDevice.BOND_BONDED)
        shadowOf(host.adapter).setBondedDevices(setOf(paired))
        val bluetooth = host.bluetooth

        show("getState", JsPromise().also { bluetooth.getState(it) })

        bluetooth.startListening()
        show("startListening")

        val scan = JsPromise().also { bluetooth.scanDevices(it) }
        host.broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
        val found = host.device("66:77:88:99:AA:BB", null, BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.BOND_NONE)
        host.broadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        // The same device is broadcast twice but is reported as found only once.
        host.broadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        host.broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        show("scanDevices", scan)

        val secondScan = JsPromise().also { bluetooth.scanDevices(it) }
        // Stopped before any STARTED broadcast, so the ACTION_FOUND that follows produces no
        // event; the promise was already resolved by scanDevices.
        bluetooth.stopScan()
        host.broadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        show("scanDevices then stopScan (discovering: ${host.adapter.isDiscovering})", secondScan)

        // Turning off both the adapter and the broadcast lets listeners see the change and lets
        // the following getState report it.
        shadowOf(host.adapter).setEnabled(false)
        host.broadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        show("Bluetooth turned off")
        show("getState", JsPromise().also { bluetooth.getState(it) })
        bluetooth.stopListening()
        show("stopListening")

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.context.currentActivity = activity
        val enable = JsPromise().also { bluetooth.requestToEnable(it) }
        val dialog = shadowOf(activity).nextStartedActivityForResult
        println("requestToEnable started ${dialog.intent.action}; the user accepts")
        shadowOf(host.adapter).setEnabled(true)
        // The result carries the dialog's own request code, which requestToEnable needs before it
        // settles.
        host.context.onActivityResult(activity, dialog.requestCode, Activity.RESULT_OK, null)
        show("requestToEnable", enable)

        // The paired device now acts as a BLE printer; received collects each chunk written to it.
        val received = host.printer(paired.address)
        val text = "Hello from the BLE printing example!\n"
        val print = JsPromise().also { host.printer.print(paired.address, Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP), it) }
        // print settles on a background coroutine, so await blocks until it does.
        show("print", print.await())
        // Shows the chunk sizes, then joins the chunks back into the original text.
        println("    the printer got ${received.map { it.size }} bytes: ${String(received.reduce(ByteArray::plus)).trim()}")

        // Ends state listening, as React Native does at teardown.
        bluetooth.invalidate()
        show("invalidate")
    }
}
