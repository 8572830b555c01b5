/*
 * Gives JS two device descriptors through promises: the Settings.Secure ANDROID_ID string and a
 * readable manufacturer-plus-model name.
 */
package com.norbelor

import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.Locale

class EcoDeviceModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "EcoDevice"

  @ReactMethod
  fun getInstallFingerprint(promise: Promise) {
    try {
      val id =
        Settings.Secure.getString(
          reactApplicationContext.contentResolver,
          Settings.Secure.ANDROID_ID,
        )
      // A null ANDROID_ID resolves as an empty string rather than rejecting.
      promise.resolve(id ?: "")
    } catch (e: Exception) {
      promise.reject("DEVICE_ID", e.message, e)
    }
  }

  /** Friendly device name, e.g. "Google Pixel 8" */
  @ReactMethod
  fun getDeviceDisplayName(promise: Promise) {
    try {
      // Lowercases then title-cases the first character, so "SAMSUNG" becomes "Samsung".
      val maker =
        Build.MANUFACTURER?.lowercase(Locale.US)?.replaceFirstChar {
          if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString()
        } ?: ""
      val model = Build.MODEL?.trim() ?: ""
      // Blank parts are dropped so no stray space remains when the maker or model is missing.
      val composed = listOf(maker, model).filter { it.isNotBlank() }.joinToString(" ").trim()
      promise.resolve(if (composed.isEmpty()) "Android device" else composed)
    } catch (_: Exception) {
      // Unlike getInstallFingerprint, failures resolve with the fallback name instead of
      // rejecting.
      promise.resolve("Android device")
    }
  }
}
