/*
 * Stand-in for React Native (react-android): JavaScript's event emitter, which the host hands in
 * through ReactApplicationContext.setJSModule.
 */
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule {
    interface RCTDeviceEventEmitter : JavaScriptModule {
        fun emit(eventName: String, data: Any?)
    }
}
