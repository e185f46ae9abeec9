/*
 * Stand-in for React Native (react-android): the type of a native view manager, named by
 * ReactPackage.createViewManagers; the project has none.
 */
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, C>
