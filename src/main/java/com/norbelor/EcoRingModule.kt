/*
 * Lets JS start and stop RingForegroundService through two bridge methods that pass the
 * application context and return nothing to JS.
 */
package com.norbelor

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class EcoRingModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "EcoRing"

  @ReactMethod
  fun startRing() {
    RingForegroundService.start(reactContext.applicationContext)
  }

  @ReactMethod
  fun stopRing() {
    RingForegroundService.stop(reactContext.applicationContext)
  }
}
