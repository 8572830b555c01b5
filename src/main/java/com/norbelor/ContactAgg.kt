package com.norbelor

/** Merge all phone rows and email rows per [ContactsContract.CommonDataKinds] contact id so JS sees one record. */
internal class ContactAgg(var displayName: String) {
  /**
   * Insertion-ordered sets drop repeated values but keep first-seen order for the arrays sent to
   * JS.
   */
  val phones = LinkedHashSet<String>()
  val emails = LinkedHashSet<String>()
}
