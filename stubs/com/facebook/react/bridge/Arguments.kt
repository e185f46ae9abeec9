/*
 * Stand-in for React Native's bridge (react-android), whose maps are native and load only on a
 * device: a plain map under React Native's names, holding what the project puts in it.
 */
package com.facebook.react.bridge

interface ReadableMap {
    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
    fun putBoolean(key: String, value: Boolean)

    fun putString(key: String, value: String?)
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = object : WritableMap {
        private val values = HashMap<String, Any?>()

        override fun putBoolean(key: String, value: Boolean) {
            values[key] = value
        }

        override fun putString(key: String, value: String?) {
            values[key] = value
        }

        override fun toHashMap() = HashMap(values)
    }
}
