/*
 * Reports the Bluetooth adapter's power state to JS and asks the user to turn Bluetooth on.
 * getState resolves a promise with a state string once. startListening registers a receiver that
 * emits the same strings as BluetoothStateChanged events until stopListening or onDestroy removes
 * it. requestToEnable opens the system enable dialog and keeps the promise in enablePromise, which
 * a one-shot activity listener settles when the matching result returns. getBluetoothStateString
 * is the mapping shared by both paths.
 */
package com.dorlavex.discovery

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Handles Bluetooth state management and state change notifications
 */
class BluetoothStateManager(private val reactContext: ReactApplicationContext) {

    /**
     * Non-null only while registered, which makes starting and stopping the listener do nothing
     * when repeated.
     */
    private var bluetoothStateReceiver: BroadcastReceiver? = null
    /**
     * Holds the pending requestToEnable promise from the moment the dialog is launched until its
     * activity result settles it, then set back to null.
     */
    private var enablePromise: Promise? = null

    /**
     * Resolved once on first access; null means the device has no Bluetooth adapter.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        val bluetoothManager = reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothManager?.adapter
    }

    /**
     * Get current Bluetooth state
     */
    fun getState(promise: Promise) {
        try {
            val adapter = bluetoothAdapter ?: run {
                // A missing adapter resolves to "Unsupported" instead of rejecting, so JS receives
                // it as an ordinary state value.
                promise.resolve("Unsupported")
                return
            }

            // For example, STATE_TURNING_ON resolves to "Resetting" and STATE_ON to "PoweredOn".
            val state = adapter.state
            promise.resolve(getBluetoothStateString(state))
        } catch (e: Exception) {
            promise.reject("ERROR_GET_STATE", "Failed to get bluetooth state", e)
        }
    }

    /**
     * Start listening for Bluetooth state changes
     */
    fun startListening() {
        startListenForBluetoothStateChange()
    }

    /**
     * Stop listening for Bluetooth state changes
     */
    fun stopListening() {
        stopListenForBluetoothStateChange()
    }

    /**
     * Request to enable Bluetooth
     */
    fun requestToEnable(promise: Promise) {
        try {
            val adapter = bluetoothAdapter ?: run {
                promise.reject("ERROR_NO_ADAPTER", "Bluetooth adapter not available")
                return
            }

            // If Bluetooth is already on, the promise resolves at once with a message string,
            // whereas the dialog path resolves with null on success.
            if (adapter.isEnabled) {
                promise.resolve("Bluetooth is already enabled")
                return
            }

            // The enable dialog can only be launched from a current activity.
            val activity = reactContext.currentActivity ?: run {
                promise.reject("ERROR_NO_ACTIVITY", "No current activity")
                return
            }

            // Stored before the dialog is launched so the result listener can reach it.
            enablePromise = promise

            val activityListener = object : com.facebook.react.bridge.BaseActivityEventListener() {
                override fun onActivityResult(
                    activity: android.app.Activity,
                    requestCode: Int,
                    resultCode: Int,
                    data: Intent?
                ) {
                    // Results with other request codes are ignored, and the listener stays
                    // registered.
                    if (requestCode == REQUEST_ENABLE_BT) {
                        // The listener removes itself on its first matching result, so each
                        // request settles the promise only once.
                        reactContext.removeActivityEventListener(this)

                        when (resultCode) {
                            android.app.Activity.RESULT_OK -> {
                                enablePromise?.resolve(null)
                            }
                            android.app.Activity.RESULT_CANCELED -> {
                                enablePromise?.reject("ERROR_CANCELLED", "The user canceled the action.")
                            }
                            else -> {
                                enablePromise?.reject("ERROR_UNKNOWN", "Unknown error")
                            }
                        }
                        enablePromise = null
                    }
                }
            }

            // Added before the dialog starts so the activity result cannot arrive without a
            // listener.
            reactContext.addActivityEventListener(activityListener)

            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            try {
                activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
            } catch (e: Exception) {
                // No dialog opened, so nothing waits for its result.
                reactContext.removeActivityEventListener(activityListener)
                enablePromise = null
                throw e
            }
        } catch (e: Exception) {
            // Any exception, including one from launching the activity, rejects with ERROR_ENABLE.
            promise.reject("ERROR_ENABLE", "Failed to enable bluetooth", e)
        }
    }

    /**
     * Convert Bluetooth state constant to string
     */
    private fun getBluetoothStateString(state: Int): String {
        // BluetoothAdapter.ERROR and any unlisted value map to "Unknown".
        return when (state) {
            BluetoothAdapter.STATE_ON -> "PoweredOn"
            BluetoothAdapter.STATE_OFF -> "PoweredOff"
            BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_TURNING_OFF -> "Resetting"
            else -> "Unknown"
        }
    }

    /**
     * Start listening for Bluetooth state changes
     */
    private fun startListenForBluetoothStateChange() {
        if (bluetoothStateReceiver != null) {
            return
        }

        bluetoothStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                    // A missing extra defaults to BluetoothAdapter.ERROR, which is reported as
                    // "Unknown".
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    val stateStr = getBluetoothStateString(state)
                    // The event payload is the bare state string, not a map.
                    reactContext.getJSModule(com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit(EVENT_STATE_CHANGED, stateStr)
                }
            }
        }

        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        reactContext.registerReceiver(bluetoothStateReceiver, filter)
    }

    /**
     * Stop listening for Bluetooth state changes
     */
    private fun stopListenForBluetoothStateChange() {
        if (bluetoothStateReceiver == null) {
            return
        }

        // Only IllegalArgumentException is caught; the field is cleared afterwards so a later
        // startListening registers again.
        try {
            reactContext.unregisterReceiver(bluetoothStateReceiver)
        } catch (e: IllegalArgumentException) {
            // Receiver was not registered
        }
        bluetoothStateReceiver = null
    }

    /**
     * React lifecycle cleanup
     */
    fun onDestroy() {
        // Only the state receiver is removed here; a pending enable promise is left as it is.
        stopListenForBluetoothStateChange()
    }

    companion object {
        /**
         * The event name JS subscribes to for state changes.
         */
        const val EVENT_STATE_CHANGED = "BluetoothStateChanged"
        /**
         * Matched against requestCode in the activity listener to pick out the enable dialog's
         * result.
         */
        private const val REQUEST_ENABLE_BT = 795
    }
}
