/*
 * Exposes a React Native method that reads every phone and email data row from the contacts
 * provider and merges them per contact id into ContactAgg records. It resolves the JS promise with
 * an array of maps holding externalId, displayName, phones and emails. Phone rows are read first
 * and email rows second, both into one insertion-ordered map. Output order therefore follows each
 * id's first appearance in the phone query, then ids that appear only in the email query. The
 * count cap is applied only when building output, after both queries are fully read, and any
 * exception rejects with CONTACTS_READ_ERROR.
 */
package com.norbelor

import android.provider.ContactsContract
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.LinkedHashMap

/**
 * Reads device contact phone numbers and email addresses.
 * Requires READ_CONTACTS at runtime.
 */
class ContactsReadModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "ContactsRead"

  @ReactMethod
  fun getContacts(maxCount: Int, promise: Promise) {
    try {
      // Clamps the requested count into 1..5000, so 0 or a negative value yields at most one
      // contact and 10000 yields at most 5000.
      val cap = maxCount.coerceIn(1, 5000)
      val byId = LinkedHashMap<String, ContactAgg>()

      // Phone numbers
      val phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
      val phoneProjection =
        arrayOf(
          ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
          ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
          ContactsContract.CommonDataKinds.Phone.NUMBER,
          ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
        )
      // Null selection and sort arguments request every phone row in the provider's default order;
      // a null cursor skips the whole phone section.
      val phoneCursor =
        reactApplicationContext.contentResolver.query(
          phoneUri,
          phoneProjection,
          null,
          null,
          null,
        )
      phoneCursor?.use { cur ->
        val idIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
        val nameIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
        val normIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
        val rawIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
        while (cur.moveToNext()) {
          // The index is fixed before the loop, so a missing id column skips every row of this
          // cursor.
          if (idIdx < 0) continue
          val cid = cur.getString(idIdx)
          val name = if (nameIdx >= 0) cur.getString(nameIdx) ?: "" else ""
          // Prefer the normalized number, fall back to the raw one
          val raw =
            (if (normIdx >= 0) cur.getString(normIdx) else null)
              ?: (if (rawIdx >= 0) cur.getString(rawIdx) else null)
              ?: ""
          val normalized = raw.trim()
          if (normalized.isEmpty()) continue
          // The first row for an id creates the record; a later non-empty name from another phone
          // row overwrites it.
          val agg = byId.getOrPut(cid) { ContactAgg(name) }
          if (name.isNotEmpty()) {
            agg.displayName = name
          }
          agg.phones.add(normalized)
        }
      }

      // Email addresses
      val emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI
      val emailProjection =
        arrayOf(
          ContactsContract.CommonDataKinds.Email.CONTACT_ID,
          ContactsContract.Contacts.DISPLAY_NAME,
          ContactsContract.CommonDataKinds.Email.ADDRESS,
        )
      val emailCursor =
        reactApplicationContext.contentResolver.query(
          emailUri,
          emailProjection,
          null,
          null,
          null,
        )
      emailCursor?.use { cur ->
        val idIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)
        val nameIdx = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
        val addrIdx = cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)
        while (cur.moveToNext()) {
          if (idIdx < 0) continue
          val cid = cur.getString(idIdx)
          val name = if (nameIdx >= 0) cur.getString(nameIdx) ?: "" else ""
          val raw = if (addrIdx >= 0) cur.getString(addrIdx) ?: "" else ""
          val normalized = raw.trim().lowercase()
          if (normalized.isEmpty()) continue
          val agg = byId.getOrPut(cid) { ContactAgg(name) }
          // Email rows only fill in a name the phone rows left empty, so phone-row names take
          // precedence.
          if (name.isNotEmpty() && agg.displayName.isEmpty()) {
            agg.displayName = name
          }
          agg.emails.add(normalized)
        }
      }

      val out = Arguments.createArray()
      var rowCount = 0
      for ((cid, agg) in byId) {
        // The cap counts emitted contacts, so contacts beyond it are dropped even though both
        // cursors were fully read.
        if (rowCount >= cap) break
        if (agg.phones.isEmpty() && agg.emails.isEmpty()) continue
        val item = Arguments.createMap()
        item.putString("externalId", cid)
        item.putString("displayName", agg.displayName)
        val pArr = Arguments.createArray()
        for (p in agg.phones) {
          pArr.pushString(p)
        }
        item.putArray("phones", pArr)
        val eArr = Arguments.createArray()
        for (e in agg.emails) {
          eArr.pushString(e)
        }
        item.putArray("emails", eArr)
        out.pushMap(item)
        rowCount++
      }

      promise.resolve(out)
    } catch (e: Exception) {
      promise.reject("CONTACTS_READ_ERROR", e.message, e)
    }
  }
}
