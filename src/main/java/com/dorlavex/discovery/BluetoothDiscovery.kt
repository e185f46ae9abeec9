/*
 * Lists Bluetooth devices for a React Native app and reports them to JS as events. scanDevices
 * first sends all bonded devices in one EVENT_DEVICE_ALREADY_PAIRED event. It then registers a
 * broadcast receiver and starts discovery. Each ACTION_FOUND broadcast adds a new unbonded device
 * to foundDevices and emits EVENT_DEVICE_FOUND. ACTION_DISCOVERY_FINISHED emits both lists and
 * removes the receiver. The call path and the receiver callbacks share pairedDevices,
 * foundDevices, discoverReceiver and isScanning, and stopScan ends a scan early.
 */
package com.dorlavex.discovery

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Handles Bluetooth device discovery and enumeration
 */
class BluetoothDiscovery(private val reactContext: ReactApplicationContext) {

    /**
     * JS listeners must subscribe with these exact strings, since emitRNEvent passes them
     * unchanged to RCTDeviceEventEmitter.
     */
    companion object {
        const val EVENT_DEVICE_FOUND = "EVENT_DEVICE_FOUND"
        const val EVENT_DEVICE_ALREADY_PAIRED = "EVENT_DEVICE_ALREADY_PAIRED"
        const val EVENT_DEVICE_DISCOVER_DONE = "EVENT_DEVICE_DISCOVER_DONE"
        const val EVENT_BLUETOOTH_NOT_SUPPORT = "EVENT_BLUETOOTH_NOT_SUPPORT"
    }

    /**
     * Non-null only while a discovery receiver is registered; register and unregister check it so
     * repeated calls do nothing.
     */
    private var discoverReceiver: BroadcastReceiver? = null
    /**
     * Replaced with a fresh array at each scanDevices call, so the events only carry devices from
     * the current scan.
     */
    private var pairedDevices = JSONArray()
    private var foundDevices = JSONArray()
    /**
     * Set true only after startDiscovery returns true, and cleared when discovery finishes or
     * stopScan runs.
     */
    private var isScanning = false

    /**
     * Resolved once on first access; it is null when the system has no Bluetooth service or
     * adapter, which scanDevices reports as unsupported.
     */
    val bluetoothAdapter: BluetoothAdapter? by lazy {
        val bluetoothManager = reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothManager?.adapter
    }

