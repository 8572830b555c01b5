package com.norbelor

import android.provider.Settings.Secure
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

/** React Native's part, for the example and the tests. */
internal class Host {
  val app = RuntimeEnvironment.getApplication()
  private val modules = NorbelorPackage().createNativeModules(ReactApplicationContext(app))

  /** Calls "Module.method"; returns what its promise was given. */
  fun call(call: String): String? {
    val (name, method) = call.split('.')
    val module = modules.first { it.getName() == name }
    val target =
      module.javaClass.methods.first {
        it.name == method && it.isAnnotationPresent(ReactMethod::class.java)
      }
    var outcome: String? = null
    val promise =
      object : Promise {
        override fun resolve(value: Any?) { outcome = "resolved: $value" }

        override fun reject(code: String?, message: String?, throwable: Throwable?) {
          outcome = "rejected: $code: $message"
        }
      }
    target.invoke(module, promise)
    return outcome
  }
}

/** The host example (surefire's default pattern skips it): the phone and the calls come from -D. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val host = Host()
    System.getProperty("androidId")?.let {
      Secure.putString(host.app.contentResolver, Secure.ANDROID_ID, it)
    }
    System.getProperty("maker")?.let { ShadowBuild.setManufacturer(it) }
    System.getProperty("model")?.let { ShadowBuild.setModel(it) }
    for (call in System.getProperty("call").split(';')) println("$call -> ${host.call(call)}")
  }
}

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
  private val host = Host()

  @Test
  fun fingerprintIsAndroidIdOrEmpty() {
    assertEquals("resolved: ", host.call("EcoDevice.getInstallFingerprint"))
    Secure.putString(host.app.contentResolver, Secure.ANDROID_ID, "a1b2c3")
    assertEquals("resolved: a1b2c3", host.call("EcoDevice.getInstallFingerprint"))
  }

  @Test
  fun deviceNameIsTitledMakerAndModel() {
    ShadowBuild.setManufacturer("google")
    ShadowBuild.setModel(" Pixel 8 ")
    assertEquals("resolved: Google Pixel 8", host.call("EcoDevice.getDeviceDisplayName"))
    ShadowBuild.setManufacturer("")
    ShadowBuild.setModel(" ")
    assertEquals("resolved: Android device", host.call("EcoDevice.getDeviceDisplayName"))
  }
}
