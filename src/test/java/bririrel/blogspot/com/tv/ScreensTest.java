/*
 * Drives the app's screens end to end through Host. A test typically saves settings with configure
 * and downloads today's listing through the download service. It then launches or starts a screen
 * and calls pump to start whatever that screen asks for. Loads run in the background, so each test
 * waits with Host.waitFor on a visible effect, such as a list becoming visible or an adapter being
 * set, before reading views, adapters, toasts, started intents or calendar rows. Several tests set
 * util.CLOSE_BANNERS in the shared preferences to move from the refused path to the allowed one.
 */
package bririrel.blogspot.com.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;
import java.util.Map;

import bririrel.blogspot.com.tv.activities.AboutActivity;
import bririrel.blogspot.com.tv.activities.ChannelBoardActivity;
import bririrel.blogspot.com.tv.activities.ExportActivity;
import bririrel.blogspot.com.tv.activities.FormatRememberActivity;
import bririrel.blogspot.com.tv.activities.ListCityActivity;
import bririrel.blogspot.com.tv.activities.ListProgramActivity;
import bririrel.blogspot.com.tv.activities.NowActivity;
import bririrel.blogspot.com.tv.activities.ProgramActivity;
import bririrel.blogspot.com.tv.activities.SearchActivity;
import bririrel.blogspot.com.tv.activities.ViewerProgramActivity;

