/*
 * Exposes the imgcat, sort and zone tables of tv.db as a content provider: each call matches its
 * URI to a table, and item URIs ending in a number add an id filter to the caller's selection. The
 * database helper is created in onCreate, and each operation takes a readable or writable database
 * from it. Delete, insert and update notify observers of the changed URI, and query registers its
 * cursor on the queried URI so those notifications reach it. Insert and update accept only
 * whole-table URIs, while query and delete also take the numeric item form.
 */
package bririrel.blogspot.com.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

public class DetailsDBProvider extends ContentProvider {

	private static final String DATABASE_NAME = "tv.db";
	private static final int DATABASE_VERSION = 3;
	private static final String TABLE_SORT = "sort";
	private static final String TABLE_CATEGORY = "imgcat";
	private static final String TABLE_ZONEOFFSET = "zone";
	private static final String IMG = "img";

	/**
	 * Content URIs with this authority are routed to this provider; the three public table URIs
	 * below are built from it.
	 */
	public static final String AUTHORITY = "maximsblogspot.com.dem.providers.dbprogramdetails";
	/**
	 * getType returns this MIME type for each whole-table URI.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.jwei512.notes";

	public static final Uri CONTENT_URI_TABLE_CATEGORY = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_CATEGORY);
	
	public static final Uri CONTENT_URI_TABLE_SORT = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_SORT);

	public static final Uri CONTENT_URI_TABLE_ZONEOFFSET = Uri.parse("content://"
			+ AUTHORITY + "/" + TABLE_ZONEOFFSET);	

	/**
	 * Match codes: each table has a whole-table code and an _ID code for its numeric item URI.
	 */
	public static final int CATEGORY_NOTES = 1;
	public static final int CATEGORY_NOTES_ID = 2;
	public static final int SORT_NOTES = 3;
	public static final int SORT_NOTES_ID = 4;
	public static final int ZONEOFFSET_NOTES = 5;
	public static final int ZONEOFFSET_NOTES_ID = 6;
	
	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * Projection maps handed to SQLiteQueryBuilder; each maps a column name to itself, so
	 * requested columns are resolved through the map and a null projection selects the listed
	 * columns.
	 */
	private static HashMap<String, String> cateroryNotesProjectionMap;
	private static HashMap<String, String> sortNotesProjectionMap;
	private static HashMap<String, String> zoneoffsetNotesProjectionMap;

	static {
		sUriMatcher.addURI(AUTHORITY, TABLE_CATEGORY, CATEGORY_NOTES);
		// The # wildcard matches only a numeric segment, so imgcat/5 gives CATEGORY_NOTES_ID while
		// imgcat/abc matches nothing and the operation throws.
		sUriMatcher.addURI(AUTHORITY, TABLE_CATEGORY + "/#", CATEGORY_NOTES_ID);
		sUriMatcher.addURI(AUTHORITY, TABLE_SORT, SORT_NOTES);
		sUriMatcher.addURI(AUTHORITY, TABLE_SORT + "/#", SORT_NOTES_ID);
		sUriMatcher.addURI(AUTHORITY, TABLE_ZONEOFFSET, ZONEOFFSET_NOTES);
		sUriMatcher.addURI(AUTHORITY, TABLE_ZONEOFFSET + "/#", ZONEOFFSET_NOTES_ID);
		
		cateroryNotesProjectionMap = new HashMap<String, String>();
		cateroryNotesProjectionMap.put("id", "id");
		cateroryNotesProjectionMap.put(IMG, IMG);

		sortNotesProjectionMap = new HashMap<String, String>();
		sortNotesProjectionMap.put("id", "id");
		sortNotesProjectionMap.put("indx", "indx");

		zoneoffsetNotesProjectionMap = new HashMap<String, String>();
		zoneoffsetNotesProjectionMap.put("id", "id");
		zoneoffsetNotesProjectionMap.put("offset", "offset");
	}
	