    /**
     * Initiates Bluetooth discovery
     */
    fun scanDevices(): WritableMap {
        // The returned map only says whether discovery started; the devices themselves reach JS
        // later through events.
        val result = Arguments.createMap()
        
        // With no adapter, JS gets both a failure result and an EVENT_BLUETOOTH_NOT_SUPPORT event
        // with no payload.
        if (bluetoothAdapter == null) {
            result.putBoolean("success", false)
            result.putString("error", "Bluetooth not supported")
            emitRNEvent(EVENT_BLUETOOTH_NOT_SUPPORT, null)
            return result
        }

        // Cancel any active discovery; its receiver goes too, so this scan gets a fresh one
        cancelDiscovery()
        unregisterDiscoveryReceiver()

        // Reset device lists
        pairedDevices = JSONArray()
        // Cleared before the new scan so devices from an earlier scan are not reported as
        // duplicates or carried over.
        foundDevices = JSONArray()

        return try {
            // Get bonded devices; fall back to an empty set without permission
            val bondedDevices = try {
                // Without BLUETOOTH_CONNECT the paired list is empty, but discovery is still
                // attempted.
                bluetoothAdapter!!.bondedDevices
            } catch (e: SecurityException) {
                android.util.Log.e("BluetoothDiscovery", "Cannot get bonded devices: Missing BLUETOOTH_CONNECT permission")
                emptySet<BluetoothDevice>()
            }
            
            // Each device is built inside its own try, so one device that throws is skipped and
            // the rest are still listed.
            for (device in bondedDevices) {
                try {
                    val deviceName = try {
                        // A null or unreadable name becomes an empty string, which the ifEmpty
                        // below turns into "Unknown Device".
                        device.name ?: ""
                    } catch (e: SecurityException) {
                        ""
                    }
                    
                    val jsonDevice = JSONObject().apply {
                        put("name", deviceName.ifEmpty { "Unknown Device" })
                        put("address", device.address)
                        // For example, DEVICE_TYPE_DUAL gives "dual", while DEVICE_TYPE_UNKNOWN or
                        // any other value gives "unknown".
                        put("deviceType", when (device.type) {
                            BluetoothDevice.DEVICE_TYPE_LE -> "ble"
                            BluetoothDevice.DEVICE_TYPE_CLASSIC -> "bt"
                            BluetoothDevice.DEVICE_TYPE_DUAL -> "dual"
                            else -> "unknown"
                        })
                        put("isSupported", true)
                    }
                    pairedDevices.put(jsonDevice)
                } catch (e: Exception) {
                    // Skip this device and continue
                    continue
                }
            }

            // Emit already paired devices
            val pairedMap = Arguments.createMap()
            // The whole array goes to JS as one JSON string under "devices", so JS must parse it.
            // For example, one bonded classic device with no name becomes a one-element array
            // whose entry has name "Unknown Device", deviceType "bt" and isSupported true.
            pairedMap.putString("devices", pairedDevices.toString())
            // The paired event is sent before discovery starts, so JS receives it even when
            // starting discovery fails.
            emitRNEvent(EVENT_DEVICE_ALREADY_PAIRED, pairedMap)

            // Start discovery for new devices
            registerDiscoveryReceiver()
            // The receiver is registered before startDiscovery so that no ACTION_FOUND broadcast
            // can arrive without a listener.
            val discoverStarted = try {
                val started = bluetoothAdapter!!.startDiscovery()
                if (!started) {
                    android.util.Log.e("BluetoothDiscovery", "startDiscovery returned false - ensure location is enabled and permissions granted")
                }
                started
            } catch (e: SecurityException) {
                // Missing BLUETOOTH_SCAN permission on Android 12+
                android.util.Log.e("BluetoothDiscovery", "SecurityException: Missing BLUETOOTH_SCAN permission on Android 12+")
                false
            } catch (e: Exception) {
                android.util.Log.e("BluetoothDiscovery", "Failed to start discovery: ${e.message}")
                false
            }

            // On failure, discovery is cancelled and the receiver removed again, and JS gets the
            // same error text whatever the cause.
            if (!discoverStarted) {
                result.putBoolean("success", false)
                result.putString("error", "Failed to start discovery")
                cancelDiscovery()
                unregisterDiscoveryReceiver()
            } else {
                isScanning = true
                result.putBoolean("success", true)
                android.util.Log.d("BluetoothDiscovery", "Discovery started successfully")
            }

            result
        } catch (e: SecurityException) {
            // Catches a SecurityException that escapes the inner handlers, for example while
            // registering the receiver or emitting an event; other exception types reach the
            // caller.
            result.putBoolean("success", false)
            result.putString("error", "Security exception: ${e.message}")
            result
        }
    }

    /**
     * Register broadcast receiver for Bluetooth device discovery events
     */
    private fun registerDiscoveryReceiver() {
        // Returning here stops a second receiver from being registered beside the first.
        if (discoverReceiver != null) {
            return
        }

        discoverReceiver = object : BroadcastReceiver() {
            // A finished broadcast before this scan's discovery started ends a cancelled one.
            private var discoveryStarted = false

            override fun onReceive(context: Context, intent: Intent) {
                // Broadcasts with any other action are ignored.
                when (intent.action) {
                    BluetoothAdapter.ACTION_DISCOVERY_STARTED -> discoveryStarted = true
                    BluetoothDevice.ACTION_FOUND -> {
                        handleDeviceFound(intent)
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        if (discoveryStarted) handleDiscoveryFinished()
                    }
                }
            }
        }

        // Register for discovery started, device found and discovery finished events
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }

