package bririrel.blogspot.com.tv.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bririrel.blogspot.com.tv.CalendarDroid;
import bririrel.blogspot.com.tv.R;
import bririrel.blogspot.com.tv.RegionPreference;
import bririrel.blogspot.com.tv.SettingsLoadingThread;
import bririrel.blogspot.com.tv.SetupChannel;
import bririrel.blogspot.com.tv.Setupparc;
import bririrel.blogspot.com.tv.WorkData;
import bririrel.blogspot.com.tv.util;

/**
 * Settings: region, channels and calendar (kept in WorkData), the default preferences of the
 * screens, and the themes_preferences values, each stored in the type its reader expects. Answers
 * RESULT_OK with "workdata" when region, channels or calendar changed, else RESULT_CANCELED;
 * "flg_restart" tells the caller to restart itself.
 */
public class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener {
	private static final int REQUEST_REGION = 1;
	private static final int REQUEST_CHANNELS = 2;
	private static final int MESSAGE_CHANNELS_LOADED = 100;

	private static final List<String> RESTART_KEYS = Arrays.asList("theme_resid", "text_size",
			"screen_oriebtation_mode", "hiddenpanel", "hiddenpanel2", "fullmode", "search_editTxt");
	private static final String[] INT_KEYS = { "theme_resid", "text_size", "screen_oriebtation_mode",
			"P_PATH" };
	private static final String[] BOOLEAN_KEYS = { "savestate", "hiddenpanel", "hiddenpanel2", "fullmode",
			"search_editTxt", "calendar_from_intent" };

	private final int[] themes = { android.R.style.Theme_Black, android.R.style.Theme_Light,
			R.style.DarkTheme14, R.style.LightTheme14 };

