// Stand-in for Android's contacts provider (authority "com.android.contacts"), which Robolectric
// lacks. It keeps the phone numbers that the caller inserts and answers phone lookups (the number
// as the last segment of a PhoneLookup filter URI) with the saved numbers that compare equal to it
// under PhoneNumberUtils, as the real lookup does.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.PhoneLookup
import android.telephony.PhoneNumberUtils

class ContactsProvider : ContentProvider() {
    private val numbers = mutableListOf<String>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        val columns = projection ?: arrayOf(PhoneLookup._ID, PhoneLookup.NUMBER)
        val wanted = uri.lastPathSegment.orEmpty()
        return MatrixCursor(columns).apply {
            numbers.forEachIndexed { index, number ->
                if (PhoneNumberUtils.compare(number, wanted)) {
                    addRow(columns.map { if (it == PhoneLookup.NUMBER) number else index + 1L })
                }
            }
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        numbers += requireNotNull(values?.getAsString(PhoneLookup.NUMBER))
        return Uri.withAppendedPath(uri, numbers.size.toString())
    }

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
