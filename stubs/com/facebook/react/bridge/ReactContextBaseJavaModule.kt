/*
 * Stand-in for React Native's bridge (react-android): the native module types. React Native calls
 * a module's @ReactMethod methods for JavaScript and invalidate() at its teardown.
 */
package com.facebook.react.bridge

interface NativeModule {
    fun getName(): String

    fun invalidate() {
    }
}

abstract class ReactContextBaseJavaModule(
    protected val reactApplicationContext: ReactApplicationContext
) : NativeModule

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
