/*
 * Drives the package's native modules the way JavaScript would, on a phone simulated by
 * Robolectric. call finds the @ReactMethod by reflection and passes a Promise that records its
 * outcome. It then replays any service start or stop the method requested through a
 * ServiceController, so the ring service actually runs. Contacts go into the stub provider, and
 * device identity comes from Settings and ShadowBuild. HostExample takes its phone and its calls
 * from system properties, while ModulesTest asserts fixed outcomes.
 */
package com.norbelor

import android.Manifest.permission.READ_CONTACTS
import android.app.NotificationManager
import android.content.ContentValues
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.Settings.Secure
import android.provider.Settings.System.DEFAULT_RINGTONE_URI
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.norbelor.stubs.ContactsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** React Native's part and the phone's, for the example and the tests. */
internal class Host {
  val app = RuntimeEnvironment.getApplication()
  private val modules = NorbelorPackage().createNativeModules(ReactApplicationContext(app))
  /**
   * Controller of the running ring service; null until a call starts it and again after a call
   * stops it.
   */
  var ring: ServiceController<RingForegroundService>? = null

  init {
    val ringtone = DataSource.toDataSource(app, DEFAULT_RINGTONE_URI)
    // Gives the default ringtone URI a 30-second duration and no preparation delay, so the
    // service's MediaPlayer.create can play it under ShadowMediaPlayer.
    ShadowMediaPlayer.addMediaInfo(ringtone, ShadowMediaPlayer.MediaInfo(30_000, 0))
  }

  /** Rows "id|name|phone or email|value[|normalized number]", separated by ';'. */
  fun contacts(rows: String, readContacts: Boolean) {
    // Registers the stub under the contacts authority, so the Phone and Email content URIs resolve
    // to it.
    val provider =
      Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
    // Empty pieces are skipped, so "" or a trailing ';' inserts nothing.
    for (row in rows.split(';').filter { it.isNotEmpty() }) {
      val fields = row.split('|')
      // Any third field other than "email" means a phone row.
      val email = fields[2] == "email"
      val values = ContentValues()
      values.put(Phone.CONTACT_ID, fields[0])
      values.put(Phone.DISPLAY_NAME, fields[1])
      values.put(if (email) Email.ADDRESS else Phone.NUMBER, fields[3])
      // Optional fifth field: "2|Bo|phone|1|+1" stores number 1 with normalized number +1.
      fields.getOrNull(4)?.let { values.put(Phone.NORMALIZED_NUMBER, it) }
      provider.insert(if (email) Email.CONTENT_URI else Phone.CONTENT_URI, values)
    }
    // Without the grant, the stub provider throws SecurityException on query.
    if (readContacts) shadowOf(app).grantPermissions(READ_CONTACTS)
  }

  /** Calls "Module.method(args)"; returns what its promise was given, or the ring's state. */
  fun call(call: String): String? {
    // "ContactsRead.getContacts(9)" splits into ContactsRead, getContacts, 9, "". The appended ""
    // gives "EcoDevice.getDeviceDisplayName" a third element, so its args is "".
    val (name, method, args) = call.split('.', '(', ')') + ""
    val module = modules.first { it.getName() == name }
    val target =
      module.javaClass.methods.first {
        it.name == method && it.isAnnotationPresent(ReactMethod::class.java)
      }
    // Stays null if the method never settles its promise.
    var outcome: String? = null
    val promise =
      object : Promise {
        override fun resolve(value: Any?) { outcome = "resolved: $value" }

        override fun reject(code: String?, message: String?, throwable: Throwable?) {
          outcome = "rejected: $code: $message"
        }
      }
    // The only argument that a method takes is getContacts' maxCount.
    val params = target.parameterTypes.map { if (it == Promise::class.java) promise else args.toInt() }
    // Saved before the call because a stop destroys the service and clears its player, and the
    // state line below still reports on that player.
    val player = ring?.get()?.player
    target.invoke(module, *params.toTypedArray())
    // Robolectric only records started services. The first start builds the service from the
    // recorded intent, and later starts reuse the same controller, so onStartCommand sees the
    // existing player.
    shadowOf(app).nextStartedService?.let {
      val service = ring ?: Robolectric.buildService(RingForegroundService::class.java, it).create()
      ring = service.startCommand(0, 1)
    }
    shadowOf(app).nextStoppedService?.let {
      // destroy runs onDestroy, which releases the player.
      ring?.destroy()
      ring = null
    }
    if (name != "EcoRing") return outcome
    val service = ring?.get()
    // The foreground notification counts as active only while the service runs.
    val shows = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.any()
    return "service running: ${service != null}, notification shows: $shows, " +
      "ringtone playing: ${(service?.player ?: player)?.isPlaying}"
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
    host.contacts(System.getProperty("contacts", ""), System.getProperty("readContacts") == "true")
    // The "call" property is required; several calls are separated by ';'.
    for (call in System.getProperty("call").split(';')) println("$call -> ${host.call(call)}")
  }
}

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
  private val host = Host()

  @Test
  fun fingerprintIsAndroidIdOrEmpty() {
    // With no ANDROID_ID set, the fingerprint resolves to an empty string.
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

  @Test
  fun contactsAreMergedAndCleaned() {
    host.contacts(
      "1||phone|5 0;1|Ann|phone|5-0;1||phone|5 0;1|Al|email| A@X ;2|Bo|phone|1|+1;2|Bo|phone| ;" +
        "3|Cy|email| ;4||phone|2;4|Dee|email|d@x",
      true,
    )
    val ann = "{externalId=1, displayName=Ann, phones=[5 0, 5-0], emails=[a@x]}"
    assertEquals(
      "resolved: [$ann, {externalId=2, displayName=Bo, phones=[+1], emails=[]}, " +
        "{externalId=4, displayName=Dee, phones=[2], emails=[d@x]}]",
      host.call("ContactsRead.getContacts(9)"),
    )
    // maxCount 0 is expected to return one contact, not none.
    assertEquals("resolved: [$ann]", host.call("ContactsRead.getContacts(0)"))
  }

  @Test
  fun contactsRejectWithoutPermission() {
    host.contacts("", false)
    val outcome = host.call("ContactsRead.getContacts(9)")!!
    assertTrue(outcome, outcome.startsWith("rejected: CONTACTS_READ_ERROR: "))
  }

  @Test
  fun ringPlaysInTheForegroundUntilStopped() {
    val running = "service running: true, notification shows: true, ringtone playing: true"
    assertEquals(running, host.call("EcoRing.startRing"))
    // After the stop, all three states read false.
    assertEquals(running.replace("true", "false"), host.call("EcoRing.stopRing"))
  }

  @Test
  fun secondStartKeepsOneSound() {
    host.call("EcoRing.startRing")
    val player = host.ring!!.get().player
    host.call("EcoRing.startRing")
    // Identity check: the second start keeps the first MediaPlayer instead of creating another.
    assertTrue(player === host.ring!!.get().player)
  }
}
