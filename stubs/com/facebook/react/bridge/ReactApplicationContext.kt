/*
 * Stand-in for React Native's bridge (react-android), which reaches JavaScript only through native
 * libraries: the context that React Native hands to its modules. The host sets the current
 * activity, hands in the JavaScript modules (setJSModule) and passes on its activity's results.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

interface JavaScriptModule

interface ActivityEventListener {
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

open class BaseActivityEventListener : ActivityEventListener {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    }
}

open class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    private val jsModules = HashMap<Class<*>, JavaScriptModule>()
    private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()

    var currentActivity: Activity? = null

    fun <T : JavaScriptModule> setJSModule(jsInterface: Class<T>, module: T) {
        jsModules[jsInterface] = module
    }

    fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        jsInterface.cast(jsModules.getValue(jsInterface))

    fun addActivityEventListener(listener: ActivityEventListener) {
        activityEventListeners.add(listener)
    }

    fun removeActivityEventListener(listener: ActivityEventListener) {
        activityEventListeners.remove(listener)
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        for (listener in activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data)
        }
    }
}