        // The receiver is registered on the React application context, and
        // unregisterDiscoveryReceiver removes it from that same context.
        reactContext.registerReceiver(discoverReceiver, filter)
    }

    /**
     * Unregister broadcast receiver
     */
    private fun unregisterDiscoveryReceiver() {
        if (discoverReceiver == null) {
            return
        }

        // Failures from unregistering are swallowed, and the field is cleared either way so the
        // next scan registers a new receiver.
        try {
            reactContext.unregisterReceiver(discoverReceiver)
        } catch (e: Exception) {
            // Receiver may not be registered
        }
        discoverReceiver = null
    }

    /**
     * Handle found Bluetooth device during discovery
     */
    private fun handleDeviceFound(intent: Intent) {
        android.util.Log.d("BluetoothDiscovery", "Device found event received")
        
        // From API 33 the typed getParcelableExtra is used; older versions fall back to the
        // deprecated untyped overload.
        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                BluetoothDevice.EXTRA_DEVICE,
                BluetoothDevice::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        }

        // A broadcast that carries no device extra is ignored.
        device?.let {
            // Skip if already bonded (already in pairedDevices); without BLUETOOTH_CONNECT the
            // bond state can't be read, and the device counts as not bonded
            val bondState = try { it.bondState } catch (e: SecurityException) { BluetoothDevice.BOND_NONE }
            if (bondState == BluetoothDevice.BOND_BONDED) {
                // Bonded devices were already sent in the paired event, so they are left out of
                // the found list.
                android.util.Log.d("BluetoothDiscovery", "Skipping bonded device: ${it.address}")
                return
            }

            try {
                val deviceName = try {
                    it.name ?: ""
                } catch (e: SecurityException) {
                    android.util.Log.e("BluetoothDiscovery", "Cannot get device name: ${e.message}")
                    ""
                }

                android.util.Log.d("BluetoothDiscovery", "[Native:Android] BluetoothDiscovery.onReceive - PROCESS: Found device: $deviceName (${it.address})")

                // Uses the same JSON shape as the paired entries, so JS can handle both lists the
                // same way.
                val jsonDevice = JSONObject().apply {
                    put("name", deviceName.ifEmpty { "Unknown Device" })
                    put("address", it.address)
                    put("deviceType", when (it.type) {
                        BluetoothDevice.DEVICE_TYPE_LE -> "ble"
                        BluetoothDevice.DEVICE_TYPE_CLASSIC -> "bt"
                        BluetoothDevice.DEVICE_TYPE_DUAL -> "dual"
                        else -> "unknown"
                    })
                    put("isSupported", true)
                }

                // Devices are deduplicated by address, so only the first sighting emits an event.
                // For example, two ACTION_FOUND broadcasts for one address produce one entry and
                // one EVENT_DEVICE_FOUND.
                if (!isDeviceInArray(jsonDevice, foundDevices)) {
                    foundDevices.put(jsonDevice)
                    val deviceMap = Arguments.createMap()
                    // A single device is sent as a JSON string under "device".
                    deviceMap.putString("device", jsonDevice.toString())
                    emitRNEvent(EVENT_DEVICE_FOUND, deviceMap)
                    android.util.Log.d("BluetoothDiscovery", "Emitted EVENT_DEVICE_FOUND for ${it.address}")
                }
            } catch (e: Exception) {
                // Ignore devices that cannot be processed
            }
        }
    }

    /**
     * Handle discovery finished event
     */
    private fun handleDiscoveryFinished() {
        android.util.Log.d("BluetoothDiscovery", "Discovery finished. Paired: ${pairedDevices.length()}, Found: ${foundDevices.length()}")
        
        try {
            val resultMap = Arguments.createMap()
            // The done event carries both lists as JSON strings, under the keys "paired" and
            // "found".
            resultMap.putString("paired", pairedDevices.toString())
            resultMap.putString("found", foundDevices.toString())
            emitRNEvent(EVENT_DEVICE_DISCOVER_DONE, resultMap)
        } catch (e: Exception) {
            // Ignore emit failures
        } finally {
            // The finally block clears the scan flag and removes the receiver even when emitting
            // fails, so no broadcast is handled until the next scanDevices call.
            isScanning = false
            unregisterDiscoveryReceiver()
        }
    }

    /**
     * Check if device is already in the provided array
     */
    private fun isDeviceInArray(device: JSONObject, array: JSONArray): Boolean {
        // Matching uses only "address". optString returns "" when the key is missing, so two
        // entries without an address count as the same device.
        val address = device.optString("address")
        for (i in 0 until array.length()) {
            if (array.optJSONObject(i)?.optString("address") == address) {
                return true
            }
        }
        return false
    }

    /**
     * Stops ongoing Bluetooth scan
     */
    fun stopScan() {
        // Each step works with no scan running: cancelling ignores permission errors, and
        // unregistering returns early when no receiver is held.
        android.util.Log.d("BluetoothDiscovery", "Stopping scan")
        cancelDiscovery()
        unregisterDiscoveryReceiver()
        isScanning = false
    }

    /**
     * Cancel active Bluetooth discovery
     */
    private fun cancelDiscovery() {
        try {
            // A null adapter skips the call, and a SecurityException is ignored so that
            // scanDevices and stopScan can continue without scan permission.
            bluetoothAdapter?.cancelDiscovery()
        } catch (e: SecurityException) {
            // Ignore if permission denied
        }
    }

    /**
     * Emit event to React Native
     */
    private fun emitRNEvent(event: String, params: WritableMap?) {
        // params may be null, as it is for EVENT_BLUETOOTH_NOT_SUPPORT.
        reactContext.getJSModule(com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(event, params)
    }
}
