// Stand-in for Android's call log provider (authority "call_log"), which Robolectric lacks. It
// keeps the calls that the caller inserts in an in-memory SQLite table and answers queries on
// CallLog.Calls.CONTENT_URI with the projection, selection, arguments and order given.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog

class CallLogProvider : ContentProvider() {
    private val db = SQLiteDatabase.create(null).apply {
        execSQL(
            "CREATE TABLE calls (${CallLog.Calls._ID} INTEGER PRIMARY KEY, ${CallLog.Calls.DATE} INTEGER, " +
                "${CallLog.Calls.NUMBER} TEXT, ${CallLog.Calls.TYPE} INTEGER, ${CallLog.Calls.NUMBER_PRESENTATION} INTEGER)",
        )
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        db.query("calls", projection, selection, args, null, null, order)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(CallLog.Calls.CONTENT_URI, db.insertOrThrow("calls", null, values).toString())

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update("calls", values, selection, args)

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete("calls", selection, args)
}
