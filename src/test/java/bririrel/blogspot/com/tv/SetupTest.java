/*
 * Walks the first-run setup the way a user would, using Robolectric: from the start screen into
 * settings, then picking a region, marking, numbering and offsetting channels, choosing a
 * calendar, and finally leaving settings. After each step that opens a screen, the activity it
 * leads to is taken from host.pump() and its type is checked. Dialog replies go through answer(),
 * which expects an AlertDialog holding a text field. The test ends by reading back the saved
 * WorkData preferences and the per-channel index and offsets that DataHelper stores.
 */
package bririrel.blogspot.com.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import bririrel.blogspot.com.tv.activities.ChDates;
import bririrel.blogspot.com.tv.activities.FirstScreen;
import bririrel.blogspot.com.tv.activities.ListChActivity;
import bririrel.blogspot.com.tv.activities.RegionSelectedActivity;
import bririrel.blogspot.com.tv.activities.Settings;

/** Job 2: the first-run setup, from FirstScreen through Settings to a stored WorkData. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
	private final Host host = new Host();

	/**
	 * Runs the preference's click listener directly, as a tap would; if no listener is set, the
	 * getter gives null and this throws a NullPointerException.
	 */
	static void click(Preference pref) {
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
	}

	static void waitIdle() {
		// Passes a limit of 30000 to Host.waitFor and waits until no dialog is showing, either
		// because none was ever shown or because the latest one has closed.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 30000);
	}

	static void answer(String text) {
		// Fills the first EditText in the latest dialog, presses its positive button and then
		// calls Host.idle(), so the next step sees the saved reply.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Host.find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	@Test
	public void firstRunSetupStoresRegionChannelsAndCalendar() {
		Activity first = host.launch();
		assertTrue(first instanceof FirstScreen);
		first.findViewById(R.id.firststart_btn).performClick();
		PreferenceActivity settings = (PreferenceActivity) host.pump();
		assertTrue(settings instanceof Settings);
		waitIdle();

		click(settings.findPreference("regionzone"));
		Activity regions = host.pump();
		assertTrue(regions instanceof RegionSelectedActivity);
		// Emptying the search field brings the whole list back.
		ListView regionList = (ListView) regions.findViewById(R.id.channels_listView);
		// Keeps the unfiltered count, so the waits below can tell when filtering has taken effect
		// and when the list is whole again.
		int all = regionList.getAdapter().getCount();
		EditText search = (EditText) regions.findViewById(R.id.search_editTxt);
		search.setText("Моск");
		Host.waitFor(() -> regionList.getAdapter().getCount() < all, 5000);
		search.setText("");
		Host.waitFor(() -> regionList.getAdapter().getCount() == all, 5000);
		// Chooses the row at position 1; the checks at the end expect region 7031 with parent
		// region 71.
		regionList.performItemClick(null, 1, 0);
		host.pump();
		waitIdle();

		click(settings.findPreference("channels"));
		ListChActivity channels = (ListChActivity) host.pump();
		ListView list = (ListView) channels.findViewById(R.id.channels_listView);
		assertEquals(4, list.getAdapter().getCount());
		((CheckBox) list.getChildAt(0).findViewById(R.id.selected_cBx)).performClick();
		// Each row's buttons are looked up again after every dialog, because getChildAt gives
		// whatever row is shown at that position now.
		list.getChildAt(1).findViewById(R.id.index_btn).performClick();
		Host.idle();
		answer("7");
		list.getChildAt(1).findViewById(R.id.offset_btn).performClick();
		Host.idle();
		answer("+2");
		// Clearing an offset removes it and keeps the channel's number.
		list.getChildAt(0).findViewById(R.id.offset_btn).performClick();
		Host.idle();
		answer("3");
		list.getChildAt(0).findViewById(R.id.offset_btn).performClick();
		Host.idle();
		answer("");
		channels.onBackPressed();
		host.pump();

		ListPreference calendar = (ListPreference) settings.findPreference("calendar");
		assertEquals("Мой календарь", calendar.getEntries()[0]);
		// Runs the change listener as the framework would, and stores "1" only if the listener
		// accepts it.
		if (calendar.getOnPreferenceChangeListener().onPreferenceChange(calendar, "1"))
			calendar.setValue("1");
		settings.onBackPressed();
		Activity next = host.pump();

		// The message is the found activity, so a failure shows which screen came up instead of
		// ChDates.
		assertTrue(String.valueOf(next), next instanceof ChDates);
		WorkData stored = new WorkData();
		// LoadFromPrefs must report success before any stored value is checked.
		assertTrue(stored.LoadFromPrefs(host.app));
		assertEquals(7031, stored.getRegion());
		assertEquals(71, stored.getParentRegion());
		assertEquals("1", stored.mCalendarID);
		assertEquals("%Россия 1%2.%Первый канал%1", stored.favorites);
		// The index and offsets are read from the app's database rather than from WorkData.
		DataHelper db = new DataHelper(host.app);
		assertEquals(7, db.getindex("2"));
		assertEquals(2, db.getZoneOffset("1"));
		assertEquals(0, db.getZoneOffset("2"));
	}
}
