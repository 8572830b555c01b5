// Stand-in for the phone's Contacts Provider: a query gets the asked columns of the rows inserted
// under its URI, or, as from the real one, a SecurityException without READ_CONTACTS.
package com.norbelor.stubs

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

class ContactsProvider : ContentProvider() {
  private val rows = LinkedHashMap<Uri, MutableList<ContentValues>>()

  override fun onCreate() = true

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    rows.getOrPut(uri) { mutableListOf() }.add(ContentValues(values))
    return uri
  }

  override fun query(
    uri: Uri,
    projection: Array<String>?,
    selection: String?,
    selectionArgs: Array<String>?,
    sortOrder: String?,
  ): Cursor {
    val permission = Manifest.permission.READ_CONTACTS
    if (context!!.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
      throw SecurityException("Permission Denial: requires $permission")
    }
    val columns = projection ?: emptyArray()
    val cursor = MatrixCursor(columns)
    for (row in rows[uri].orEmpty()) {
      cursor.addRow(columns.map { row.getAsString(it) })
    }
    return cursor
  }

  override fun getType(uri: Uri): String? = null

  override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0

  override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
}
