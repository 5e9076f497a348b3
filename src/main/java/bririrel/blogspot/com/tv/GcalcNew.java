/*
 * Calendar access through CalendarContract for API level 14 and later. It offers the same
 * operations as the reflection-based calendar class: GetGcalendars fills parallel name and id
 * lists, and EventPresent and DeleteEvent identify an event by calendar id, title and start time.
 * SetEvent always inserts directly, with no toggle, adding the event in the device time zone and
 * then an alert reminder for it.
 */
package bririrel.blogspot.com.tv;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

public class GcalcNew implements Icalendar {
	public boolean flg_intent = true;
	private Uri URI;
	private Activity act;
	/**
	 * Parallel lists in which the same index refers to the same calendar; GetGcalendars appends
	 * without clearing.
	 */
	public List<String> calnames = new ArrayList<String>();
	public List<String> calIDs = new ArrayList<String>();

	public GcalcNew(Activity act_) {
		act=act_;
		URI = null;
	}

	public boolean GetGcalendars() {
		String[] EVENT_PROJECTION = new String[]{
				CalendarContract.Calendars._ID,
				CalendarContract.Calendars.NAME,
				CalendarContract.Calendars.VISIBLE,
				CalendarContract.Calendars.OWNER_ACCOUNT};

		Cursor cursor = act.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, EVENT_PROJECTION, null, null, null);

		// Starting from the position before the first row, moveToNext visits every row.
		if (cursor!=null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				String Calid = cursor.getString(0);
				String n = cursor.getString(1);
				Boolean vi = !cursor.getString(2).equals("0");

				String au = cursor.getString(3);

				// Unnamed calendars are left out of both lists at once, keeping indices aligned.
				if (n!=null) {
					calnames.add(n);
					calIDs.add(Calid);
				}
			}
		}
		if (cursor != null)
			cursor.close();

		if (calIDs.size()>0) {
			return true;
		} else {
			return false;
		}
	};

	@SuppressWarnings("MagicConstant")
	public boolean SetEvent(String calID, String name, String description, String anons, long dstart, long dend) {
		try {
            ContentResolver cr = act.getContentResolver();
            ContentValues values = new ContentValues();
            // The calendar id must parse as an integer; otherwise NumberFormatException is caught
            // below and false is returned.
            values.put(CalendarContract.Events.CALENDAR_ID, Integer.valueOf(calID));
            values.put(CalendarContract.Events.TITLE, name);
            values.put(CalendarContract.Events.DTSTART, dstart);
            values.put(CalendarContract.Events.DTEND, dend);
            values.put(CalendarContract.Events.HAS_ALARM, 1);
            values.put(CalendarContract.Events.DESCRIPTION, description);
            // CalendarContract requires a time zone for events that are not all-day.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, Time.getCurrentTimezone());
            Uri Euri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

			values.clear();

			SharedPreferences sP  = PreferenceManager.getDefaultSharedPreferences(act);
			int ot = Integer.valueOf(sP.getString("timeremember", "5")).intValue();

			// The reminder is tied to the new event through the id in the last segment of the
			// inserted URI.
			values.put(CalendarContract.Reminders.EVENT_ID, Integer.parseInt(Euri.getLastPathSegment()));
			values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
			// Minutes before the start, from the "timeremember" preference with default "5".
			values.put(CalendarContract.Reminders.MINUTES, ot);

			cr.insert(CalendarContract.Reminders.CONTENT_URI, values);

            return true;
        }catch(Exception e) {
            return false;
        }
	};

	public List<String> GetCalnames() {
		return calnames;
	};

	public List<String> GetCalIDs() {
		return calIDs;
	};

	/**
	 * Any exception, including a null cursor, leaves the result false.
	 */
	public boolean EventPresent(String calID, String name, long dstart) {
		boolean ret = false;
		Cursor cursor = null;
		ContentResolver cr = act.getContentResolver();

		try {
			cursor = cr.query(CalendarContract.Events.CONTENT_URI, null, CalendarContract.Events.CALENDAR_ID+"=? AND "+CalendarContract.Events.TITLE+"=? AND "+CalendarContract.Events.DTSTART+"=?", new String[] { calID, name, String.valueOf(dstart) }, null);

			if (cursor.moveToFirst())
				ret = true;

			if (cursor != null && !cursor.isClosed())
				cursor.close();
		} catch (Exception e) {;};

		return ret;
	};

	/**
	 * Removes the first matching event's reminders and then the event itself; returns false when
	 * no matching _id was found.
	 */
	public boolean DeleteEvent(String calID, String name, long dstart) {
        long event_id = -1;
        Cursor cursor = null;
        ContentResolver cr = act.getContentResolver();

        try {
            cursor = cr.query(CalendarContract.Events.CONTENT_URI, null, CalendarContract.Events.CALENDAR_ID+"=? AND "+CalendarContract.Events.TITLE+"=? AND "+CalendarContract.Events.DTSTART+"=?", new String[] { calID, name, String.valueOf(dstart) }, null);
            if (cursor.moveToFirst() && cursor.getColumnIndex("_id")!=-1) {
                event_id = cursor.getLong(cursor.getColumnIndex("_id"));
            } else {
                event_id=-1;
            };
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch (Exception e) {
            ;
        };

        if (event_id!=-1) {
            Uri EventUri, RemiderUri, EventURIwID;

            EventUri = CalendarContract.Events.CONTENT_URI;
            RemiderUri = CalendarContract.Reminders.CONTENT_URI;

            EventURIwID = Uri.withAppendedPath(EventUri, String.valueOf(event_id));

            act.getContentResolver().delete(RemiderUri, CalendarContract.Reminders.EVENT_ID + "=?", new String[] { String.valueOf(event_id) });
            act.getContentResolver().delete(EventURIwID, null, null);

            return true;
        } else
            return false;
    };

}
