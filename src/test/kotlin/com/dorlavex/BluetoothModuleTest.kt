/*
 * Checks BluetoothModule through the path JavaScript uses. A ReactHost builds the modules,
 * Robolectric's shadows set up the adapter and the devices, and system broadcasts, delivered on
 * the main looper, drive discovery and state changes. Each test reads the settled JsPromise and
 * the host's ordered list of events, kept as name and data pairs. JUnit builds a new test instance
 * per test, so each test gets its own host, events and modules.
 */
package com.dorlavex

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class BluetoothModuleTest {
    private val host = ReactHost()

    private fun found(device: BluetoothDevice) =
        host.broadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))

    private fun discovery(action: String) = host.broadcast(Intent(action))

    /**
     * With no state given, the intent carries no EXTRA_STATE, which the listening test uses to get
     * Unknown.
     */
    private fun stateChanged(state: Int? = null) = host.broadcast(
        Intent(BluetoothAdapter.ACTION_STATE_CHANGED).apply { state?.let { putExtra(BluetoothAdapter.EXTRA_STATE, it) } }
    )

    /**
     * getState settles during the call here, so the value is read straight away without awaiting.
     */
    private fun getState() = JsPromise().also { host.bluetooth.getState(it) }.value

    /**
     * Paired devices are reported before discovery starts. A found device is reported once however
     * often it is seen, a found device that is already paired is not reported again, and nothing
     * is reported after DISCOVERY_FINISHED.
     */
    @Test
    fun scanReportsPairedDevicesEachNewDeviceOnceAndTheEnd() {
        shadowOf(host.adapter).setEnabled(true)
        // A null name is reported as Unknown Device and a dual-mode type as dual, as the JSON
        // below expects.
        val paired = host.device("00:00:00:00:00:01", null, BluetoothDevice.DEVICE_TYPE_DUAL, BluetoothDevice.BOND_BONDED)
        shadowOf(host.adapter).setBondedDevices(setOf(paired))
        // The promise settles at the call with success true; the devices themselves arrive only as
        // events.
        val scan = JsPromise().also { host.bluetooth.scanDevices(it) }
        discovery(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        val printer = host.device("00:00:00:00:00:02", "Printer", BluetoothDevice.DEVICE_TYPE_LE, BluetoothDevice.BOND_NONE)
        found(printer)
        found(printer)
        // This device is already in the paired list, so no second EVENT_DEVICE_FOUND is emitted
        // for it.
        found(paired)
        discovery(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // Arrives after the finish and must not appear in any event.
        found(host.device("00:00:00:00:00:03", "Late", BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.BOND_NONE))

        assertEquals(mapOf("success" to true), scan.toHashMap())
        assertEquals(listOf("EVENT_DEVICE_ALREADY_PAIRED", "EVENT_DEVICE_FOUND", "EVENT_DEVICE_DISCOVER_DONE"), host.events.map { it.first })
        // Device data reaches JavaScript as JSON strings; assertJson compacts these literals
        // through org.json before comparing them.
        val pairedJson = """[{"name":"Unknown Device","address":"00:00:00:00:00:01","deviceType":"dual","isSupported":true}]"""
        val printerJson = """{"name":"Printer","address":"00:00:00:00:00:02","deviceType":"ble","isSupported":true}"""
        assertJson(pairedJson, host.events[0].data("devices"))
        assertJson(printerJson, host.events[1].data("device"))
        // The closing event repeats the paired list and also carries every device found during the
        // scan.
        assertJson(pairedJson, host.events[2].data("paired"))
        assertJson("[$printerJson]", host.events[2].data("found"))
    }

    /**
     * A second scan emits the paired list again. The FINISHED from the cancelled discovery must
     * not end the new scan, since exactly one DISCOVER_DONE is expected, after the new scan's
     * device.
     */
    @Test
    fun scanAgainWhileScanningReportsTheNewScanToItsEnd() {
        shadowOf(host.adapter).setEnabled(true)
        host.bluetooth.scanDevices(JsPromise())
        discovery(BluetoothAdapter.ACTION_DISCOVERY_STARTED)

        host.bluetooth.scanDevices(JsPromise())
        // The system ends the cancelled discovery, then starts the new one.
        discovery(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        discovery(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        found(host.device("00:00:00:00:00:02", "Printer", BluetoothDevice.DEVICE_TYPE_LE, BluetoothDevice.BOND_NONE))
        discovery(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)

        val names = listOf("EVENT_DEVICE_ALREADY_PAIRED", "EVENT_DEVICE_ALREADY_PAIRED", "EVENT_DEVICE_FOUND", "EVENT_DEVICE_DISCOVER_DONE")
        assertEquals(names, host.events.map { it.first })
    }

    /**
     * The shadow device throws SecurityException when it is read without BLUETOOTH_CONNECT; the
     * scan drops that device instead of failing, so only the paired event and the end are emitted.
     */
    @Test
    fun scanWithoutBluetoothConnectSkipsAFoundDeviceItCannotRead() {
        shadowOf(host.adapter).setEnabled(true)
        shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val device = host.device("00:00:00:00:00:02", "Printer", BluetoothDevice.DEVICE_TYPE_LE, BluetoothDevice.BOND_NONE)
        shadowOf(device).setShouldThrowSecurityExceptions(true)

        host.bluetooth.scanDevices(JsPromise())
        discovery(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        found(device)
        discovery(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)

        assertEquals(listOf("EVENT_DEVICE_ALREADY_PAIRED", "EVENT_DEVICE_DISCOVER_DONE"), host.events.map { it.first })
    }

    /**
     * With no adapter, the scan resolves with success false and an error text and emits a single
     * event without data.
     */
    @Test
    fun scanWithoutAdapterReportsNotSupported() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)

        val scan = JsPromise().also { host.bluetooth.scanDevices(it) }

        assertEquals(mapOf("success" to false, "error" to "Bluetooth not supported"), scan.toHashMap())
        assertEquals(listOf("EVENT_BLUETOOTH_NOT_SUPPORT" to null), host.events)
    }

    /**
     * stopScan ends discovery on the adapter and drops later ACTION_FOUND broadcasts; no
     * DISCOVER_DONE is emitted, since no FINISHED broadcast arrives.
     */
    @Test
    fun stopScanCancelsDiscoveryAndIgnoresLaterDevices() {
        shadowOf(host.adapter).setEnabled(true)
        host.bluetooth.scanDevices(JsPromise())

        host.bluetooth.stopScan()
        found(host.device("00:00:00:00:00:02", "Printer", BluetoothDevice.DEVICE_TYPE_LE, BluetoothDevice.BOND_NONE))

        assertFalse(host.adapter.isDiscovering)
        assertEquals(listOf("EVENT_DEVICE_ALREADY_PAIRED"), host.events.map { it.first })
    }

    /**
     * ON maps to PoweredOn, OFF to PoweredOff and TURNING_ON to Resetting.
     */
    @Test
    fun getStateNamesTheAdapterState() {
        shadowOf(host.adapter).setState(BluetoothAdapter.STATE_ON)
        assertEquals("PoweredOn", getState())
        shadowOf(host.adapter).setState(BluetoothAdapter.STATE_OFF)
        assertEquals("PoweredOff", getState())
        shadowOf(host.adapter).setState(BluetoothAdapter.STATE_TURNING_ON)
        assertEquals("Resetting", getState())

        // A fresh ReactHost builds its modules after support is switched off.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals("Unsupported", JsPromise().also { ReactHost().bluetooth.getState(it) }.value)
    }

    /**
     * Calling startListening twice still yields one event per change. TURNING_OFF maps to
     * Resetting and a missing EXTRA_STATE to Unknown. Nothing arrives while stopped or after
     * invalidate.
     */
    @Test
    fun listeningEmitsStateChangesUntilStoppedOrInvalidated() {
        host.bluetooth.startListening()
        host.bluetooth.startListening()
        stateChanged(BluetoothAdapter.STATE_TURNING_OFF)
        stateChanged()
        host.bluetooth.stopListening()
        stateChanged(BluetoothAdapter.STATE_OFF)
        host.bluetooth.startListening()
        stateChanged(BluetoothAdapter.STATE_ON)
        host.bluetooth.invalidate()
        stateChanged(BluetoothAdapter.STATE_OFF)

        val change = "BluetoothStateChanged"
        assertEquals(listOf(change to "Resetting", change to "Unknown", change to "PoweredOn"), host.events)
    }

    /**
     * The request starts ACTION_REQUEST_ENABLE through the current activity, and RESULT_OK for
     * that request code resolves the promise with null.
     */
    @Test
    fun requestToEnableOpensTheDialogAndResolvesWhenTheUserAccepts() {
        shadowOf(host.adapter).setEnabled(false)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.context.currentActivity = activity

        val enable = JsPromise().also { host.bluetooth.requestToEnable(it) }
        val dialog = shadowOf(activity).nextStartedActivityForResult
        host.context.onActivityResult(activity, dialog.requestCode, Activity.RESULT_OK, null)

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, dialog.intent.action)
        assertTrue(enable.isSettled)
        assertNull(enable.code)
        assertNull(enable.value)
    }

    /**
     * An adapter that is already on resolves with a message, and no current activity rejects with
     * ERROR_NO_ACTIVITY. A result for another request code leaves the promise pending;
     * RESULT_CANCELED for its own code rejects with ERROR_CANCELLED.
     */
    @Test
    fun requestToEnableSettlesOnlyOnItsOwnResult() {
        shadowOf(host.adapter).setEnabled(true)
        assertEquals("Bluetooth is already enabled", JsPromise().also { host.bluetooth.requestToEnable(it) }.value)

        shadowOf(host.adapter).setEnabled(false)
        assertEquals("ERROR_NO_ACTIVITY", JsPromise().also { host.bluetooth.requestToEnable(it) }.code)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        host.context.currentActivity = activity
        val enable = JsPromise().also { host.bluetooth.requestToEnable(it) }
        val requestCode = shadowOf(activity).nextStartedActivityForResult.requestCode
        host.context.onActivityResult(activity, requestCode + 1, Activity.RESULT_OK, null)
        assertFalse(enable.isSettled)
        host.context.onActivityResult(activity, requestCode, Activity.RESULT_CANCELED, null)
        assertEquals("ERROR_CANCELLED", enable.code)
    }

    /**
     * The scan result comes back as a ReadableMap, which is flattened here for comparison.
     */
    private fun JsPromise.toHashMap() = (value as com.facebook.react.bridge.ReadableMap).toHashMap()

    /**
     * Event data is recorded as a map whose device fields are JSON strings.
     */
    private fun Pair<String, Any?>.data(key: String) = (second as Map<*, *>)[key] as String

    private fun assertJson(expected: String, actual: String) = assertEquals(
        if (expected.startsWith("[")) JSONArray(expected).toString() else JSONObject(expected).toString(), actual
    )
}
