/*
 * Declares calendar operations: add, delete and look up events by title, calendar id and start
 * time, list calendar names and ids, and fetch calendars.
 */
package bririrel.blogspot.com.tv;

import java.util.List;

public interface Icalendar {
      // Insert calendar event
      public boolean SetEvent(String title,String Description,String Location,String calendar_id,long DTSTART, long DTEND);
      
      // Delete calendar event
      public boolean DeleteEvent(String title,String calendar_id,long DTSTART);
      
      public List<String> GetCalnames();

      public List<String> GetCalIDs();

      public boolean EventPresent(String title,String calendar_id,long DTSTART);//Event present?

      //Get google calendars
public boolean GetGcalendars();

}