/** The screens a user reaches once a day is downloaded: jobs 1 and 5 to 16. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * The events table of the calendar authority Host registers; events() counts its rows by
	 * title.
	 */
	private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
	private final Host host = new Host();
	/**
	 * Set by downloadToday or by a test's own configure call; later reads of it rely on one of
	 * these having run.
	 */
	private WorkData workdata;

	private void downloadToday() {
		workdata = host.configure();
		// Downloads today only; the search test downloads tomorrow separately.
		host.download(workdata, false, new Date().getTime());
	}

	private void startWith(int screen) {
		// The launcher picks its first screen from this stored number; the first test expects 2 to
		// open ChannelBoardActivity.
		host.app.getSharedPreferences(util.SHARED_PREFERENCES_NAME, 0).edit().putInt("startactivity", screen).commit();
	}

	/** The tree at 8:00 of today. */
	private ProgramActivity tree() {
		downloadToday();
		ProgramActivity activity = (ProgramActivity) host.launch();
		// The start loads the current time first; the tree at 8:00 is the load after it.
		Host.waitFor(() -> activity.expandableListView.getVisibility() == View.VISIBLE, 10000);
		ExpandableListAdapter now = activity.expandableListView.getExpandableListAdapter();
		// onTimeSet starts a new load. The list is already visible, so the wait below detects the
		// load's end by the adapter object changing.
		activity.onTimeSet(8, 0);
		Host.waitFor(() -> activity.expandableListView.getExpandableListAdapter() != now, 10000);
		return activity;
	}

	/**
	 * Finds a program's row by name within one channel group; a missing name fails the test with
	 * that name as the message.
	 */
	private static int child(ExpandableListAdapter adapter, int group, String name) {
		for (int i = 0; i < adapter.getChildrenCount(group); i++)
			if (name.equals(((Map<?, ?>) adapter.getChild(group, i)).get(Program.PROGRAMNAME)))
				return i;
		throw new AssertionError(name);
	}

	private ViewerProgramActivity openIronyOfFate(ProgramActivity activity) {
		int c = child(activity.expandableListView.getExpandableListAdapter(), 0, "Ирония судьбы");
		// Clicking the child asks for the viewer; pump starts it and returns it as the foreground.
		activity.onChildClick(activity.expandableListView, null, 0, c, 0);
		return (ViewerProgramActivity) host.pump();
	}

	private int events(String title) {
		// Counts calendar rows whose title matches exactly.
		try (Cursor cursor = host.app.getContentResolver().query(EVENTS, null, "title=?", new String[] { title }, null)) {
			return cursor.getCount();
		}
	}

	@Test
	public void launcherOpensTheSavedStartScreen() {
		host.configure();
		startWith(2);
		assertTrue(host.launch() instanceof ChannelBoardActivity);
	}

	@Test
	public void nowListShowsWhatIsOnAirAndFindsAChannel() {
		downloadToday();
		startWith(1);
		// search_editTxt makes the search field visible, which is asserted below.
		host.app.getSharedPreferences(util.SHARED_PREFERENCES_NAME, 0).edit().putBoolean("search_editTxt", true).commit();
		NowActivity activity = (NowActivity) host.launch();
		// The list fills in the background after the time is set, hence the wait for a non-empty
		// adapter.
		activity.onTimeSet(8, 0);
		ListView list = (ListView) activity.findViewById(R.id.ListView);
		Host.waitFor(() -> list.getAdapter().getCount() > 0, 10000);
		// Two programs a channel (p_numberprog), from the one on air at 8:00.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("Доброе утро", ((ProgramItem) list.getAdapter().getItem(0)).PROGRAMNAME);
		EditText search = (EditText) activity.findViewById(R.id.search_editTxt);
		assertEquals(View.VISIBLE, search.getVisibility());
		search.setText("Культура");
		// Typing a channel name moves the selection to that channel's first row; the wait ends
		// once the selection leaves row 0.
		Host.waitFor(() -> list.getSelectedItemPosition() > 0, 5000);
		assertEquals("Культура", ((ProgramItem) list.getAdapter().getItem(list.getSelectedItemPosition())).CHANNELNAME);
	}

	@Test
	public void boardOpensAChannelOnlyWithThePaidFlag() {
		downloadToday();
		startWith(2);
		ChannelBoardActivity activity = (ChannelBoardActivity) host.launch();
		GridView grid = (GridView) activity.findViewById(R.id.gridlayout);
		Host.waitFor(() -> grid.getAdapter() != null, 10000);
		// One tile per favourite, so three.
		assertEquals(3, grid.getAdapter().getCount());
		// Without the paid flag, the click on tile 2 only shows a toast and starts no activity.
		grid.performItemClick(null, 2, 0);
		assertEquals(host.app.getString(R.string.notchannelboard), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).peekNextStartedActivity());

		// With CLOSE_BANNERS true, the same click starts the list for Культура, the third
		// favourite.
		host.app.getSharedPreferences(util.SHARED_PREFERENCES_NAME, 0).edit().putBoolean(util.CLOSE_BANNERS, true).commit();
		grid.performItemClick(null, 2, 0);
		Activity list = host.pump();
		assertTrue(list instanceof ListProgramActivity);
		assertEquals("Культура", ((TextView) list.findViewById(R.id.channelname)).getText().toString());

		// Brought back from saved state, the list still shows the channel's programs.
		android.os.Bundle state = new android.os.Bundle();
		// One fresh instance saves its state and another is set up from that bundle, so the check
		// does not depend on the list opened above.
		Robolectric.buildActivity(ListProgramActivity.class, list.getIntent()).setup().saveInstanceState(state);
		Activity restored = Robolectric.buildActivity(ListProgramActivity.class, list.getIntent()).setup(state).get();
		assertEquals(View.VISIBLE, restored.findViewById(R.id.listView).getVisibility());

		// A new category choice keeps the channel picked by touch.
		list.finish();
		// Request code 345 with a category list is the result the board handles; afterwards
		// current_index_channel must still be 2, the tile clicked.
		shadowOf(activity).callOnActivityResult(345, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("cat", workdata.mCategoryList));
		assertEquals(2, util.current_index_channel);
	}

	@Test
	public void aDayThatFailsToLoadLeavesTheOtherDaysShown() throws Exception {
		ProgramActivity activity = tree();
		Date tomorrow = new Date(System.currentTimeMillis() + 24 * 3600000L);
		// Tomorrow's day file is overwritten with bytes that cannot be read as a listing.
		java.nio.file.Files.write(new File(Setupparc.GetPathToData(host.app), Program.getDateFormatted(tomorrow) + ".tv").toPath(),
				"broken".getBytes());
		View right = activity.findViewById(R.id.right_btn);
		right.performClick();
		// Moving right fails to load: the list is hidden, yet the button is enabled again, so the
		// user can still leave that day.
		Host.waitFor(() -> right.isEnabled() && activity.expandableListView.getVisibility() != View.VISIBLE, 10000);
		activity.findViewById(R.id.left_btn).performClick();
		// Going back left shows today's list again.
		Host.waitFor(() -> activity.expandableListView.getVisibility() == View.VISIBLE, 10000);
	}

	@Test
	public void channelHeaderOpensThatChannelsPrograms() {
		ProgramActivity activity = tree();
		ExpandableListAdapter adapter = activity.expandableListView.getExpandableListAdapter();
		// Group 1 is the second favourite, Россия 1; its header view is built straight from the
		// adapter and its frame is clicked.
		View group = adapter.getGroupView(1, false, null, activity.expandableListView);
		group.findViewById(R.id.frameLayout1).performClick();
		Activity list = host.pump();
		assertTrue(list instanceof ListProgramActivity);
		ListView programs = (ListView) list.findViewById(R.id.listView);
		assertEquals("Россия 1", ((TextView) list.findViewById(R.id.channelname)).getText().toString());
		// The whole day of that channel, the evening before included.
		assertEquals(20, programs.getAdapter().getCount());
		// Row 10 is the day's own first program, after ten rows from the evening before.
		assertEquals("Утро России", ((Map<?, ?>) programs.getAdapter().getItem(10)).get(Program.PROGRAMNAME));
	}

	@Test
	public void detailsShowAnnotationAndAsManyPicturesAsSet() {
		// The picture count preference is stored as a string; the viewer must then hold exactly
		// two pictures.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("prefNumberPics", "2").commit();
		ViewerProgramActivity viewer = openIronyOfFate(tree());
		assertEquals("Ирония судьбы", ((TextView) viewer.findViewById(R.id.name)).getText().toString());
		assertEquals("Первый канал", ((TextView) viewer.findViewById(R.id.channelname)).getText().toString());
		// The time text starts with start and end, crossing midnight to 00:30.
		assertTrue(((TextView) viewer.findViewById(R.id.time)).getText().toString().startsWith("21:45 - 00:30"));
		LinearLayout pictures = (LinearLayout) viewer.findViewById(R.id.pictures);
		Host.waitFor(() -> pictures.getChildCount() == 2, 10000);
		String annotation = ((TextView) viewer.findViewById(R.id.annotation)).getText().toString();
		for (String part : new String[] { "Режиссёр: Эльдар Рязанов", "Андрей Мягков, Барбара Брыльска",
				"Жанр: комедия, мелодрама", "Производство: Мосфильм", "Страна: СССР", "Год: 1975", "друзья ходят в баню" })
			assertTrue(annotation, annotation.contains(part));
	}

	@Test
	public void detailsOfAnUnknownProgramShowTheErrorText() {
		workdata = host.configure();
		// A program id the data does not hold; the annotation must end up as the annotation_error
		// text.
		Activity viewer = host.start(new Intent(host.app, ViewerProgramActivity.class).putExtra("workdata", workdata)
				.putExtra("programID", "999999").putExtra("programname", "?").putExtra("channelid", "1")
				.putExtra("channelname", "Первый канал"));
		TextView annotation = (TextView) viewer.findViewById(R.id.annotation);
		Host.waitFor(() -> annotation.getText().toString().equals(host.app.getString(R.string.annotation_error)), 10000);
	}

	@Test
	public void programDialogItemsDoWhatTheySay() {
		ProgramActivity activity = tree();
		// Channel 1 at +3 hours, which shapes the shared text checked for item 1.
		new DataHelper(host.app).insert_zoneoffset("1", 3);
		int c = child(activity.expandableListView.getExpandableListAdapter(), 0, "Ирония судьбы");
		// Expected outcome for each dialog item: an activity class, an intent action, or null
		// where the item adds a calendar event and starts nothing.
		String[] actions = { ViewerProgramActivity.class.getName(), Intent.ACTION_CHOOSER, SearchActivity.class.getName(), null,
				"android.intent.action.WEB_SEARCH" };
		for (int item = 0; item < actions.length; item++) {
			// Group and child are set again before each dialog, so every item acts on the same
			// program.
			activity.setGroupPosition(0);
			activity.setChildPosition(c);
			activity.showDialog(ProgramActivity.DIALOG_CLICKPROG);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			Intent started = shadowOf(host.app).getNextStartedActivity();
			if (actions[item] == null) {
				assertNull(started);
				assertEquals(1, events("ТВ Первый канал Ирония судьбы"));
			} else if (started.getComponent() != null)
				assertEquals(actions[item], started.getComponent().getClassName());
			else
				assertEquals(actions[item], started.getAction());
			if (item == 1) {
				// 21:45 at +3 is 0:45 of the next day, and the date says so.
				long start = (Long) ((Map<?, ?>) activity.expandableListView.getExpandableListAdapter().getChild(0, c)).get(Program.PROGRAMTIME);
				String text = ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
				assertTrue(text, text.contains("0:45 - 3:30"));
				assertTrue(text, text.endsWith(DateFormat.format("dd MMMM, EEEEE. ", start + 3 * 3600000).toString()));
			}
			// In-app search (item 2) and web search (item 4) both carry the program name as
			// "query".
			if (item == 2)
				assertEquals("Ирония судьбы", started.getStringExtra("query"));
			if (item == 4)
				assertEquals("Ирония судьбы", started.getStringExtra("query"));
		}
	}

	@Test
	public void searchListsEachProgramOnceUnderItsDayAndChannel() {
		downloadToday();
		long today = new Date().getTime(), day = 24L * 3600 * 1000;
		// Tomorrow is downloaded too, and its file also holds today's evening. The search must not
		// list those programs twice.
		host.download(workdata, false, today + day);
		SearchActivity search = (SearchActivity) host.start(new Intent(host.app, SearchActivity.class)
				.setAction(Intent.ACTION_SEARCH).putExtra("query", "Вести"));
		ListView list = (ListView) search.findViewById(R.id.listView);
		Host.waitFor(() -> list.getAdapter() != null, 10000);
		// Each day's file also holds the day before: no day before, no program twice.
		SearchListAdapter adapter = (SearchListAdapter) list.getAdapter();
		// Expected: four Вести rows today, four tomorrow, and tomorrow's night 01:30 row falling
		// on the day after.
		long[] days = { 0, 0, 0, 0, day, day, day, day, 2 * day };
		String[] times = { "01:30", "11:00", "17:00", "20:00", "01:30", "11:00", "17:00", "20:00", "01:30" };
		assertEquals(times.length, adapter.getCount());
		for (int i = 0; i < times.length; i++) {
			long start = ((ProgramItem) adapter.getItem(i)).PROGRAMTIME;
			assertEquals(DateFormat.format("d ", today + days[i]) + times[i], DateFormat.format("d HH:mm", start).toString());
			assertEquals(i == 0 || i == 5 ? 1 : 0, adapter.getItemViewType(i));
		}
		list.performItemClick(null, 4, 0);
		Intent viewer = shadowOf(search).getNextStartedActivity();
		// Clicking row 4 passes that row's start time to the viewer as programtime.
		assertEquals(((ProgramItem) adapter.getItem(4)).PROGRAMTIME, viewer.getLongExtra("programtime", 0));

		search = (SearchActivity) host.start(new Intent(host.app, SearchActivity.class)
				.setAction(Intent.ACTION_SEARCH).putExtra("query", "ирония"));
		ListView films = (ListView) search.findViewById(R.id.listView);
		Host.waitFor(() -> films.getAdapter() != null, 10000);
		adapter = (SearchListAdapter) films.getAdapter();
		int[] types = { 1, 2, 2, 1, 2, 2 };
		assertEquals(types.length, adapter.getCount());
		for (int i = 0; i < types.length; i++)
			assertEquals(types[i], adapter.getItemViewType(i));
		assertEquals("Культура", ((ProgramItem) adapter.getItem(2)).CHANNELNAME);
		TextView name = (TextView) adapter.getView(1, null, films).findViewById(R.id.name);
		android.text.Spanned text = (android.text.Spanned) name.getText();
		// The match in row 1's name gets one background span within its first six characters, the
		// length of "ирония".
		assertEquals(1, text.getSpans(0, 6, android.text.style.BackgroundColorSpan.class).length);
		assertEquals(View.GONE, search.findViewById(R.id.empty).getVisibility());

		SearchActivity none = (SearchActivity) host.start(new Intent(host.app, SearchActivity.class)
				.setAction(Intent.ACTION_SEARCH).putExtra("query", "нет такой передачи"));
		// A query with no match shows the empty view.
		Host.waitFor(() -> none.findViewById(R.id.empty).getVisibility() == View.VISIBLE, 10000);
	}

	@Test
	public void checkedSearchRowsGetRemindersAndBells() {
		downloadToday();
		SearchActivity search = (SearchActivity) host.start(new Intent(host.app, SearchActivity.class)
				.setAction(Intent.ACTION_SEARCH).putExtra("query", "Вести"));
		ListView list = (ListView) search.findViewById(R.id.listView);
		Host.waitFor(() -> list.getAdapter() != null, 10000);
		SearchListAdapter adapter = (SearchListAdapter) list.getAdapter();
		// Checking the first two rows and then choosing menu item 1 adds two Вести events to the
		// calendar.
		for (int row = 0; row < 2; row++)
			((android.widget.CheckBox) adapter.getView(row, null, list).findViewById(R.id.selected_cBx)).performClick();
		search.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals(2, events("ТВ Россия 1 Вести"));
		// The checked row 0 shows its bell; the unchecked row 2 keeps it invisible.
		assertEquals(View.VISIBLE, adapter.getView(0, null, list).findViewById(R.id.bellView).getVisibility());
		assertEquals(View.INVISIBLE, adapter.getView(2, null, list).findViewById(R.id.bellView).getVisibility());
	}

	@Test
	public void reminderTogglesTheEventAndTheBell() {
		ProgramActivity tree = tree();
		ViewerProgramActivity viewer = openIronyOfFate(tree);
		View bell = viewer.findViewById(R.id.bellView);
		assertEquals(View.INVISIBLE, bell.getVisibility());
		// The first press adds the event and shows the bell. It also sets RESULT_OK, which pump
		// hands back to the tree once the viewer finishes.
		viewer.findViewById(R.id.reminder_btn).performClick();
		assertEquals(1, events("ТВ Первый канал Ирония судьбы"));
		assertEquals(View.VISIBLE, bell.getVisibility());
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		viewer.onBackPressed();
		// pump delivers the viewer's result to the tree before the tree's row is read.
		host.pump();
		ExpandableListView list = tree.expandableListView;
		int c = child(list.getExpandableListAdapter(), 0, "Ирония судьбы");
		assertEquals(View.VISIBLE, list.getExpandableListAdapter().getChildView(0, c, false, null, list)
				.findViewById(R.id.bellView).getVisibility());
		viewer = openIronyOfFate(tree);
		// A second press, on a fresh viewer, removes the event and hides the bell.
		viewer.findViewById(R.id.reminder_btn).performClick();
		assertEquals(0, events("ТВ Первый канал Ирония судьбы"));
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.bellView).getVisibility());
	}

	@Test
	public void reminderTemplatesAreSavedAndUsedInTheTitle() {
		workdata = host.configure();
		Activity templates = host.start(new Intent(host.app, FormatRememberActivity.class));
		((EditText) templates.findViewById(R.id.title_editText)).setText("%nc %pn (%ch)");
		// Saving stores the template and finishes the template screen.
		templates.findViewById(R.id.firststart_btn).performClick();
		assertTrue(templates.isFinishing());
		// Channel 1's index 5 is what fills %nc in the title.
		new DataHelper(host.app).insert_index("1", 5);
		host.download(workdata, false, new Date().getTime());
		ProgramActivity activity = (ProgramActivity) host.launch();
		activity.onTimeSet(8, 0);
		Host.waitFor(() -> activity.expandableListView.getVisibility() == View.VISIBLE, 10000);
		openIronyOfFate(activity).findViewById(R.id.reminder_btn).performClick();
		assertEquals(1, events("5 Ирония судьбы (Первый канал)"));
	}

	@Test
	public void exportIsRefusedUnpaidAndWrittenWithThePaidFlag() throws Exception {
		ProgramActivity activity = tree();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.item_export_listtv));
		// Without the paid flag, export is refused with a toast and no screen starts.
		assertEquals(host.app.getString(R.string.exportnotenable), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).peekNextStartedActivity());

		host.app.getSharedPreferences(util.SHARED_PREFERENCES_NAME, 0).edit().putBoolean(util.CLOSE_BANNERS, true).commit();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.item_export_listtv));
		Activity export = host.pump();
		assertTrue(export instanceof ExportActivity);
		// Item 0 in both dialogs writes exactly one ListTV_ file, holding today's Первый канал
		// programs.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.waitFor(export::isFinishing, 10000);
		File[] files = new File(Setupparc.GetPathToData(host.app)).listFiles((dir, name) -> name.startsWith("ListTV_"));
		assertEquals(1, files.length);
		String html = new String(java.nio.file.Files.readAllBytes(files[0].toPath()), "windows-1251");
		assertTrue(html.contains("Первый канал"));
		assertTrue(html.contains("21:45  Ирония судьбы"));
	}

	@Test
	public void textSizeIsStoredAsAnIntAndTheCallerRestartsInIt() {
		host.configure();
		ProgramActivity tree = (ProgramActivity) host.launch();
		tree.onOptionsItemSelected(new RoboMenuItem(R.id.item_settings));
		android.preference.PreferenceActivity settings = (android.preference.PreferenceActivity) host.pump();
		// Waits for the settings screen to finish loading before a preference is read.
		SetupTest.waitIdle();
		android.preference.ListPreference size = (android.preference.ListPreference) settings.findPreference("text_size");
		// The listener accepts "18" and must store it under text_size as an int, not as the string
		// the ListPreference holds.
		assertTrue(size.getOnPreferenceChangeListener().onPreferenceChange(size, "18"));
		assertEquals(18, host.app.getSharedPreferences(util.SHARED_PREFERENCES_NAME, 0).getInt("text_size", 0));
		settings.onBackPressed();
		// Leaving settings restarts the tree: a new ProgramActivity appears while the old one
		// finishes, and the new one is drawn at size 18.
		Activity restarted = host.pump();
		assertTrue(restarted instanceof ProgramActivity);
		assertTrue(restarted != tree && tree.isFinishing());
		assertEquals(18f, ((TextView) restarted.findViewById(R.id.empty)).getTextSize(), 0.01);
	}

	@Test
	public void settingsReadSavedListsBeforeAskingTheServer() {
		WorkData saved = host.configure();
		Setupparc lists = new Setupparc(host.app, saved);
		lists.cityList.add(new City("Сохранённый город", 5506, 70));
		// A saved city list holding a city with the configured region id; settings must show its
		// name from this list.
		assertTrue(lists.Save(host.app));
		android.preference.PreferenceActivity settings = (android.preference.PreferenceActivity) host.start(
				new Intent(host.app, bririrel.blogspot.com.tv.activities.Settings.class).putExtra("workdata", saved));
		SetupTest.waitIdle();
		View row = settings.findPreference("regionzone").getView(null, settings.getListView());
		assertEquals("Сохранённый город", ((TextView) row.findViewById(R.id.txtV)).getText().toString());
	}

	@Test
	public void aboutShowsNameVersionAndText() {
		Activity about = host.start(new Intent(host.app, AboutActivity.class));
		assertTrue(Host.texts(about).contains("ТВ программа 1.0"));
		assertTrue(((TextView) about.findViewById(R.id.textView1)).getText().toString().contains("bririrel.blogspot.com"));
	}

	@Test
	public void cityListReturnsTheChosenCitysId() {
		CityList cities = new CityList();
		cities.add(new City("Москва", 5506, 70));
		cities.add(new City("Новосибирск", 2360, 72));
		String pkg = host.app.getPackageName();
		Activity picker = host.start(new Intent(host.app, ListCityActivity.class)
				.putExtra(pkg + ListCityActivity.CITYLIST, (android.os.Parcelable) cities).putExtra(pkg + ListCityActivity.POSITION, 1));
		// Back returns the checked city's id rather than its position: position 1 gives 2360.
		picker.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(2360, shadowOf(picker).getResultIntent().getIntExtra(ListCityActivity.POSITION, 0));

		// A start position past the list checks the first city; a pick from a search is that city.
		picker = host.start(new Intent(host.app, ListCityActivity.class)
				.putExtra(pkg + ListCityActivity.CITYLIST, (android.os.Parcelable) cities).putExtra(pkg + ListCityActivity.POSITION, 2));
		picker.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(5506, shadowOf(picker).getResultIntent().getIntExtra(ListCityActivity.POSITION, 0));
		ListView list = ((android.app.ListActivity) picker).getListView();
		// Filtering with "Нов" leaves only Новосибирск; clicking it makes that city the result.
		list.setFilterText("Нов");
		Host.waitFor(() -> list.getAdapter().getCount() == 1, 5000);
		list.performItemClick(null, 0, 0);
		picker.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
		assertEquals(2360, shadowOf(picker).getResultIntent().getIntExtra(ListCityActivity.POSITION, 0));
	}
}
