/*
 * Forwards calendar calls to an Icalendar implementation that the constructor picks by API level
 * (GCalendar below 14, GcalcNew from 14) and builds by reflection from the app's own package.
 * Event times are truncated to whole minutes before they are forwarded. SetFormatedEvent builds
 * the title, description and location from templates kept in preferences, filling them from a
 * CalendarDroidEvent.
 */
package bririrel.blogspot.com.tv;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class CalendarDroid implements Icalendar{
	private Uri URI;
	private Context act;
	private Icalendar ic;
	
	private Class cal;
	
	public boolean GetGcalendars(){
		return ic.GetGcalendars();
	}
	
	public CalendarDroid(Context act) {
		this.act=act;
		URI=null;
		// The calendar implementation is picked by API level and loaded by reflection
		 if(Build.VERSION.SDK_INT<14){
			 try {
				cal=Class.forName(act.getPackageName()+".GCalendar");
			} catch (Exception e) {
			}
		 }
		 else{
			 try {
				 	cal=Class.forName(act.getPackageName()+".GcalcNew");
			} catch (ClassNotFoundException e) {
			}
		 }
		 // The constructor that is looked up takes one Activity parameter, so the Context given
		 // must be an Activity; otherwise newInstance throws IllegalArgumentException, which is
		 // caught and printed, and ic is not set.
		 Class[] c=new Class[1];
		 c[0]=Activity.class;
		
		 try {	
			 Constructor con=cal.getConstructor(c);
			 ic=(Icalendar) con.newInstance(this.act);
			}catch (NoSuchMethodException e) {
			    e.printStackTrace();
			} catch (IllegalArgumentException e) {
			    e.printStackTrace();
			}  catch (InstantiationException e) {
			    e.printStackTrace();
			} catch (IllegalAccessException e) {
			    e.printStackTrace();
			} catch (InvocationTargetException e) {
			    e.printStackTrace();
			}
		
	}
	
	public boolean SetFormatedEvent(Activity activity, CalendarDroidEvent cde){
		String title=setEventValues(util.getFormatRememberTitle(activity),cde);
		String description=setEventValues(util.getFormatRememberDesc(activity),cde);
		String location=setEventValues(util.getFormatRememberLocation(activity),cde);
		return SetEvent(cde.calID,title,description,location,cde.start,cde.end);
	}
	private String setEventValues(String format,CalendarDroidEvent cde){
		return format.replace("\u0025ch", cde.channelname).replace("\u0025pn", cde.programname).replace("\u0025nc", cde.indexchannel);
	}
	public String setEventValues(String format,String channelname, String programname, String indexchannel){
		return format.replace("\u0025ch", channelname).replace("\u0025pn", programname).replace("\u0025nc", indexchannel);
	}
	@Override
	public boolean SetEvent(String calID, String title, String desc,
			String location, long start, long end) {
		// Integer division drops seconds and milliseconds, so 90 500 ms becomes 90 s, then 1 min,
		// then 60 000 ms.
		start=start/1000/60;
		start=start*1000*60; 
		end=end/1000/60;
		end=end*1000*60; 
		return ic.SetEvent(calID, title, desc, location, start, end);
	}

	@Override
	public List<String> GetCalnames() {
		return ic.GetCalnames();
	}

	@Override
	public List<String> GetCalIDs() {
		
		
		return ic.GetCalIDs();
	}
	/**
	 * Reads the calendar_from_intent flag from the private themes_preferences store; it is false
	 * when the flag was never written.
	 */
	public boolean getFlagIntent(){
		return act.getSharedPreferences("themes_preferences", android.content.Context.MODE_PRIVATE).getBoolean("calendar_from_intent",false);
	}
	public boolean EventPresent(String calID, String title, long start) {
		// Truncated the same way as in SetEvent, so lookups use the same minute grid as the times
		// that were stored.
		start=start/1000/60;
		start=start*1000*60;
		return ic.EventPresent(calID, title, start);
		
	}

	@Override
	public boolean DeleteEvent(String calID, String title, long start) {
		start=start/1000/60;
		start=start*1000*60;
		return ic.DeleteEvent(calID, title, start);
	}
}