	private WorkData workdata;
	private Setupparc setupparc;
	private SharedPreferences themePrefs;
	private RegionPreference regionPreference;
	private CalendarDroid calendar;
	private ProgressDialog busy;
	private boolean loadingLocal = true;
	private boolean changed = false;
	private boolean restart = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SettingsLoadingThread.MESSAGE_COMPLETE) {
				if (!loadingLocal)
					setupparc.Save(Settings.this);
				showRegion();
				setBusy(false);
			} else if (msg.what == SettingsLoadingThread.MESSAGE_ERROR) {
				if (loadingLocal) {
					// No saved lists yet: ask the servers.
					loadingLocal = false;
					new SettingsLoadingThread(this, Settings.this, setupparc, false).start();
				} else {
					setBusy(false);
					Toast.makeText(Settings.this, R.string.ErrorLoadingFromServer, Toast.LENGTH_LONG).show();
				}
			} else if (msg.what == MESSAGE_CHANNELS_LOADED) {
				setBusy(false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		util.applySharedTheme(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		themePrefs = getSharedPreferences(util.SHARED_PREFERENCES_NAME, MODE_PRIVATE);

		workdata = getIntent().getParcelableExtra(WorkData.WORKDATA);
		if (workdata == null) {
			workdata = new WorkData();
			workdata.LoadFromPrefs(this);
		}
		setupparc = new Setupparc(this, workdata);

		for (String key : INT_KEYS) {
			ListPreference pref = (ListPreference) findPreference(key);
			int value = themePrefs.getInt(key, defaultInt(key));
			if (key.equals("theme_resid"))
				pref.setValueIndex(Math.max(0, indexOf(themes, value)));
			else
				pref.setValue(String.valueOf(value));
			pref.setOnPreferenceChangeListener(this);
		}
		for (String key : BOOLEAN_KEYS) {
			CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
			pref.setChecked(themePrefs.getBoolean(key, false));
			pref.setOnPreferenceChangeListener(this);
		}
		EditTextPreference path = (EditTextPreference) findPreference("save_prog_path");
		path.setText(themePrefs.getString("save_prog_path", null));
		path.setOnPreferenceChangeListener(this);

		findPreference("channels").setOnPreferenceClickListener(this);

		calendar = new CalendarDroid(this);
		ListPreference calendars = (ListPreference) findPreference("calendar");
		calendar.GetGcalendars();
		calendars.setEntries(calendar.GetCalnames().toArray(new CharSequence[0]));
		calendars.setEntryValues(calendar.GetCalIDs().toArray(new CharSequence[0]));
		calendars.setValue(workdata.mCalendarID);
		calendars.setSummary(workdata.mCalendarName);
		calendars.setOnPreferenceChangeListener(this);

		updateResult();
		setBusy(true);
		new SettingsLoadingThread(handler, this, setupparc, true).start();
	}

	private int defaultInt(String key) {
		if (key.equals("theme_resid"))
			return android.R.style.Theme_Light;
		if (key.equals("text_size"))
			return 14;
		if (key.equals("screen_oriebtation_mode"))
			return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		return 0;
	}

	private static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++)
			if (values[i] == value)
				return i;
		return -1;
	}

	private void setBusy(boolean on) {
		if (on && busy == null) {
			busy = ProgressDialog.show(this, null, getString(R.string.wait), true);
		} else if (!on && busy != null) {
			busy.dismiss();
			busy = null;
		}
	}

	/** Shows the region chooser once the city list is there. */
	private void showRegion() {
		if (regionPreference == null) {
			CharSequence[] names = setupparc.cityList.getNames().toArray(new CharSequence[0]);
			if (names.length == 0)
				return;
			regionPreference = new RegionPreference(this, names);
			regionPreference.setTitle(R.string.region);
			regionPreference.setOrder(1);
			regionPreference.setPersistent(false);
			regionPreference.setOnPreferenceClickListener(this);
			((PreferenceCategory) findPreference("region_group")).addPreference(regionPreference);
		}
		regionPreference.setDefaultValue(Math.max(0, cityIndex()));
	}

	private int cityIndex() {
		for (int i = 0; i < setupparc.cityList.size(); i++)
			if (setupparc.cityList.get(i).id == workdata.getRegion())
				return i;
		return -1;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent intent;
		if (preference == regionPreference) {
			intent = new Intent(this, RegionSelectedActivity.class);
			intent.putStringArrayListExtra("regions", new ArrayList<String>(setupparc.cityList.getNames()));
			intent.putExtra("current_index", cityIndex());
			startActivityForResult(intent, REQUEST_REGION);
		} else {
			intent = new Intent(this, ListChActivity.class);
			intent.putExtra("list", REQUEST_CHANNELS);
			intent.putExtra(getPackageName() + "channels", (Parcelable) setupparc.channelList);
			startActivityForResult(intent, REQUEST_CHANNELS);
		}
		return true;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		SharedPreferences.Editor ed = themePrefs.edit();
		if (key.equals("calendar")) {
			int i = calendar.GetCalIDs().indexOf(newValue);
			workdata.mCalendarID = (String) newValue;
			workdata.mCalendarName = calendar.GetCalnames().get(i);
			preference.setSummary(workdata.mCalendarName);
			changed = true;
			updateResult();
			return true;
		} else if (key.equals("theme_resid")) {
			ed.putInt(key, themes[Integer.parseInt((String) newValue)]);
		} else if (newValue instanceof Boolean) {
			ed.putBoolean(key, (Boolean) newValue);
		} else if (key.equals("save_prog_path")) {
			ed.putString(key, (String) newValue);
		} else {
			ed.putInt(key, Integer.parseInt((String) newValue));
		}
		ed.commit();
		if (RESTART_KEYS.contains(key))
			restart = true;
		updateResult();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_REGION && resultCode == RESULT_OK && data != null) {
			int index = data.getIntExtra("current_index", -1);
			if (index < 0)
				return;
			workdata.setNewRegion(setupparc.cityList.get(index));
			regionPreference.setDefaultValue(index);
			changed = true;
			updateResult();
			setBusy(true);
			new Thread() {
				public void run() {
					setupparc.LoadListChannels();
					setupparc.Save(Settings.this);
					handler.sendEmptyMessage(MESSAGE_CHANNELS_LOADED);
				}
			}.start();
		} else if (requestCode == REQUEST_CHANNELS && resultCode == REQUEST_CHANNELS && data != null) {
			// A copy: within one process the extra may be channelList itself.
			ArrayList<SetupChannel> list = new ArrayList<SetupChannel>(
					data.<SetupChannel>getParcelableArrayListExtra(getPackageName() + "channels"));
			setupparc.channelList.clear();
			setupparc.channelList.addAll(list);
			setupparc.SetChannels();
			setupparc.Save(this);
			changed = true;
			updateResult();
		}
	}

	/** The answer to the caller, set again after every change. */
	private void updateResult() {
		Intent result = new Intent();
		result.putExtra("flg_restart", restart);
		if (changed) {
			workdata.SaveFromPrefs(this);
			result.putExtra(WorkData.WORKDATA, workdata);
			setResult(RESULT_OK, result);
		} else
			setResult(RESULT_CANCELED, result);
	}

	@Override
	protected void onDestroy() {
		setBusy(false);
		super.onDestroy();
	}
}
