/*
 * Carries out the option picked in a dialog for one program in ProgramActivity. The program is
 * found through the activity's current group position, used as the channel index into channelData
 * and programData, and its child position, used as the program within that channel. Option 0 opens
 * the details screen, 1 shares a text summary, 2 runs the in-app search, 3 adds or removes a
 * calendar event, and 4 starts a web search. Times are shifted by the channel's hour offset before
 * they are shown or stored. Dialog 5 is removed at the end, except when an existing calendar event
 * is found, because that branch returns early.
 */
package bririrel.blogspot.com.tv;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import bririrel.blogspot.com.tv.activities.ProgramActivity;
import bririrel.blogspot.com.tv.activities.SearchActivity;
import bririrel.blogspot.com.tv.activities.ViewerProgramActivity;

public class ProgramClickListener implements
		DialogInterface.OnClickListener
{
	private ProgramActivity programActivity;
	private Program program;
	private boolean mMode;

	private DataHelper mDb;
	final WorkData workdata;
	/**
	 * Reused to take the hour and minute of the shifted start and end times when sharing.
	 */
	private Calendar calendar;

	public ProgramClickListener(ProgramActivity context, WorkData workdata,
			Program data, DataHelper db, boolean mode)
	{
		programActivity = context;
		this.workdata = workdata;
		program = data;
		mDb = db;
		mMode = mode;
		calendar = Calendar.getInstance();
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Both positions are read from the activity when the option is clicked, so they refer to
		// the program most recently selected there.
		int childposition = programActivity.getChildPosition();
		int groupposition = programActivity.getGroupPosition();
		programActivity.getDate();
		String name_program;

		switch (which)
		{
			case 0:// open the program details
				Intent intent = new Intent();
				intent.setClass(programActivity, ViewerProgramActivity.class);
				// Passes every field the details screen needs, including the raw unshifted start
				// and end times.
				intent.putExtra("workdata", workdata);
				intent.putExtra("programname",
						(String) program.programData.get(groupposition)
								.get(childposition).get("programname"));
				intent.putExtra("programID",
						(String) program.programData.get(groupposition)
								.get(childposition).get("programID"));
				intent.putExtra("programIMG",
						(String) program.programData.get(groupposition)
								.get(childposition).get("programIMG"));
				intent.putExtra("programtime",
						(Long) program.programData.get(groupposition)
								.get(childposition).get("programtime"));
				intent.putExtra("channelimg",
						(String) program.programData.get(groupposition)
								.get(childposition).get("channelimg"));
				intent.putExtra("channelname",
						(String) program.channelData.get(groupposition).get("channelname"));
				intent.putExtra("channelid",
						(String) program.channelData.get(groupposition).get("channelid"));
				intent.putExtra("ENDTIME",
						(Long) program.programData.get(groupposition)
								.get(childposition).get("programENDtime"));
				// With request code 90, the result comes back to ProgramActivity's
				// onActivityResult.
				programActivity.startActivityForResult(intent, 90);
				break;
			case 1:// share with friends

				String channelid = (String) program.channelData.get(groupposition)
						.get("channelid");
				// Converts the channel's hour offset to milliseconds, just as NowAdapter does.
				int zoneOffset = mDb.getZoneOffset(channelid) * 1000 * 60 * 60;

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// Builds lines of the form "<name label>: <program>. ", "<channel label>:
				// <channel>. ", "<time label>: H:MM - H:MM", then the date, using the platform
				// line separator.
				StringBuilder sb = new StringBuilder(
						programActivity.getString(R.string.name)).append(": ")
						.append(program.programData.get(groupposition)
								.get(childposition).get("programname"))
						.append(". ").append(System.getProperty("line.separator"))
						.append(programActivity.getString(R.string.channel))
						.append(": ")
						.append(program.channelData.get(groupposition)
								.get("channelname")).append(". ")
						.append(System.getProperty("line.separator"))
						.append(programActivity.getString(R.string.time))
						.append(": ");

				long longTime = (Long) program.programData.get(groupposition)
						.get(childposition).get("programtime");
				// Adds the offset so that the shared time matches the time shown in the lists.
				Date tmpDate = new Date(longTime + zoneOffset);
				calendar.setTime(tmpDate);

				// Minutes are padded to two digits, so 9:05 appears as "9:05".
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minutes = calendar.get(Calendar.MINUTE);
				sb.append(hour)
						.append(':')
						.append(String.format("%02d", minutes))
						.append(" - ");

				long endTime = (Long) program.programData.get(groupposition)
						.get(childposition).get("programENDtime");
				tmpDate = new Date(endTime + zoneOffset);
				calendar.setTime(tmpDate);

				hour = calendar.get(Calendar.HOUR_OF_DAY);
				minutes = calendar.get(Calendar.MINUTE);
				sb.append(hour)
						.append(':')
						.append(String.format("%02d", minutes))
						.append(System.getProperty("line.separator"))
						.append(programActivity.getString(R.string.date))
						.append(": ")
						.append(DateFormat.format("dd MMMM, EEEEE. ", new Date(longTime + zoneOffset)));

				sendIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
				sendIntent.setType("text/plain");
				programActivity.startActivity(Intent.createChooser(sendIntent,
						programActivity.getString(R.string.share)));
				break;
			case 3:// добавить в календарь
				// Works as a toggle: if a matching event exists it is deleted, otherwise a new
				// event is created.
				CalendarDroidEvent event = new CalendarDroidEvent();
				CalendarDroid droidcalendar = new CalendarDroid(
						programActivity);

				event.channelname = (String) program.channelData.get(groupposition)
						.get("channelname");

				channelid = (String) program.channelData.get(groupposition)
						.get("channelid");
				zoneOffset = mDb.getZoneOffset(channelid) * 1000 * 60 * 60;

				event.programname = (String) program.programData.get(groupposition)
						.get(childposition).get("programname");
				int inode = mDb.getindex(channelid);
				event.indexchannel = ((inode == DataHelper.MAXNUMBERCHANNEL) ? "" : String
						.valueOf(inode));
				// Start and end are shifted so the event matches the displayed times; the shifted
				// start is also the key that EventPresent and DeleteEvent use.
				long start = (Long) program.programData.get(groupposition)
						.get(childposition).get("programtime") + zoneOffset;
				long end = (Long) program.programData.get(groupposition)
						.get(childposition).get("programENDtime") + zoneOffset;
				event.calID = workdata.mCalendarID;
				event.end = end;
				event.start = start;

				String title = util
						.getFormatRememberTitle(programActivity);

				// An event matches by its title, channel name, program name, channel index and
				// start time.
				if (droidcalendar.EventPresent(workdata.mCalendarID,
						droidcalendar.setEventValues(title,
								event.channelname, event.programname,
								event.indexchannel), event.start))
				{

					if (droidcalendar.DeleteEvent(workdata.mCalendarID,
							droidcalendar.setEventValues(title, event.channelname,
									event.programname, event.indexchannel),
							event.start))
					{
						Toast.makeText(programActivity,
								programActivity.getString(R.string.delete_event_ok),
								Toast.LENGTH_LONG).show();
						
						// Redraws the list so that the row's bell icon disappears.
						programActivity.expandableListView.invalidateViews();
					}
					// Returns before removeDialog(5), so on this path the dialog is not removed
					// here.
					return;
				}
				else if (droidcalendar.SetFormatedEvent(programActivity, event))
				{
					Toast.makeText(programActivity,
							programActivity.getString(R.string.eventadded), Toast.LENGTH_LONG)
							.show();
				}
				
				programActivity.expandableListView.invalidateViews();
				break;
			case 4:// искать в интернете
				// Starts the system web search action with the program name as its "query" extra.
				intent = new Intent("android.intent.action.WEB_SEARCH");
				intent.putExtra(
						"query",
						(String) program.programData.get(groupposition)
								.get(childposition).get("programname"));
				programActivity.startActivity(intent);
				break;
			case 2:
				// Opens the in-app SearchActivity with the program name, using the standard search
				// action and the "query" key.
				name_program = (String) program.programData.get(groupposition)
						.get(childposition).get("programname");
				intent = new Intent(programActivity.getApplicationContext(),
						SearchActivity.class);
				// SearchManager.QUERY
				intent.putExtra("query", name_program);
				intent.setAction("android.intent.action.SEARCH");
				programActivity.startActivity(intent);
				break;
		}

		// Removes dialog 5 after every option except the branch that deletes a calendar event.
		programActivity.removeDialog(5);
	}
}
