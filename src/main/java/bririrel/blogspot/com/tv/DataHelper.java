/*
 * Stores and reads per-channel sort indexes and zone offsets through the content resolver with
 * DetailsDBProvider's URIs, using the Context passed to the constructor for every call.
 * insert_index first asks getindex whether a row exists, with MAXNUMBERCHANNEL as the no-row
 * result, and then updates or inserts. insert_zoneoffset and add_zoneoffset query the zone row
 * themselves and choose update or insert from the row count and stored offset; add_zoneoffset adds
 * to the stored value. The delete methods clear a whole table or one id's row.
 */
package bririrel.blogspot.com.tv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class  DataHelper{


	private static final String DATABASE_NAME = "tv.db";
	private static final int DATABASE_VERSION = 3;
	private static final String TABLE_SORT = "sort";
	private static final String TABLE_CATEGORY = "imgcat";
	private static final String TABLE_ZONEOFFSET = "zone";
	private static final String IMG = "img";
	private OpenHelper openHelper;
	private Context context;
	/**
	 * Value getindex returns when no sort row exists for an id; insert_index compares against it
	 * to choose insert over update, so a stored index equal to 10000 is read the same as no row.
	 */
	public static final int MAXNUMBERCHANNEL = 10000;
	
	public DataHelper(Context context) {
		this.context = context;
		
	}

	public long insert_index( String id,Integer indx) {
		long ret =0;
		int storedIndex=0;
		ContentValues initialValues = new ContentValues(2);
		
		initialValues.put("id", id);
		initialValues.put("indx",indx);
		
		// For a missing row this yields MAXNUMBERCHANNEL, so a first call for id "7" inserts and
		// later calls for "7" update that same row.
		storedIndex= getindex(id);
		
		if(storedIndex!=MAXNUMBERCHANNEL){
			context.getContentResolver().update(DetailsDBProvider.CONTENT_URI_TABLE_SORT, initialValues, "id=?", new String[] { id });
		}
		else{
			context.getContentResolver().insert(DetailsDBProvider.CONTENT_URI_TABLE_SORT, initialValues);
		}
	

		return ret;
	}

	public long insert_zoneoffset( String id,Integer offsetzone){
		long ret =0;
		int storedOffset=0;
		ContentValues initialValues = new ContentValues(2);
		
		initialValues.put("id", id);
		initialValues.put("offset",offsetzone);

		
		Cursor c = context.getContentResolver().query(DetailsDBProvider.CONTENT_URI_TABLE_ZONEOFFSET, new String[] { "id","offset" },"id=?", new String[] { id }, null);

		int row=0;
		if (c.moveToFirst()){
			storedOffset=c.getInt(1);
			// row is set only when the cursor has a first row, so an empty result leaves both row
			// and storedOffset at 0.
			row = c.getCount();
		}

		if (c != null && !c.isClosed()) 
		{
			c.close();
		}	
		
		// The lookup matches on id=?, so one row means the id already has an offset and is updated
		// in place.
		if(row==1){
			context.getContentResolver().update(DetailsDBProvider.CONTENT_URI_TABLE_ZONEOFFSET, initialValues, "id=?", new String[] { id });
		}
		else if( (storedOffset==0)&&(row==0)){
			context.getContentResolver().insert(DetailsDBProvider.CONTENT_URI_TABLE_ZONEOFFSET, initialValues);
		}
		else{
			context.getContentResolver().delete(DetailsDBProvider.CONTENT_URI_TABLE_SORT, "id=?", new String[] { id });
		}
		
		return ret;
	}
	
	public long add_zoneoffset( String id,int offsetzoneadd){
		long ret =0;
		int storedOffset=0;
		ContentValues initialValues = new ContentValues(2);
	
		
		Cursor c = context.getContentResolver().query(DetailsDBProvider.CONTENT_URI_TABLE_ZONEOFFSET, new String[] { "id","offset" },"id=?", new String[] { id }, null);

		int row=0;
		if (c.moveToFirst()){
			storedOffset=c.getInt(1);
			row = c.getCount();
		}

		if (c != null && !c.isClosed()) 
		{
			c.close();
		}	
		
		
		initialValues.put("id", id);
		// The written offset is the stored one plus the addend: stored 3 and add 2 give 5; with no
		// row storedOffset stays 0, so the inserted value is just offsetzoneadd.
		initialValues.put("offset",offsetzoneadd+storedOffset);
		
		if(row==1){
			context.getContentResolver().update(DetailsDBProvider.CONTENT_URI_TABLE_ZONEOFFSET, initialValues, "id=?", new String[] { id });
		}
		else if( (storedOffset==0)&&(row==0)){
			context.getContentResolver().insert(DetailsDBProvider.CONTENT_URI_TABLE_ZONEOFFSET, initialValues);
		}
		else{
			context.getContentResolver().delete(DetailsDBProvider.CONTENT_URI_TABLE_SORT, "id=?", new String[] { id });
		}
		
		return ret;
	}
	
	
	
	// Returns MAXNUMBERCHANNEL when the channel has no stored index
	public int getindex(String  id) {
		int indx= 0;
		
			Cursor c = context.getContentResolver().query(DetailsDBProvider.CONTENT_URI_TABLE_SORT, new String[] { "id","indx" },"id=?", new String[] { id }, null);

			if (c.moveToFirst()){
				
				indx = c.getInt(1);
				
			}
			else{
		
				indx =MAXNUMBERCHANNEL;
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}			
		
	
		return indx;
	}
	
	/**
	 * Returns 0 when no zone row exists, the same value a stored offset of zero gives.
	 */
	public int getZoneOffset(String  id) {
		int offset= 0;
		
			Cursor c = context.getContentResolver().query(DetailsDBProvider.CONTENT_URI_TABLE_ZONEOFFSET, new String[] { "id","offset" },"id=?", new String[] { id }, null);

			if (c.moveToFirst()){
				
				offset = c.getInt(1);

				
			}

			if (c != null && !c.isClosed()) {
				c.close();
			}			
		
	
		return offset;
	}
	
	public void deleteAll() {
		// A null where and null arguments make the provider delete every row of the imgcat table.
		context.getContentResolver().delete(DetailsDBProvider.CONTENT_URI_TABLE_CATEGORY, null,
				null);
	}
	
	public void deleteAllsort() {
		
		context.getContentResolver().delete(DetailsDBProvider.CONTENT_URI_TABLE_SORT, null,
				null);
	}
	
	public void deleteIndex(String id) {
		context.getContentResolver().delete(DetailsDBProvider.CONTENT_URI_TABLE_SORT, "id=?", new String[] { id });
	}
	
	/**
	 * The int id is passed as its decimal string, the form the String-based methods use for ids.
	 */
	public void deleteZoneOffset(int id) {
		context.getContentResolver().delete(DetailsDBProvider.CONTENT_URI_TABLE_ZONEOFFSET, "id=?", new String[] { String.valueOf(id) });
	}
	/**
	 * Opens tv.db at version 3 with the imgcat, sort and zone tables; onUpgrade adds only the zone
	 * table when upgrading from 1 or from 2 to 3, and for other old versions drops imgcat and sort
	 * and rebuilds through onCreate.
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
					+ "(id INTEGER PRIMARY KEY, indx INTEGER);");			
			
			db.execSQL("CREATE TABLE zone"
					+ "(id INTEGER PRIMARY KEY, offset INTEGER);");
			

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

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
