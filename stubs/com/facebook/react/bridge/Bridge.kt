// Stand-in for React Native's bridge API: the members that this project calls, no more.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

class ReactApplicationContext(context: Context) : ContextWrapper(context)

interface NativeModule {
  fun getName(): String
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) :
  NativeModule

annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String?, message: String?, throwable: Throwable?)
}

/**
 * A plain ArrayList here; in React Native, WritableArray is an interface over native storage.
 */
class WritableArray : ArrayList<Any?>() {
  fun pushString(value: String?) { add(value) }

  fun pushMap(map: WritableMap?) { add(map) }
}

class WritableMap : LinkedHashMap<String, Any?>() {
  fun putString(key: String, value: String?) { put(key, value) }

  fun putArray(key: String, value: WritableArray?) { put(key, value) }
}

object Arguments {
  fun createArray() = WritableArray()

  fun createMap() = WritableMap()
}