	private OpenHelper openHelper;

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		int count;
		String table;
		switch (sUriMatcher.match(uri)) {
		case CATEGORY_NOTES:
			table = TABLE_CATEGORY;
			break;

		// concatenateWhere joins the caller's clause and the id filter with AND, so where offset=?
		// on zone/7 becomes (offset=?) AND (id=7); with an empty where only the id filter remains.
		case CATEGORY_NOTES_ID:
			where = DatabaseUtils.concatenateWhere(where, "id=" + uri.getLastPathSegment());
			table = TABLE_CATEGORY;
			break;

		case SORT_NOTES:
			table = TABLE_SORT;
			break;

		case SORT_NOTES_ID:
			where = DatabaseUtils.concatenateWhere(where, "id=" + uri.getLastPathSegment());
			table = TABLE_SORT;
			break;
		case ZONEOFFSET_NOTES:
			table = TABLE_ZONEOFFSET;
			break;
		case ZONEOFFSET_NOTES_ID:
			where = DatabaseUtils.concatenateWhere(where, "id=" + uri.getLastPathSegment());
			table = TABLE_ZONEOFFSET;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// A null where deletes every row of the table, which DataHelper's deleteAll and
		// deleteAllsort rely on; the count is the number of rows removed.
		count = db.delete(table, where, whereArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Only the whole-table codes have a type; item URIs fall to default and throw.
		switch (sUriMatcher.match(uri)) {
		case CATEGORY_NOTES:
		case SORT_NOTES:
		case ZONEOFFSET_NOTES:
			return CONTENT_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId;
		Uri content_uri;
		String table;
		// Item URIs are not accepted here, so inserting through zone/7 throws
		// IllegalArgumentException.
		switch (sUriMatcher.match(uri)) {
		case CATEGORY_NOTES:
			content_uri = CONTENT_URI_TABLE_CATEGORY;
			table = TABLE_CATEGORY;
			break;
		case SORT_NOTES:
			content_uri = CONTENT_URI_TABLE_SORT;
			table = TABLE_SORT;
			break;
		case ZONEOFFSET_NOTES:
			content_uri = CONTENT_URI_TABLE_ZONEOFFSET;
			table = TABLE_ZONEOFFSET;
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues v;
		// Building a fresh ContentValues from the caller's values keeps them apart from the row
		// written, and null becomes an empty set.
		if (values != null) {
			v = new ContentValues(values);
		} else {
			v = new ContentValues();
		}
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// The id nullColumnHack lets an empty value set still insert a row with id NULL; insert
		// returns -1 on failure, such as a duplicate primary key, which leads to the SQLException
		// below.
		rowId = db.insert(table, "id", v);
		if (rowId > 0) {
			Uri cUri = ContentUris.withAppendedId(content_uri, rowId);
			getContext().getContentResolver().notifyChange(cUri, null);
			return cUri;
		} else {
			throw new SQLException("Failed to insert row into " + uri);
		}

	}

	@Override
	public boolean onCreate() {
		// Only the helper is built here; the database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		openHelper = new OpenHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		String table;
		HashMap<String, String> projectionMap;
		switch (sUriMatcher.match(uri)) {
		case CATEGORY_NOTES:
			table = TABLE_CATEGORY;
			projectionMap = cateroryNotesProjectionMap;
			break;
		case CATEGORY_NOTES_ID:
			table = TABLE_CATEGORY;
			projectionMap = cateroryNotesProjectionMap;
			selection = DatabaseUtils.concatenateWhere(selection, "id=" + uri.getLastPathSegment());
			break;
		case SORT_NOTES:
			table = TABLE_SORT;
			projectionMap = sortNotesProjectionMap;
			break;
		case SORT_NOTES_ID:
			table = TABLE_SORT;
			projectionMap = sortNotesProjectionMap;
			selection = DatabaseUtils.concatenateWhere(selection, "id=" + uri.getLastPathSegment());
			break;
		case ZONEOFFSET_NOTES:
			table = TABLE_ZONEOFFSET;
			projectionMap = zoneoffsetNotesProjectionMap;
			break;
		case ZONEOFFSET_NOTES_ID:
			table = TABLE_ZONEOFFSET;
			projectionMap = zoneoffsetNotesProjectionMap;
			selection = DatabaseUtils.concatenateWhere(selection, "id=" + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		sqlBuilder.setTables(table);
		sqlBuilder.setProjectionMap(projectionMap);
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor c = sqlBuilder.query(db, projection, selection, selectionArgs,
				null, null, sortOrder);
		// Registers the cursor on the queried URI so the notifyChange calls made by delete, insert
		// and update can reach observers of it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		int count;
		// No item codes are handled, so callers pick rows with the where clause, as DataHelper
		// does with id=?; a null where updates every row of the table.
		switch (sUriMatcher.match(uri)) {
		case CATEGORY_NOTES:
			count = db.update(TABLE_CATEGORY, values, where, whereArgs);
			break;

		case SORT_NOTES:
			count = db.update(TABLE_SORT, values, where, whereArgs);
			break;

		case ZONEOFFSET_NOTES:
			count = db.update(TABLE_ZONEOFFSET, values, where, whereArgs);
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Creates imgcat, sort and zone, each keyed by a TEXT id, when tv.db does not exist yet.
	 */
	private class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE imgcat"
					+ "(id TEXT PRIMARY KEY, img BLOB);");
			db.execSQL("CREATE TABLE sort"
					+ "(id TEXT PRIMARY KEY, indx INTEGER);");			
			db.execSQL("CREATE TABLE zone"
					+ "(id TEXT PRIMARY KEY, offset INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// From version 1, or from 2 to 3, only the zone table is added, with an INTEGER id,
			// and existing rows are kept; any other old version drops imgcat and sort and rebuilds
			// through onCreate.
			if ((oldVersion == 1)|| ((oldVersion == 2) && (newVersion == 3)) ) {
			    db.execSQL("CREATE TABLE zone"
						+ "(id INTEGER PRIMARY KEY, offset INTEGER);");
			}
			else
			{
				db.execSQL("DROP TABLE IF EXISTS imgcat");
				db.execSQL("DROP TABLE IF EXISTS sort");
				onCreate(db);
			}

		}
	}
}
