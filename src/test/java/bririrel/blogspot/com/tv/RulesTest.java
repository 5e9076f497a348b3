/*
 * Checks, one test per rule, the app's data classes without going through the screens: WorkData's
 * favourites string and parcel, category selection strings, Program's day files, dropping ended
 * programs and reading the server, channel search, DataHelper and its content provider, theme
 * mapping, calendar events, the dates list, the number dialog and the HTML export. JUnit makes a
 * new instance for each test, so each one starts from a fresh Host setup with storage mounted and
 * the calendar provider registered. The helpers event, at and program build in-memory listings.
 * Tests check these listings directly or save them to a day file first.
 */
package bririrel.blogspot.com.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bririrel.blogspot.com.tv.activities.ChDates;
import bririrel.blogspot.com.tv.activities.ExportActivity;
import bririrel.blogspot.com.tv.fragments.DialogInputNumber;

/** The rules the jobs rest on, grouped by the part that holds them. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Field initialisers run once per test instance, so the Host constructor's storage state and
	 * calendar authority are set before each test body.
	 */
	private final Host host = new Host();

	/**
	 * Builds one program row with the keys Program uses. The category goes under PROGRAMIMG and
	 * may be null, which the round-trip test expects to read back as "0".
	 */
	private static Map<String, Object> event(String id, String name, long start, long end, String category) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put(Program.PROGRAMID, id);
		m.put(Program.PROGRAMNAME, name);
		m.put(Program.PROGRAMTIME, start);
		m.put(Program.PROGRAMENDTIME, end);
		m.put(Program.PROGRAMIMG, category);
		return m;
	}

	/**
	 * Local-time milliseconds with GregorianCalendar's zero-based month, so at(2026, 11, 12, 9, 0)
	 * is 12 December 2026 at 09:00, the same day as the Calendar.DECEMBER form in program.
	 */
	private static long at(int year, int month, int day, int hour, int minute) {
		return new GregorianCalendar(year, month, day, hour, minute).getTimeInMillis();
	}

	/** A Program of one channel holding the given events, dated 12 December 2026. */
	private Program program(WorkData workdata, Map<String, Object>... events) {
		// The WorkData passed here comes with the Program, so a category selection set on it
		// beforehand is what DelEndProg filters by in its test.
		Program program = new Program(host.app, workdata);
		Map<String, Object> channel = new HashMap<String, Object>();
		channel.put(Program.CHANNELID, "1");
		channel.put(Program.CHANNELNAME, "Первый канал");
		channel.put(Program.CHANNELIMG, "logo/1.png");
		// channelData and programData are parallel lists: the channel at index 0 owns the event
		// list at programData index 0, which tests read as programData.get(0).
		program.channelData.add(channel);
		program.programData.add(new ArrayList<Map<String, Object>>(Arrays.asList(events)));
		// mDate names the day of the file; the round-trip test loads with saved.mDate, and the
		// export test moves it to save a second day.
		program.mDate = new java.util.Date(at(2026, Calendar.DECEMBER, 12, 12, 0));
		return program;
	}

	@Test
	public void workDataFavouritesAndParcel() {
		WorkData w = new WorkData();
		// Entries are %name%id joined by '.', so this string holds the ids 1, 2 and 3 in order.
		w.favorites = "%Первый канал%1.%Россия 1%2.%НТВ%3";
		assertEquals(Arrays.asList("1", "2", "3"), Arrays.asList(w.getFavChannelsArray()));
		assertEquals("1.2.3", w.getFavChannel());
		assertEquals("2", w.getIdByName("Россия 1"));
		assertEquals("3", w.getIdByName("НТВ"));

		// Region, calendar and one category are changed before parcelling, so the round trip is
		// checked on values that differ from a fresh WorkData.
		w.setNewRegion(new City("Новосибирск", 2360, 72));
		w.mCalendarID = "4";
		w.mCalendarName = "Работа";
		w.mCategoryList.get(2).checked = false;
		Parcel parcel = Parcel.obtain();
		w.writeToParcel(parcel, 0);
		// After writeToParcel the position sits at the end; it must go back to 0 before CREATOR
		// reads.
		parcel.setDataPosition(0);
		WorkData back = WorkData.CREATOR.createFromParcel(parcel);
		assertEquals(2360, back.getRegion());
		assertEquals(72, back.getParentRegion());
		assertEquals(w.favorites, back.favorites);
		assertEquals("4", back.mCalendarID);
		assertEquals("Работа", back.mCalendarName);
		// Categories are compared through getsel's one-string form rather than object by object.
		assertEquals(CategoryList.getsel(w.mCategoryList), CategoryList.getsel(back.mCategoryList));
	}

	@Test
	public void categorySelection() {
		ArrayList<Category> cats = new WorkData().mCategoryList;
		// Only four flags are given, yet getsel returns ten characters: the six categories not
		// named keep '1'.
		CategoryList.setsel(cats, "0101");
		assertEquals("0101111111", CategoryList.getsel(cats));
		// containandchecked needs a category with that code that is also checked: "999" matches
		// none, "139" is one that "0101" left unchecked, "138" one it left checked, and "0" also
		// gives false.
		assertFalse(CategoryList.containandchecked(cats, "0"));
		assertTrue(CategoryList.containandchecked(cats, "138"));
		assertFalse(CategoryList.containandchecked(cats, "139"));
		assertFalse(CategoryList.containandchecked(cats, "999"));
	}

	@Test
	public void programFileRoundTripKeepsEventsAndMarksMissingCategory() {
		// The second event has no category. After the save and load it must come back with "0"
		// under PROGRAMIMG, while the first event must come back equal field for field.
		Program saved = program(new WorkData(),
				event("11", "Новости", at(2026, 11, 12, 9, 0), at(2026, 11, 12, 9, 15), "5"),
				event("12", "Без жанра", at(2026, 11, 12, 9, 15), at(2026, 11, 12, 10, 0), null));
		assertTrue(saved.SaveProgramToFile());
		Program loaded = new Program(host.app, new WorkData());
		assertTrue(loaded.LoadProgramFromFile(saved.mDate));
		assertEquals(saved.channelData, loaded.channelData);
		assertEquals(saved.programData.get(0).get(0), loaded.programData.get(0).get(0));
		assertEquals("0", loaded.programData.get(0).get(1).get(Program.PROGRAMIMG));
		assertEquals("Без жанра", loaded.programData.get(0).get(1).get(Program.PROGRAMNAME));
		// The epoch has no saved day file, so LoadProgramFromFile returns false rather than
		// throwing.
		assertFalse(new Program(host.app, new WorkData()).LoadProgramFromFile(new java.util.Date(0)));
		// A data folder that does not exist yet lists no days.
		host.app.getSharedPreferences("themes_preferences", 0).edit().putInt("P_PATH", 2)
				.putString("save_prog_path", new File(host.app.getCacheDir(), "none").getPath()).commit();
		// These two preferences point the data folder at cacheDir/none, which is never created,
		// and the listing gives null rather than an empty list.
		assertEquals(null, Program.GetListOfEnableProg(host.app));
	}

	@Test
	public void delEndProgDropsEndedProgramsByZoneOffsetAndUncheckedCategories() {
		WorkData w = new WorkData();
		CategoryList.setsel(w.mCategoryList, "1101111111"); // films (138) shown, series (139) hidden
		Program p = program(w,
				event("1", "Утро", at(2026, 11, 12, 6, 0), at(2026, 11, 12, 9, 0), "141"),
				event("2", "Сериал", at(2026, 11, 12, 9, 0), at(2026, 11, 12, 10, 0), "139"),
				event("3", "Фильм", at(2026, 11, 12, 10, 0), at(2026, 11, 12, 12, 0), "138"));
		DataHelper db = new DataHelper(host.app);
		db.insert_zoneoffset("1", 2);
		// At 10:30 "Утро" ended at 9:00, which is 11:00 in the channel's zone (+2), so it stays.
		p.DelEndProg(new java.util.Date(at(2026, 11, 12, 10, 30)), db);
		// Сериал has not ended at 10:30 (it ends at 10:00, shifted to 12:00), yet it is dropped
		// because category 139 is unchecked. Фильм, 138, stays.
		assertEquals(2, p.programData.get(0).size());
		assertEquals("Утро", p.programData.get(0).get(0).get(Program.PROGRAMNAME));
		assertEquals("Фильм", p.programData.get(0).get(1).get(Program.PROGRAMNAME));
		// At 11:30 Утро's shifted end of 11:00 has passed, so it goes. Фильм ends at 12:00,
		// shifted to 14:00, and stays alone.
		p.DelEndProg(new java.util.Date(at(2026, 11, 12, 11, 30)), db);
		assertEquals(Arrays.asList("Фильм"), Arrays.asList(p.programData.get(0).get(0).get(Program.PROGRAMNAME)));
	}

	@Test
	public void serverDayRollsOverMidnightAndTakesInTheEveningBefore() {
		WorkData w = host.configure();
		Program p = new Program(host.app, w);
		long day = at(2026, 11, 12, 12, 0);
		// The test expects 0 together with filled lists, with channels in favourites order 1, 2, 4
		// as configure saved them.
		assertEquals(0, p.LoadProgramAndChannelFromServer(new java.util.Date(day)));
		assertEquals(Arrays.asList("1", "2", "4"), Arrays.asList(p.channelData.get(0).get(Program.CHANNELID),
				p.channelData.get(1).get(Program.CHANNELID), p.channelData.get(2).get(Program.CHANNELID)));
		List<Map<String, Object>> first = p.programData.get(0);
		// Rows 0 to 9 come from the 11th's listing, with row 9 at 00:30 rolled onto the 12th. Rows
		// 10 to 19 are the 12th's, and the last rolls onto the 13th.
		assertEquals(20, first.size());
		// The evening before comes first, in time order, then the day itself.
		assertEquals(at(2026, 11, 11, 5, 0), first.get(0).get(Program.PROGRAMTIME));
		assertEquals(at(2026, 11, 11, 21, 45), first.get(8).get(Program.PROGRAMTIME));
		assertEquals(at(2026, 11, 12, 0, 30), first.get(9).get(Program.PROGRAMTIME));
		assertEquals(at(2026, 11, 12, 5, 0), first.get(10).get(Program.PROGRAMTIME));
		// 00:30 after 21:45 is the next day; each program ends when the next one starts.
		assertEquals(at(2026, 11, 13, 0, 30), first.get(19).get(Program.PROGRAMTIME));
		assertEquals(at(2026, 11, 13, 0, 30), first.get(18).get(Program.PROGRAMENDTIME));
		// The last row has no next start to end at, yet it still ends ten minutes after its start:
		// 00:30 to 00:40.
		assertEquals(at(2026, 11, 13, 0, 40), first.get(19).get(Program.PROGRAMENDTIME));

		// 25 favourites take two requests; the second one still asks for the day before. A start at
		// midnight stays on its own day.
		StringBuilder favourites = new StringBuilder("%Первый канал%1");
		// Builds 25 favourites: channel 1, the 23 ids 100 to 122, then channel 7 last, so channel
		// 7 falls into the second request.
		for (int i = 100; i < 123; i++)
			favourites.append(".%Нет%").append(i);
		w.favorites = favourites.append(".%Ночное кино%7").toString();
		w.setNewRegion(new City("Тест", 9300, 73));
		assertEquals(0, p.LoadProgramAndChannelFromServer(new java.util.Date(day)));
		// Channel 7 sits at index 1, so none of the ids 100 to 122 got a channelData entry between
		// it and channel 1.
		assertEquals("7", p.channelData.get(1).get(Program.CHANNELID));
		List<Map<String, Object>> night = p.programData.get(1);
		assertEquals(4, night.size());
		// A start at exactly 00:00 on the 11th stays on the 11th instead of being pushed a day on
		// as a rollover.
		assertEquals(at(2026, 11, 11, 0, 0), night.get(0).get(Program.PROGRAMTIME));
		// Expected id arithmetic for 11 December 2026: epoch day 20798, modulo 10000 is 798, times
		// 100000 plus 700 gives 79800700.
		assertEquals(String.valueOf((java.time.LocalDate.of(2026, 12, 11).toEpochDay() % 10000) * 100000 + 700),
				night.get(0).get(Program.PROGRAMID));
		// The 12th's midnight start likewise stays on the 12th.
		assertEquals(at(2026, 11, 12, 0, 0), night.get(2).get(Program.PROGRAMTIME));
	}

	@Test
	public void channelSearchPrefersExactNameThenPrefixElseMinusOne() {
		ArrayList<ProgramItem> rows = new ArrayList<ProgramItem>();
		for (String name : new String[] { "Первый канал", "Россия 24", "Россия" })
			rows.add(new ProgramItem("1", "0", 0, "x", name, "1", 0));
		Handler handler = new Handler(Looper.getMainLooper());
		SearchChThread exact = new SearchChThread(handler, "россия", rows);
		// run is called directly, so the search happens on this thread and position is set when
		// the call returns.
		exact.run();
		// An exact, case-insensitive match wins even though "Россия 24" at index 1 also starts
		// with the text: "россия" gives index 2.
		assertEquals(2, exact.position);
		SearchChThread prefix = new SearchChThread(handler, "росс", rows);
		prefix.run();
		// With no exact match, the first name starting with "росс" is taken: "Россия 24" at index
		// 1.
		assertEquals(1, prefix.position);
		SearchChThread none = new SearchChThread(handler, "нтв", rows);
		none.run();
		assertEquals(-1, none.position);
	}

	@Test
	public void dataHelperIndexUpsertOffsetAddAndSentinel() {
		DataHelper db = new DataHelper(host.app);
		// An unknown channel reads as MAXNUMBERCHANNEL. A second insert_index for the same id
		// replaces the first, so 8 is read back, not 3.
		assertEquals(DataHelper.MAXNUMBERCHANNEL, db.getindex("5"));
		db.insert_index("5", 3);
		db.insert_index("5", 8);
		assertEquals(8, db.getindex("5"));
		db.deleteIndex("5");
		// After deleteIndex the lookup again gives the fallback, written here as the literal
		// 10000.
		assertEquals(10000, db.getindex("5"));
		assertEquals(0, db.getZoneOffset("5"));
		// add_zoneoffset adds to the stored value, starting from 0 for a channel with none: 0 + 2
		// − 3 = −1.
		db.add_zoneoffset("5", 2);
		db.add_zoneoffset("5", -3);
		assertEquals(-1, db.getZoneOffset("5"));
		// deleteZoneOffset takes the id as an int, while the getters and adders take it as a
		// String.
		db.deleteZoneOffset(5);
		assertEquals(0, db.getZoneOffset("5"));
	}

	@Test
	public void detailsProviderRowUrisAndUnknownUri() {
		new DataHelper(host.app).insert_index("5", 3);
		// A row URI ends in the channel id; the query returns that channel's indx column, which
		// holds 3 here.
		Uri row = Uri.withAppendedPath(DetailsDBProvider.CONTENT_URI_TABLE_SORT, "5");
		try (Cursor c = host.app.getContentResolver().query(row, new String[] { "indx" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(3, c.getInt(0));
		}
		// The row holds indx 3, so deleting with indx=4 removes nothing. Without a clause the row
		// goes, and getindex falls back to MAXNUMBERCHANNEL.
		assertEquals(0, host.app.getContentResolver().delete(row, "indx=?", new String[] { "4" }));
		assertEquals(1, host.app.getContentResolver().delete(row, null, null));
		assertEquals(DataHelper.MAXNUMBERCHANNEL, new DataHelper(host.app).getindex("5"));
		try {
			// A path the provider does not match must raise IllegalArgumentException; fail() runs
			// only if the query returns.
			host.app.getContentResolver().query(Uri.parse("content://" + DetailsDBProvider.AUTHORITY + "/nothing"),
					null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void channelListChecksFavouritesByWholeId() {
		WorkData w = host.configure();
		// Only channel 2 is a favourite, so exactly one of the six loaded channels may be checked,
		// matched on the whole id string.
		w.favorites = "%Россия 1%2";
		Setupparc setup = new Setupparc(host.app, w);
		assertTrue(setup.LoadListChannels());
		assertEquals(6, setup.channelList.size());
		// The channel id is the assertion message, so a failure names the wrongly checked channel.
		for (SetupChannel channel : setup.channelList)
			assertEquals(channel.id, channel.id.equals("2"), channel.checked);
	}

	@Test
	public void themeAndTextSizeMapping() {
		android.content.SharedPreferences.Editor ed = host.app.getSharedPreferences(util.SHARED_PREFERENCES_NAME, 0).edit();
		// With nothing stored, the theme is Theme_Light14.
		assertEquals(R.style.Theme_Light14, util.getThemeID(host.app.getApplicationContext()));
		// The stored base theme and text size together pick one style: Theme_Black with size 30
		// gives Theme_Black30.
		ed.putInt(util.THEME_RESID_ID, android.R.style.Theme_Black).putInt(util.TEXT_SIZE, 30).commit();
		assertEquals(R.style.Theme_Black30, util.getThemeID(host.app.getApplicationContext()));
		ed.putInt(util.THEME_RESID_ID, R.style.DarkTheme14).putInt(util.TEXT_SIZE, 25).commit();
		// Size 25 does not map to a size-25 style: DarkTheme14 with 25 gives DarkTheme10.
		assertEquals(R.style.DarkTheme10, util.getThemeID(host.app.getApplicationContext()));
		// A theme id the mapping does not know falls back to the black family: 12345 with size 16
		// gives Theme_Black14.
		ed.putInt(util.THEME_RESID_ID, 12345).putInt(util.TEXT_SIZE, 16).commit();
		assertEquals(R.style.Theme_Black14, util.getThemeID(host.app.getApplicationContext()));
	}

	@Test
	public void calendarCutsTimesToMinutesAndFillsPlaceholders() {
		android.app.Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The expected title "3. Сегодня (НТВ)" shows %nc filled with the channel index, %pn with
		// the program name and %ch with the channel name.
		util.setFormatRememberTitle(activity, "%nc. %pn (%ch)");
		CalendarDroid calendar = new CalendarDroid(activity);
		CalendarDroidEvent e = new CalendarDroidEvent();
		e.channelname = "НТВ";
		e.programname = "Сегодня";
		e.indexchannel = "3";
		e.calID = "1";
		// Start 60000·1000 + 59999 ms and end 60000·1030 + 1 ms are both cut to whole minutes:
		// stored as 60000·1000 and 60000·1030.
		e.start = 60000 * 1000 + 59999;
		e.end = 60000 * 1030 + 1;
		// A reminder for some other event (id 99) is inserted first, so deleting this event can be
		// checked to remove only its own reminder.
		Uri reminders = Uri.parse("content://com.android.calendar/reminders");
		android.content.ContentValues other = new android.content.ContentValues();
		other.put("event_id", 99);
		host.app.getContentResolver().insert(reminders, other);
		assertTrue(calendar.SetFormatedEvent(activity, e));
		try (Cursor c = host.app.getContentResolver().query(Uri.parse("content://com.android.calendar/events"),
				new String[] { "title", "dtstart", "dtend", "description" }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("3. Сегодня (НТВ)", c.getString(0));
			assertEquals(60000L * 1000, c.getLong(1));
			assertEquals(60000L * 1030, c.getLong(2));
			// The description holds the channel name alone.
			assertEquals("НТВ", c.getString(3));
		}
		assertTrue(calendar.EventPresent("1", "3. Сегодня (НТВ)", e.start));
		// A start one millisecond past the stored minute still finds the event to delete.
		assertTrue(calendar.DeleteEvent("1", "3. Сегодня (НТВ)", 60000L * 1000 + 1));
		assertFalse(calendar.EventPresent("1", "3. Сегодня (НТВ)", e.start));
		// The event's reminder went with it; another event's reminder stays.
		try (Cursor c = host.app.getContentResolver().query(reminders, new String[] { "event_id" }, null, null, null)) {
			assertEquals(1, c.getCount());
			assertTrue(c.moveToFirst());
			assertEquals(99, c.getInt(0));
		}
	}

	@Test
	public void datesOfferedRunToTheEndOfTheWeek() {
		// Wednesday 9 December 2026: that day and the four to Sunday.
		ChDates dates = Robolectric.buildActivity(ChDates.class, new Intent().putExtra("date",
				at(2026, 11, 9, 12, 0))).setup().get();
		ListView list = (ListView) dates.findViewById(R.id.listView1);
		// Five entries; the last is 13 December at the same 12:00 as the date passed in.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(at(2026, 11, 13, 12, 0), ((ProgramFileItem) list.getAdapter().getItem(4)).date.getTime());
	}

	@Test
	public void numberDialogDropsPlusAndIgnoresALoneMinus() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final List<String> answers = new ArrayList<String>();
		// "+5" is answered as "5", a lone "-" produces no answer at all, and "-2" passes through
		// unchanged.
		for (String typed : new String[] { "+5", "-", "-2" }) {
			DialogInputNumber dialog = new DialogInputNumber();
			Bundle args = new Bundle();
			args.putInt("key", 4);
			args.putString("title", "?");
			dialog.setArguments(args);
			dialog.setOnClickListener((key, value) -> answers.add(value));
			dialog.show(activity.getSupportFragmentManager(), "n");
			// Idling runs the pending fragment transaction, so the dialog is showing before
			// getLatestDialog reads it.
			Host.idle();
			AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
			Host.find(shown.getWindow().getDecorView(), EditText.class).setText(typed);
			shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Host.idle();
		}
		assertEquals(Arrays.asList("5", "-2"), answers);
	}

	@Test
	public void exportKeepsSixToSixAndSkipsRepeatedStartTimes() throws Exception {
		WorkData w = host.configure();
		// Events 2 and 3 share the 07:00 start, so only Утро is exported. 05:30 is before the
		// day's 06:00 and the 13th's 07:00 is after the next 06:00, so both are cut.
		assertTrue(program(w,
				event("1", "Ночь до", at(2026, 11, 12, 5, 30), at(2026, 11, 12, 7, 0), "141"),
				event("2", "Утро", at(2026, 11, 12, 7, 0), at(2026, 11, 12, 7, 0), "141"),
				event("3", "Утро повтор", at(2026, 11, 12, 7, 0), at(2026, 11, 12, 9, 0), "141"),
				event("4", "Ночное кино", at(2026, 11, 13, 1, 0), at(2026, 11, 13, 3, 0), "138"),
				event("5", "Следующее утро", at(2026, 11, 13, 7, 0), at(2026, 11, 13, 8, 0), "141")).SaveProgramToFile());
		// The last day of a month keeps the night after it only.
		Program monthEnd = program(w,
				event("6", "Вечер", at(2026, 11, 31, 20, 0), at(2026, 11, 31, 23, 0), "141"),
				event("7", "Новогодняя ночь", at(2027, 0, 1, 1, 0), at(2027, 0, 1, 3, 0), "138"),
				event("8", "Через ночь", at(2027, 0, 2, 2, 0), at(2027, 0, 2, 3, 0), "138"));
		// mDate moves to 31 December, so this listing saves as a second day file.
		monthEnd.mDate = new java.util.Date(at(2026, 11, 31, 12, 0));
		assertTrue(monthEnd.SaveProgramToFile());
		// Turning the screen while the first day is asked for closes the screen.
		org.robolectric.android.controller.ActivityController<ExportActivity> turned = Robolectric.buildActivity(
				ExportActivity.class, new Intent().putExtra("workdata", w)).setup();
		turned.recreate();
		assertTrue(turned.get().isFinishing());
		android.app.Activity export = Robolectric.buildActivity(ExportActivity.class,
				new Intent().putExtra("workdata", w)).setup().get();
		// The two dialog choices lead to a file named for 12 to 31 December, the two saved days.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Host.waitFor(export::isFinishing, 10000);
		File html = new File(Setupparc.GetPathToData(host.app), "ListTV_12122026_31122026.html");
		// The export is read back as windows-1251, the encoding its Cyrillic text is checked in.
		String text = new String(java.nio.file.Files.readAllBytes(html.toPath()), "windows-1251");
		assertTrue(text.contains("Суббота. 12 Декабря. Первый канал"));
		assertTrue(text.contains("<pre>\r\n07:00  Утро\r\n01:00  Ночное кино\r\n</pre>"));
		// On 31 December only the night up to 1 January 06:00 is kept; the 2 January 02:00 event
		// is not.
		assertTrue(text.contains("<pre>\r\n20:00  Вечер\r\n01:00  Новогодняя ночь\r\n</pre>"));
	}
}
