package bririrel.blogspot.com.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import bririrel.blogspot.com.tv.activities.ChDates;
import bririrel.blogspot.com.tv.activities.ProgramActivity;

/** Jobs 3 and 4: downloading days (and cancelling), and the channel tree of a day and time. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private final Host host = new Host();

	private File dayFile(Date day) {
		return new File(Setupparc.GetPathToData(host.app), Program.getDateFormatted(day) + ".tv");
	}

	@Test
	public void tapOnEmptyDownloadsTheDayAndTheTreeShowsItFromTheChosenTime() {
		host.configure();
		ProgramActivity activity = (ProgramActivity) host.launch();
		TextView empty = (TextView) activity.findViewById(R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());

		empty.performClick();
		host.pump();
		assertTrue(dayFile(new Date()).exists());
		Host.waitFor(() -> activity.expandableListView.getVisibility() == View.VISIBLE, 10000);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.item_select_time));
		Host.idle();
		android.widget.ExpandableListAdapter now = activity.expandableListView.getExpandableListAdapter();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.morning).performClick();
		Host.waitFor(() -> activity.expandableListView.getExpandableListAdapter() != now, 10000);

		ExpandableListView tree = activity.expandableListView;
		assertEquals(3, tree.getExpandableListAdapter().getGroupCount());
		assertEquals("Первый канал", ((java.util.Map<?, ?>) tree.getExpandableListAdapter().getGroup(0)).get("channelname"));
		// At 8:00 the first program of the first channel is the one still on air: 05:00-09:00.
		assertEquals("Доброе утро", ((java.util.Map<?, ?>) tree.getExpandableListAdapter().getChild(0, 0)).get("programname"));
		assertEquals("8:00", ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.time)).getText().toString());

		// Categories: "only films" leaves the films alone in the tree.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.item_select_category));
		android.app.Activity categories = host.pump();
		android.widget.ListView rows = (android.widget.ListView) categories.findViewById(R.id.listView1);
		assertEquals(10, rows.getAdapter().getCount());
		rows.getChildAt(1).findViewById(R.id.radioButton1).performClick();
		host.pump();
		Host.waitFor(() -> activity.expandableListView.getVisibility() == View.VISIBLE, 10000);
		assertEquals("Фильмы", ShadowToast.getTextOfLatestToast());
		assertEquals(1, tree.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("Ирония судьбы", ((java.util.Map<?, ?>) tree.getExpandableListAdapter().getChild(0, 0)).get("programname"));
	}

	@Test
	public void downloadAfterSetupSavesChosenDaysAndChannelLogos() {
		WorkData workdata = host.configure();
		ProgramActivity activity = (ProgramActivity) host.launch();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.item_upload_program));
		ChDates dates = (ChDates) host.pump();
		dates.findViewById(R.id.button1).performClick();
		host.pump();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 1);
		assertTrue(dayFile(new Date()).exists());
		assertTrue(dayFile(day.getTime()).exists());

		host.download(workdata, true, new Date().getTime());
		assertTrue(new File(Setupparc.GetPathToData(host.app), "Первый канал.png").exists());
		assertTrue(new File(Setupparc.GetPathToData(host.app), "Культура.png").exists());
	}

	@Test
	public void cancelStopsTheDownloadBeforeAllDaysAreSaved() {
		WorkData workdata = host.configure();
		long[] days = new long[7];
		for (int i = 0; i < days.length; i++)
			days[i] = new Date().getTime() + i * 24L * 3600 * 1000;
		host.app.startService(new Intent(host.app, GetProgramsOnWeek.class).setAction(GetProgramsOnWeek.GET_PROGRAMS)
				.putExtra("workdata", workdata).putExtra("flg_load_cach", false).putExtra("dates", days));
		Intent service = shadowOf(host.app).getNextStartedService();
		org.robolectric.Robolectric.buildService(GetProgramsOnWeek.class, service).create().startCommand(0, 1);
		assertTrue(GetProgramsOnWeek.status);
		GetProgramsOnWeek.status = false;
		Host.waitFor(() -> Program.GetListOfEnableProg(host.app) != null, 1000);
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		assertFalse(dayFile(new Date(days[6])).exists());
		assertFalse(dayFile(new Date(days[2])).exists());
	}

	@Test
	public void regionWithoutProgrammeEndsWithTheErrorBroadcast() {
		WorkData workdata = host.configure();
		workdata.setNewRegion(new City("Нигдеград", 9100, 900));
		host.download(workdata, false, new Date().getTime());
		// The worker clears its status before it broadcasts; the receiver's toast shows on a later main loop.
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
		Intent error = null;
		for (Intent sent : shadowOf(host.app).getBroadcastIntents())
			if (GetProgramsOnWeek.ERRORDOWNLOAD.equals(sent.getAction()))
				error = sent;
		assertTrue(error.getStringExtra(GetProgramsOnWeek.ERROR).contains("отсутствует телепрограмма"));
		assertFalse(dayFile(new Date()).exists());
		assertEquals(error.getStringExtra(GetProgramsOnWeek.ERROR), ShadowToast.getTextOfLatestToast());
	}
}
