/*
 * Calendar access through the pre-CalendarContract provider. On API levels below 14, the
 * constructor resolves the provider's content URIs by reflection and reads whether to add events
 * through an edit intent; on later levels URI stays null and flg_intent stays true. GetGcalendars
 * fills the parallel calnames and calIDs lists. SetEvent toggles an event: it deletes a match
 * found by EventPresent, or otherwise adds the event through the system editor or a direct insert
 * with a reminder. EventPresent and DeleteEvent identify an event by calendar id, title and start
 * time.
 */
package bririrel.blogspot.com.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class GCalendar implements Icalendar {
	/**
	 * When true, SetEvent opens the system event editor instead of inserting rows itself; it is
	 * overwritten only on API levels below 14.
	 */
	public boolean flg_intent = true;
	/**
	 * URI is the provider base for the calendars, events and reminders paths; EURI is the events
	 * table used for lookups.
	 */
	private Uri URI, EURI;
	private Activity act;
	/**
	 * Parallel lists in which the same index refers to the same calendar; GetGcalendars appends
	 * without clearing, so repeated calls add entries again.
	 */
	public List<String> calnames = new ArrayList<String>();
	public List<String> calIDs = new ArrayList<String>();

	public GCalendar(Activity act_) {
		act=act_;
		//establish content uri according to the api your are using
		URI = null;
		SharedPreferences sharedPref;

		if (Build.VERSION.SDK_INT < 14) {
			try {
				// Looked up by class and field name via reflection; any failure is swallowed and
				// leaves URI or EURI null.
				URI = (Uri) Class.forName("android.provider.Calendar").getField("CONTENT_URI").get(null);
				EURI = (Uri) Class.forName("android.provider.Calendar$Events").getField("CONTENT_URI").get(null);
			} catch (Exception e) { ; };

			// Read from the "themes_preferences" file; the default false selects direct insertion.
			sharedPref = act.getSharedPreferences("themes_preferences", Context.MODE_PRIVATE);
			flg_intent=sharedPref.getBoolean("calendar_from_intent", false);
		};
	}

	public boolean GetGcalendars() {
		//query a content provider if it exists (use content uri established in constructor)
		Cursor cursor = null;
		ContentResolver cr = act.getContentResolver();

		Uri calendars = Uri.parse(URI.toString() + "/calendars");

		cursor = cr.query(calendars, new String[] { "_id", "name"}, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
		        final int nameColumn = cursor.getColumnIndex("name"); 
		        final int idColumn = cursor.getColumnIndex("_id"); 

		        do {
		        	String calName = cursor.getString(nameColumn); 
		        	String calID = cursor.getString(idColumn); 

		        	// Rows without a name are skipped in both lists together, which keeps the two
		        	// lists aligned.
		        	if (calName!=null) {
		                calnames.add(calName);
		            	calIDs.add(calID);
		        	};
		        } while (cursor.moveToNext());
			}
			cursor.close();
		};

		// True when at least one named calendar has been collected.
		if (calIDs.size()>0) {
        	return true;
    	} else {
    		return false;
    	}
	};

	 // adds the event to the specified calendar, or removes it if it is already there
	public boolean SetEvent(String calID, String name, String description, String anons, long dstart, long dend) {
        if (EventPresent(calID, name, dstart)) {
        	DeleteEvent(calID, name, dstart);
        	return true;
        }
        else
		{
			// The editor decides whether anything is saved, so true on this path only means the
			// editor opened.
			if (flg_intent)
            {
            	Intent intent =
                new Intent(Intent.ACTION_EDIT);

            	intent.setType("vnd.android.cursor.item/event");
            	// The editor receives the name and anons joined into one title.
            	intent.putExtra("title", name+" "+anons);
            	intent.putExtra("description", description);
            	intent.putExtra("beginTime", dstart);
            	intent.putExtra("endTime", dend);

            	try
            	{
                	act.startActivity(intent);
            	} catch (ActivityNotFoundException e){
                	// No app handles the edit intent, so the user is told and false is returned.
                	Toast.makeText(act, R.string.calendarnotfound, Toast.LENGTH_LONG).show();
					return false;
            	}
			}
            else
            {
            	try
                {
            		ContentValues values = new ContentValues();
              	  	values.put(Events.CALENDAR_ID, calID); 
                	values.put(Events.TITLE, name);
                	values.put(Events.DESCRIPTION, description); 
					// The anons text is stored in the event's location field.
					values.put(Events.EVENT_LOCATION, anons);
                	values.put(Events.DTSTART, Long.toString(dstart));
                	values.put(Events.DTEND, Long.toString(dend));
					values.put(Events.HAS_ALARM, 1);
            		values.put(Events.STATUS, 1);


            		long eventID;
					// insert event to calendar
                	Uri EU = Uri.parse(URI+"/events");
                	Uri EUri = act.getContentResolver().insert(EU,values);
                	// The new event id is the last path segment of the returned URI; a null result
                	// throws, and the catch below reports it.
                	eventID = Long.parseLong(EUri.getLastPathSegment());

					values.clear();
                    
					SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(act);
					// Reminder lead time in minutes, kept as a string preference with default "5";
					// for example "10" gives an alert 10 minutes before the start.
					int ot = Integer.valueOf(sP.getString("timeremember", "5")).intValue();

                    // create a reminder 
                    values.put(Reminders.EVENT_ID, eventID);
                    values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
                    values.put(Reminders.MINUTES, ot);

                    Uri RU = Uri.parse(URI+"/reminders");
                    act.getContentResolver().insert(RU,values);

                } catch (Exception e) {
                	// Any failure in the insert sequence shows the same calendar-not-found toast
                	// and returns false.
                	Toast.makeText(act, R.string.calendarnotfound, Toast.LENGTH_LONG).show();

                    return false;
                }
            }

        	return true;
        }
    };

    public List<String> GetCalnames() {
    	return calnames;
    };

    public List<String> GetCalIDs() {
    	return calIDs;
	};

    /**
     * Matches calendar_id, title and dtstart exactly; any exception, including a null cursor,
     * leaves the result false.
     */
    public boolean EventPresent(String calID, String name, long dstart) {
    	boolean ret = false;
    	Cursor cursor = null;
    	ContentResolver cr = act.getContentResolver();

    	try { 
			cursor = cr.query(EURI, null, "calendar_id=? AND title=? AND dtstart=?", new String[] { calID, name, String.valueOf(dstart) }, null);

    		if (cursor.moveToFirst()) 
    			ret = true;

			if (cursor != null && !cursor.isClosed())
				cursor.close();
    	} catch (Exception e) {;};

    	return ret;
    };

    /**
     * Takes the _id of the first matching row, or -1 when nothing matches or the lookup fails, and
     * deletes only when an id was found.
     */
    public boolean DeleteEvent(String calID, String name, long dstart) {
    	long event_id = -1;
    	Cursor cursor = null;
		ContentResolver cr = act.getContentResolver();

		try {
			cursor = cr.query(EURI, null, "calendar_id=? AND title=? AND dtstart=?", new String[] { calID, name, String.valueOf(dstart) }, null);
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

    		EventUri = Uri.parse(URI+"/events");
    		RemiderUri = Uri.parse(URI+"/reminders");

    		EventURIwID = Uri.withAppendedPath(EventUri, String.valueOf(event_id));

			// The event's reminders go first, then the event.
			act.getContentResolver().delete(RemiderUri, Reminders.EVENT_ID + "=?", new String[] { String.valueOf(event_id) });
			// Deletes the event through its id-appended URI.
			act.getContentResolver().delete(EventURIwID, null, null);

			return true;
    	} else
    		return false;
    };


}
