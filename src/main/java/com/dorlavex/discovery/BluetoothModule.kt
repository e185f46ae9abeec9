/*
 * Forwards JavaScript's Bluetooth calls to two helpers created with the module. Scans go to the
 * discovery object, while state queries, listening and the enable request go to the state manager.
 * scanDevices resolves its promise at once with whatever the scan call returns, and the other
 * promises pass through for the state manager to settle.
 */
package com.dorlavex.discovery

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * The native module through which JS reaches device discovery and the adapter's state.
 */
class BluetoothModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    private val discovery = BluetoothDiscovery(reactContext)
    private val stateManager = BluetoothStateManager(reactContext)

    override fun getName() = "BluetoothModule"

    @ReactMethod
    fun scanDevices(promise: Promise) {
        promise.resolve(discovery.scanDevices())
    }

    @ReactMethod
    fun stopScan() {
        discovery.stopScan()
    }

    @ReactMethod
    fun getState(promise: Promise) {
        stateManager.getState(promise)
    }

    @ReactMethod
    fun startListening() {
        stateManager.startListening()
    }

    @ReactMethod
    fun stopListening() {
        stateManager.stopListening()
    }

    @ReactMethod
    fun requestToEnable(promise: Promise) {
        stateManager.requestToEnable(promise)
    }

    /**
     * Teardown hook; the tests show that no state events reach JavaScript after it.
     */
    override fun invalidate() {
        stateManager.onDestroy()
    }
}
