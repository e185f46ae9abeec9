/*
 * Stand-in for React Native's bridge (react-android): the promise that JavaScript awaits, handed
 * in by the host.
 */
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?)

    fun reject(code: String, message: String?, throwable: Throwable?)
}
