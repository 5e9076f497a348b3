/*
 * Serves calendar URIs from its own SQLite file, which starts with one preset local calendar and
 * has only a few columns, unlike the platform provider, which holds the device's real calendars.
 */
package calendarstub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * lacks: SQLite tables Calendars, Events and Reminders with query (selection and arguments), insert
 * and delete by id or by selection. It starts with one visible local calendar. The start and the tests register it
 * with Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar").
 */
public class CalendarProvider extends ContentProvider {
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "calendar_stub.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, visible INTEGER, ownerAccount TEXT)");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, dtstart INTEGER,"
						+ " dtend INTEGER, hasAlarm INTEGER, description TEXT, eventLocation TEXT, eventTimezone TEXT)");
				db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, method INTEGER, minutes INTEGER)");
				ContentValues local = new ContentValues();
				local.put("name", "Мой календарь");
				local.put("visible", 1);
				local.put("ownerAccount", "local");
				db.insert("calendars", null, local);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (uri.getPathSegments().size() == 1)
			return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		return helper.getWritableDatabase().delete(table(uri), "_id=?", new String[] { uri.getLastPathSegment() });
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Changes nothing and always returns 0, while the platform calendar provider updates the
		// rows that match.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
