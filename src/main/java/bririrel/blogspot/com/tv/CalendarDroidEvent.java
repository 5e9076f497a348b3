/*
 * A plain holder for one program's channel name, program name, channel index, time range and
 * target calendar.
 */
package bririrel.blogspot.com.tv;

public class CalendarDroidEvent {
	public String channelname;
	public String programname;
	public String indexchannel;
	public long start;
	public long end;
	public String calID;
}
