/*
 * Shows the TV programmes airing at one chosen moment (the field now) across the user's channels,
 * with controls to move that moment by day, by date or by time of day. Each change of moment goes
 * through the same reload: the shared buffers and adapter are emptied and a new NowLoadThread is
 * given the moment, the buffer list, mProgressHandler and the add runnable. The add runnable moves
 * buffered items into NowAdapter, and a MESSAGE_COMPLETE message sets flg_load. flg_load decides
 * which worker survives a configuration change: a NowLoadThread while loading, a SearchChThread
 * once loaded. Downloads run in the GetProgramsOnWeek service, and its broadcasts trigger a reload
 * or an error toast. Menus, dialogs and activity results lead to settings, category selection,
 * date download and per-programme actions.
 */
package bririrel.blogspot.com.tv.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import bririrel.blogspot.com.tv.CalendarDroid;
import bririrel.blogspot.com.tv.CalendarDroidEvent;
import bririrel.blogspot.com.tv.Category;
import bririrel.blogspot.com.tv.DataHelper;
import bririrel.blogspot.com.tv.DetectHardwareMenuButton;
import bririrel.blogspot.com.tv.GetProgramsOnWeek;
import bririrel.blogspot.com.tv.NowAdapter;
import bririrel.blogspot.com.tv.NowLoadThread;
import bririrel.blogspot.com.tv.OnClickBackButton;
import bririrel.blogspot.com.tv.Program;
import bririrel.blogspot.com.tv.ProgramItem;
import bririrel.blogspot.com.tv.ProgramItemList;
import bririrel.blogspot.com.tv.R;
import bririrel.blogspot.com.tv.SearchChThread;
import bririrel.blogspot.com.tv.SetFullScreenMode;
import bririrel.blogspot.com.tv.Setupparc;
import bririrel.blogspot.com.tv.WorkData;
import bririrel.blogspot.com.tv.fragments.DialogSettingsTimeFragment;
import bririrel.blogspot.com.tv.fragments.DialogSettingsTimeFragment.IDialogSettingsTimeFragment;
import bririrel.blogspot.com.tv.util;

public class NowActivity extends BaseSherlockFragmentActivity implements OnClickBackButton, OnClickListener, IDialogSettingsTimeFragment {

	/**
	 * Moment whose programmes are listed; midnight of a day picked with the arrows, the current
	 * time when that day is today, or a time chosen in the time dialog.
	 */
	private Date now;
	private ListView listView;
	private NowAdapter mAdapter;
	/**
	 * Worker for the current load; replaced on every reload and handed over across recreation only
	 * while flg_load is false.
	 */
	private NowLoadThread nowLoadThread;
	private DataHelper mDb;
	private WorkData workdata;
	private Handler mProgressHandler;
	/**
	 * flg_load is true once the current load has reported MESSAGE_COMPLETE; it gates the search
	 * box and picks the worker retained in onRetainCustomNonConfigurationInstance.
	 */
	private boolean flg_load, flg_load_category;
	private static final int ACTIVITY_ID = 1;
	private Runnable add;
	/**
	 * Buffer shared with each NowLoadThread; the add runnable copies its items into the adapter
	 * and then clears it.
	 */
	private ArrayList<ProgramItem> list = new ArrayList<ProgramItem>();
	private ProgramItemList plist;
	/**
	 * Adapter row chosen by the last tap or long press; onCreateDialog and onProgramAction read
	 * it, so it must be set before DIALOG_CLICKPROG is shown.
	 */
	private int Position;
	private static final int DIALOG_CLICKPROG = 34;
	private static final int DIALOG_DATE_CHOICE = 234;
	private static final int DIALOG_SELECT_CATEGORY = 645;
	TextView TV;
	private IntentFilter mIntentFilter;
	/**
	 * Value of the p_numberprog preference (default 2), passed to every NowLoadThread and kept in
	 * the saved state.
	 */
	private int count_prog;
	private AdView adView;
	private EditText search_editTxt;
	/**
	 * flg_searchstate mirrors the search_editTxt preference; flg_save decides whether onDestroy
	 * records this screen as the start activity.
	 */
	private boolean flg_searchstate, flg_save;
	private SearchChThread searchThread;
	private ImageButton left_btn, right_btn;
	private ImageButton mHideActionBarButton;

	@Override
	public void onCreating(Bundle savedInstanceState) {
		setContentView(R.layout.now);

		// Реклама
		adView = (AdView) findViewById(R.id.adView);

		// flg_save starts from the stored setting and is cleared when this screen hands over to
		// another list view.
		flg_save = util.getSaveState(this);

		// Регистрация Бродкаст приемника
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("downloadcomplite");
		mIntentFilter.addAction("errordownload");
		// Registered once here and unregistered in onDestroy; the ChDates.DAT result re-registers
		// it without adding a second registration.
		registerReceiver(mIntentReceiver, mIntentFilter);

		listView = (ListView) findViewById(R.id.ListView);

		mDb = new DataHelper(this);

		// Restore path: the keys read here must match those written in onSaveInstanceState, and
		// the casts fail if any key is missing.
		if (savedInstanceState != null) {
			this.now = new Date((Long) savedInstanceState.get("now"));
			this.plist = savedInstanceState.getParcelable("rez_list");
			this.workdata = (WorkData) savedInstanceState.get("workdata");
			mAdapter = new NowAdapter(this, plist, workdata, listView);
			mAdapter.setOnClickChannelButtonListener(this);
			mAdapter.setChannels(savedInstanceState.getIntegerArrayList("channels"));
			this.flg_load = (Boolean) savedInstanceState.get("flg_load");
			// The stored value is an Integer, so the unboxing cast yields the count saved earlier
			// and skips the preference lookup.
			this.count_prog = (int) (Integer) savedInstanceState.get("p_numberprog");
			customTitleBarViewCat();
		} else {
			this.workdata = (WorkData) this.getIntent().getParcelableExtra("workdata");
			// No workdata in the intent: try the stored preferences; load_pref clears workdata on
			// failure, so the request 55 activity launched below is FirstScreen.
			if (workdata == null) {
				this.flg_load_category = load_pref();
				if (!this.flg_load_category) {
					Intent intent = new Intent();
					intent.setClass(this, Settings.class);
					if (workdata != null) {
						intent.putExtra("workdata", workdata);
					} else {
						intent.setClass(this, FirstScreen.class);
					}
					this.startActivityForResult(intent, 55);
				} else {
					customTitleBarViewCat();
				}
			}
			// A fresh start always begins at the current moment with an empty result list and
			// flg_load false, so a load starts further down.
			this.now = new Date();
			this.plist = new ProgramItemList();
			this.mAdapter = new NowAdapter(this, plist, workdata, listView);
			mAdapter.setOnClickChannelButtonListener(this);
			this.flg_load = false;
			// The preference is stored as a string; Integer.valueOf throws NumberFormatException
			// if it is not a plain integer.
			this.count_prog = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("p_numberprog", "2"));
		}
		setTitleBar();

		// NowLoadThread's MESSAGE_COMPLETE marks the end of a load: channels are sorted, the search
		// box may appear, and the day buttons disabled in onClick are enabled again.
		// SearchChThread's MESSAGE_COMPLETE carries a search result, where position -1 means no match.
		mProgressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == NowLoadThread.MESSAGE_COMPLETE) {
					flg_load = true;
					mAdapter.SortChannels();
					mAdapter.notifyDataSetChanged();
					// The & on two booleans gives the same result as &&, so the box is visible
					// only when the load has finished and the search preference is on.
					search_editTxt.setVisibility((flg_load & flg_searchstate) ? View.VISIBLE : View.GONE);
					if (mAdapter.getCount() > 0) {
						listView.setVisibility(View.VISIBLE);
						TV.setVisibility(View.GONE);
					} else {
						listView.setVisibility(View.GONE);
						TV.setVisibility(View.VISIBLE);
						TV.setEnabled(true);
					}
					// Re-enables the day arrows that onClick disabled before starting this load.
					left_btn.setEnabled(true);
					right_btn.setEnabled(true);
					customTitleBarViewCat();
				}
				if (msg.what == SearchChThread.MESSAGE_COMPLETE) {
					// searchThread is assumed non-null here because only a SearchChThread created
					// with this handler sends it.
					if (searchThread.position != -1) {
						listView.setSelection(searchThread.position);
					} else {
						Toast.makeText(NowActivity.this, getString(R.string.nosearch), Toast.LENGTH_SHORT).show();
					}
				}
			}
		};
		// Groups incoming items by channel: the first item of a new CHANNELID goes in through
		// addwithchannel_name and later items with the same id through add. For buffered channels
		// A, A, B this gives addwithchannel_name(A), add(A), addwithchannel_name(B).
		add = new Runnable() {
			@Override
			public void run() {
				for (int i = 0, s = list.size(); i < s; i++) {
					// lastChannelId is a field, so the comparison continues from the last channel
					// seen in the previous call.
					if (list.get(i).CHANNELID.equals(lastChannelId)) {
						mAdapter.add(list.get(i));
					} else {
						lastChannelId = list.get(i).CHANNELID;
						mAdapter.addwithchannel_name(list.get(i));
					}
				}
				// The buffer is cleared after copying so items are not added twice if the runnable
				// runs again.
				list.clear();
				mAdapter.notifyDataSetChanged();
				// An empty adapter swaps the list for the clickable empty view TV, which can start
				// a download.
				if (mAdapter.getCount() > 0) {
					listView.setVisibility(View.VISIBLE);
					TV.setVisibility(View.GONE);
				} else {
					listView.setVisibility(View.GONE);
					TV.setVisibility(View.VISIBLE);
					TV.setEnabled(true);
				}
			}
		};
		listView.setAdapter(mAdapter);

		// A tap opens the programme viewer with request code 90; its RESULT_OK only redraws the
		// visible rows.
		mAdapter.setOnClickProgramListener(new OnClickBackButton() {

			@Override
			public void onClickBackButton(int Position) {
				NowActivity.this.Position = Position;

				ProgramItem item = mAdapter.mList().get(NowActivity.this.Position);

				Intent intent = new Intent();
				intent.setClass(NowActivity.this, ViewerProgramActivity.class);
				intent.putExtra("workdata", workdata);
				intent.putExtra("programname", item.PROGRAMNAME);
				intent.putExtra("programID", item.PROGRAMID);
				intent.putExtra("programIMG", item.PROGRAMIMG);
				intent.putExtra("programtime", item.PROGRAMTIME);
				intent.putExtra("channelname", item.CHANNELNAME);
				intent.putExtra("channelid", item.CHANNELID);
				intent.putExtra("ENDTIME", mAdapter.mList().get(NowActivity.this.Position).PROGRAMENDTIME);
				startActivityForResult(intent, 90);
			}
		});
		mAdapter.setOnLongClickProgramListener(new OnClickBackButton() {

			@Override
			public void onClickBackButton(int Position) {
				NowActivity.this.Position = Position;
				// Position is stored first because onCreateDialog reads it when it builds the
				// dialog title.
				showDialog(DIALOG_CLICKPROG);
			}
		});
		listView.requestFocus();
		// TV is looked up after handler and add are built; they only touch it when they run.
		TV = (TextView) this.findViewById(R.id.empty);
		TV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without workdata nothing happens; a click during a running download clears
				// GetProgramsOnWeek.status, otherwise a download is started for the shown day
				// only.
				if (workdata != null) {
					if (GetProgramsOnWeek.status) {
						GetProgramsOnWeek.status = false;
					} else {
						long[] dates = new long[] { now.getTime() };
						Intent intent = new Intent();
						intent.putExtra("workdata", workdata);
						intent.putExtra("flg_load_cach", false);
						intent.putExtra("dates", dates);
						intent.setAction("get_programs");
						intent.setClass(getBaseContext(), GetProgramsOnWeek.class);
						NowActivity.this.startService(intent);
						// Disabled to block repeat clicks; it is enabled again when a load ends
						// with an empty adapter.
						TV.setEnabled(false);
					}
				}
			}
		});

		search_editTxt = (EditText) this.findViewById(R.id.search_editTxt);

		// The retained object's type follows flg_load restored above:
		// onRetainCustomNonConfigurationInstance returns a NowLoadThread only when flg_load is
		// false and a SearchChThread only when it is true, which is what makes each cast valid.
		if (this.getLastCustomNonConfigurationInstance() != null) {
			if (flg_load == false) {
				nowLoadThread = (NowLoadThread) this.getLastCustomNonConfigurationInstance();
				// Reattaches the handler, runnable and count that were cleared on retain, so
				// progress now reaches this instance.
				nowLoadThread.HandlerOfCaller = mProgressHandler;
				nowLoadThread.mAdd = add;
				nowLoadThread.count_prog = count_prog;
				// STATE_DONE means the load already finished while the activity was being recreated,
				// so flg_load is set here because its completion message went to the old, detached
				// handler. Any other status stops and drops the thread.
				switch (nowLoadThread.GetStatus()) {
				case NowLoadThread.STATE_NOT_STARTED:
					break;
				case NowLoadThread.STATE_RUNNING:
					break;
				case NowLoadThread.STATE_DONE:
					flg_load = true;
					break;
				default:
					nowLoadThread.StopThread();
					nowLoadThread = null;
					break;
				}
			} else {
				searchThread = (SearchChThread) this.getLastCustomNonConfigurationInstance();
				searchThread.HandlerOfCaller = mProgressHandler;
				switch (searchThread.GetStatus()) {
				case SearchChThread.STATE_NOT_STARTED:
					break;
				case SearchChThread.STATE_DONE:
					if (searchThread.position != -1) {
						listView.setSelection(searchThread.position);
					} else {
						Toast.makeText(NowActivity.this, getString(R.string.nosearch), Toast.LENGTH_SHORT).show();
					}
					break;
				case SearchChThread.STATE_RUNNING:
					// STATE_RUNNING means the search is still running; the spinner is shown again
					// because the old activity's indicator did not survive recreation.
					this.setProgressBarIndeterminateVisibility(true);
					break;
				default:
					searchThread.StopThread();
					searchThread = null;
					break;
				}

			}
		} else {
			// No retained worker: a load starts only when nothing was restored as already loaded.
			if (flg_load == false) {
				nowLoadThread = new NowLoadThread(this, now, count_prog, list, workdata, mProgressHandler, add);
				nowLoadThread.run();
			}
		}

		// The theme preferences file holds the search, panel, action bar and full-screen switches
		// read below.
		SharedPreferences prefs = this.getSharedPreferences("themes_preferences", MODE_PRIVATE);
		flg_searchstate = prefs.getBoolean("search_editTxt", false);
		search_editTxt.setVisibility((flg_load & flg_searchstate) ? View.VISIBLE : View.GONE);
		search_editTxt.addTextChangedListener(new TextWatcher() {

			private String oldvalue;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// With no rows there is nothing to search, so typing is ignored and no spinner is
				// shown.
				if (mAdapter.getCount() == 0) {
					return;
				}
				setProgressBarIndeterminateVisibility(true);
				String code = s.toString().toLowerCase();
				// Clearing the box stops a running search, scrolls back to the top and hides the
				// spinner.
				if (s.toString().equals("")) {
					if (searchThread != null) {
						if (searchThread.GetStatus() == SearchChThread.STATE_RUNNING) {
							searchThread.StopThread();
						}
					}
					listView.setSelection(0);
					NowActivity.this.setProgressBarIndeterminateVisibility(false);
					return;
				}
				// oldvalue is the last search text; a new text that extends it, e.g. "ne" to
				// "new", is refined rather than started over.
				if (oldvalue == null) {
					oldvalue = code;
				} else {
					if (code.startsWith(oldvalue)) {
						oldvalue = code;
						if (searchThread != null) {
							if (searchThread.GetStatus() == SearchChThread.STATE_RUNNING) {
								// A running search takes the longer text via setCode instead of
								// being restarted.
								searchThread.setCode(code);
								return;
							}
						}
						if (searchThread != null) {
							if (searchThread.GetStatus() == SearchChThread.STATE_DONE) {
								// A finished search is followed by a new thread for the longer
								// text that starts with the previous match position.
								int pos = searchThread.position;
								searchThread = new SearchChThread(mProgressHandler, code, mAdapter.GetList());
								searchThread.position = pos;
								searchThread.start();
								return;
							}
						}
					}
				}
				// Any other case (first text, or text that no longer extends the old one such as
				// "new" to "nw") stops a running search and starts a new one from the default
				// position.
				if (searchThread != null) {
					if (searchThread.GetStatus() == SearchChThread.STATE_RUNNING) {
						searchThread.StopThread();
					}
				}
				oldvalue = code;
				searchThread = new SearchChThread(mProgressHandler, code, mAdapter.GetList());
				searchThread.start();
			}
		});
		// Initial visibility: restored rows show the list, otherwise the empty view is shown and
		// enabled.
		if (mAdapter.getCount() > 0) {
			listView.setVisibility(View.VISIBLE);
			TV.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			TV.setVisibility(View.VISIBLE);
			TV.setEnabled(true);
		}

		left_btn = (ImageButton) this.findViewById(R.id.left_btn);
		right_btn = (ImageButton) this.findViewById(R.id.right_btn);
		left_btn.setOnClickListener(this);
		right_btn.setOnClickListener(this);

		// The hiddenpanel preference hides the layout that holds the day arrows.
		boolean hidden_pref = prefs.getBoolean("hiddenpanel", false);
		this.findViewById(R.id.linearLayout3).setVisibility(hidden_pref ? View.GONE : View.VISIBLE);

		// After recreation the FragmentManager brings back an open time dialog without its
		// listener, so this activity is set on it again.
		if (savedInstanceState != null) {
			DialogSettingsTimeFragment frag = (DialogSettingsTimeFragment) getSupportFragmentManager().findFragmentByTag("dialogSettingsTimeFragment");
			if (frag != null) {
				frag.setDialogListener(this);
			}
		}

		mHideActionBarButton = (ImageButton) this.findViewById(R.id.view_actionbar_btn);
		mHideActionBarButton.setOnClickListener(this);
		// The context menu on this button stands in for the action bar menu when the action bar is
		// hidden.
		registerForContextMenu(mHideActionBarButton);

		// With hiddenpanel2 the action bar is hidden; the menu button stays hidden on API 10 and
		// below and on API 14+ devices with a hardware menu key, and is shown on API 11 to 13 and
		// on other API 14+ devices.
		if (prefs.getBoolean("hiddenpanel2", false)) {
			getSupportActionBar().hide();
			if (android.os.Build.VERSION.SDK_INT <= 10) {
				mHideActionBarButton.setVisibility(View.GONE);
			} else if (android.os.Build.VERSION.SDK_INT >= 14) {
				if (DetectHardwareMenuButton.Detect(this)) {
					mHideActionBarButton.setVisibility(View.GONE);
				} else
					mHideActionBarButton.setVisibility(View.VISIBLE);
			} else
				mHideActionBarButton.setVisibility(View.VISIBLE);
		} else {
			getSupportActionBar().show();
			mHideActionBarButton.setVisibility(View.GONE);
		}
		// Full screen uses SetFullScreenMode from API 14 and the window flag on older versions.
		boolean fullmode = prefs.getBoolean("fullmode", false);
		if (fullmode) {
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				SetFullScreenMode.setmod(this);
			} else {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
	}

	/**
	 * Rebuilds the action bar's custom view for the current moment. The Russian-locale pattern
	 * gives a weekday and a date on two lines; only the first letter is upper-cased, and the
	 * string is split on the newline into the two date TextViews. The time shows the hour unpadded
	 * and the minutes with two digits, e.g. 9:05. Both the time button and the date block send
	 * clicks to onClick, where R.id.time opens the time dialog and R.id.date the day list.
	 */
	private void setTitleBar() {
		// Установка титульника
		SimpleDateFormat textFormat = new SimpleDateFormat("EEEE\nd.MM.yy", new Locale("ru"));
		String data = textFormat.format(this.getDate());
		String modifiedString = data.substring(0, 1).toUpperCase() + data.substring(1).toLowerCase();
		Calendar c = Calendar.getInstance();
		c.setTime(this.getDate());
		StringBuilder time = new StringBuilder().append(c.get(Calendar.HOUR_OF_DAY)).append(':')
				.append(DateFormat.format("mm", this.getDate()).toString());
		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout customNav = (LinearLayout) inflator.inflate(R.layout.actiontitle, null);
		Button timebtn = (Button) customNav.findViewById(R.id.time);
		LinearLayout datebtn = (LinearLayout) customNav.findViewById(R.id.date);
		String[] dataArray = modifiedString.split("\n");
		((TextView) datebtn.findViewById(R.id.date1)).setText(dataArray[0]);
		((TextView) datebtn.findViewById(R.id.date2)).setText(dataArray[1]);

		timebtn.setOnClickListener(this);
		datebtn.setOnClickListener(this);

		timebtn.setText(time);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.LEFT | Gravity.CENTER_VERTICAL);
		getSupportActionBar().setCustomView(customNav, params);
		getSupportActionBar().setIcon(android.R.color.transparent);

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

	}

	/**
	 * Replaces workdata with one loaded from preferences; on failure workdata becomes null and
	 * false is returned, so callers must not use workdata after a false result.
	 */
	private boolean load_pref() {
		this.workdata = new WorkData();
		boolean state = this.workdata.LoadFromPrefs(this);
		if (!state) {
			this.workdata = null;
			return false;
		}
		return true;
	}

	/**
	 * Writes the keys read back in onCreating; the date is stored as milliseconds and the
	 * adapter's list and channel ids are stored with it so no reload is needed.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putLong("now", this.now.getTime());
		outState.putParcelable("rez_list", mAdapter.GetList());
		outState.putParcelable("workdata", this.workdata);
		outState.putIntegerArrayList("channels", mAdapter.getChannels());
		outState.putBoolean("flg_load", flg_load);
		outState.putInt("p_numberprog", count_prog);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Hands the in-flight worker to the next instance: the loader only while loading, the search
	 * thread only after loading. Its handler (and the loader's runnable) are cleared first so it
	 * holds none from this instance; onCreating sets them again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if ((nowLoadThread != null) && (flg_load == false)) {
			nowLoadThread.HandlerOfCaller = null;
			nowLoadThread.mAdd = null;
			return nowLoadThread;
		}
		if ((searchThread != null) && (flg_load == true)) {
			searchThread.HandlerOfCaller = null;
			return searchThread;
		}
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_CLICKPROG) {
			// Builds the title "HH:mm - HH:mm name"; the stored times are moved by the channel's
			// zone offset in hours, so an offset of 3 adds 3 * 3,600,000 = 10,800,000 ms.
			String index_channel = mAdapter.mList().get(Position).CHANNELID;
			long startTime = mAdapter.mList().get(Position).PROGRAMTIME
					+ mDb.getZoneOffset(index_channel) * (1000 * 60 * 60);
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(startTime);
			NumberFormat formatter = NumberFormat.getIntegerInstance();
			// Two minimum digits pad single digits, so 9 hours and 5 minutes show as "09:05".
			formatter.setMinimumIntegerDigits(2);
			String dialogTitle;
			dialogTitle = formatter.format(c.get(Calendar.HOUR_OF_DAY)) + ":";
			dialogTitle = dialogTitle + formatter.format(c.get(Calendar.MINUTE)) + " - ";

			c.setTimeInMillis(mAdapter.mList().get(Position).PROGRAMENDTIME
					+ mDb.getZoneOffset(index_channel) * (1000 * 60 * 60));
			dialogTitle = dialogTitle + formatter.format(c.get(Calendar.HOUR_OF_DAY)) + ":";
			dialogTitle = dialogTitle + formatter.format(c.get(Calendar.MINUTE)) + " ";

			dialogTitle = dialogTitle + mAdapter.mList().get(Position).PROGRAMNAME;
			return showDialogProgramClick(dialogTitle, mAdapter.mList().get(Position).PROGRAMIMG);
		}

		if (id == DIALOG_SELECT_CATEGORY) {
			// Collects one category image per category for ChCat, started with request code 345;
			// the result replaces the category list and reloads. No dialog object is returned for
			// this id.
			ArrayList<Object> bitmap_list = new ArrayList<Object>();
			Iterator<Category> it = this.workdata.mCategoryList.iterator();
			while (it.hasNext()) {
				Category cat = it.next();
				bitmap_list.add(Setupparc.getCategoryBitmap(this, String.valueOf(cat.id)));
			}
			Intent intent = new Intent(this, ChCat.class);
			intent.putExtra("cat", this.workdata.mCategoryList);
			intent.putExtra("imgcat", bitmap_list);
			this.startActivityForResult(intent, 345);
			return null;
		}
		if (id == DIALOG_DATE_CHOICE) {

			String[] datesProg = Program.GetListOfEnableProg(getBaseContext());
			if (datesProg == null) {
				// A null list of available dates yields a message-only dialog.
				return new AlertDialog.Builder(NowActivity.this).setMessage(R.string.externotfound).create();
			}
			// datesRaw keeps the raw entries for parsing, because datesProg is rewritten below for
			// display.
			final String[] datesRaw = datesProg.clone();
			// The current date, reformatted with dots, is compared with each raw entry to find
			// which item to pre-check.
			String datenow = Program.getDateFormatted(getDate()).replace("-", ".");
			int index = -1;
			for (int i = 0, s = datesProg.length; i < s; i++) {
				if (datenow.equals(datesProg[i])) {
					index = i;
				}
				// Display form: the first character upper-cased, the last six characters dropped
				// and the rest lower-cased.
				String modifiedString = datesProg[i].substring(0, 1).toUpperCase()
						+ datesProg[i].substring(1, datesProg[i].length() - 6).toLowerCase();
				datesProg[i] = modifiedString;
			}
			return new AlertDialog.Builder(NowActivity.this).setIcon(android.R.drawable.ic_menu_day)
					.setTitle(R.string.selectday)
					.setSingleChoiceItems(datesProg, index > 0 ? index : 0, new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							NowActivity.this.removeDialog(DIALOG_DATE_CHOICE);
							// The raw entry picks the new day; when it is today, the current
							// moment is used instead of the parsed value so the list shows what is
							// airing now.
							now = Program.getDateFromString(datesRaw[which]);
							Date date = new Date();
							if ((now.getDate() == date.getDate()) & (now.getMonth() == date.getMonth())
									& (now.getYear() == date.getYear())) {
								now = date;
							}
							setTitleBar();
							flg_load = false;
							// The buffer, plist and the adapter's list are emptied and the view
							// refreshed before the new loader starts, so rows from the previous
							// moment do not mix with the new load.
							list.clear();
							plist.clear();
							mAdapter.mList().clear();
							mAdapter.notifyDataSetChanged();
							nowLoadThread = new NowLoadThread(NowActivity.this, getDate(), count_prog, list, workdata, mProgressHandler, add);
							nowLoadThread.run();

						}
					}).create();
		}
		return null;
	}

	/**
	 * Builds the long-press dialog. Each Item's icon resource id doubles as the action key that
	 * onProgramAction switches on; the labels use array entries 0, 1, 3, 4 and 5.
	 */
	private Dialog showDialogProgramClick(String title, String img) {
		String[] clickprog = getResources().getStringArray(R.array.clickprog);
		final Item[] items = { new Item(clickprog[0], R.drawable.preview_icon), new Item(clickprog[1], R.drawable.send_icon),
				new Item(clickprog[3], R.drawable.repeat_icon), new Item(clickprog[4], R.drawable.alarm_icon),
				new Item(clickprog[5], R.drawable.xmag), };

		ListAdapter adapter = new ArrayAdapter<Item>(this, android.R.layout.select_dialog_item, android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
				// Converts 5 dp to pixels, rounded: at density 1.5, 7.5 + 0.5 gives 8.
				int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
				tv.setCompoundDrawablePadding(dp5);
				return v;
			}
		};

		return new AlertDialog.Builder(NowActivity.this).setIcon(Setupparc.getCategoryImageId(img))// icon
				.setTitle(title).setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						onProgramAction(items[item].icon);
					}
				}).setOnKeyListener(new OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						NowActivity.this.removeDialog(DIALOG_CLICKPROG);
						return false;
					}
				}).setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						NowActivity.this.removeDialog(DIALOG_CLICKPROG);
					}
				}).create();

	}

	private Date getDate() {
		return this.now;
	}

	/**
	 * Label and icon pair for the action dialog; ArrayAdapter shows toString, so the text becomes
	 * the row label.
	 */
	private static class Item {
		public final String text;
		public final int icon;

		public Item(String text, Integer icon) {
			this.text = text;
			this.icon = icon;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.program_menu, menu);
		// This screen is the list view, so its own menu entry is hidden in the options menu.
		menu.findItem(R.id.item_list_view).setVisible(false);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.program_menu, menu);
		menu.findItem(R.id.item_tree_view).setVisible(false);
		// While a download runs, settings are disabled and the upload entry becomes a cancel
		// entry; onPrepareOptionsMenu applies the same rule to the options menu.
		if (GetProgramsOnWeek.status == true) {
			menu.findItem(R.id.item_settings).setEnabled(false);
			menu.findItem(R.id.item_upload_program).setTitle(R.string.cancelloading);
		} else {
			menu.findItem(R.id.item_settings).setEnabled(true);
			menu.findItem(R.id.item_upload_program).setTitle(R.string.get);
		}

		// Time and date entries appear only when the action bar, which normally carries those
		// controls, is hidden.
		boolean is_actionbar_showed = this.getSupportActionBar().isShowing();
		menu.findItem(R.id.item_select_time).setVisible(!is_actionbar_showed);
		menu.findItem(R.id.item_data_set).setVisible(!is_actionbar_showed);
		super.onCreateContextMenu(menu, v, menuInfo);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (GetProgramsOnWeek.status == true) {
			menu.findItem(R.id.item_settings).setEnabled(false);
			menu.findItem(R.id.item_upload_program).setTitle(R.string.cancelloading);
		} else {
			menu.findItem(R.id.item_settings).setEnabled(true);
			menu.findItem(R.id.item_upload_program).setTitle(R.string.get);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		this.onMenuItemClick(item.getItemId());
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		this.onMenuItemClick(item.getItemId());
		return true;
	}

	/**
	 * Shared handler for options and context menus.
	 */
	private void onMenuItemClick(int id) {
		switch (id) {
		case R.id.item_upload_program:
			// While GetProgramsOnWeek.status is set this entry cancels the download; otherwise
			// ChDates is opened from today's date, and its result starts the download.
			if (GetProgramsOnWeek.status == true) {
				GetProgramsOnWeek.status = false;
			} else {
				Intent intent = new Intent(this, ChDates.class);
				Date now = new Date();
				intent.putExtra("date", now.getTime());
				intent.putExtra("cach_load", false);
				startActivityForResult(intent, ChDates.DAT);
			}
			break;

		case R.id.item_select_category:
			showDialog(DIALOG_SELECT_CATEGORY);
			break;
		case R.id.item_board_view:
			launchChannelBoardActivity();
			break;
		case R.id.item_tree_view:
			launchProgramActivity();
			break;
		case R.id.item_select_time:
			DialogSettingsTimeFragment frag = new DialogSettingsTimeFragment();
			Bundle args = new Bundle();
			args.putInt("hour", this.getDate().getHours());
			args.putInt("minute", this.getDate().getMinutes());
			frag.setArguments(args);
			frag.setDialogListener(NowActivity.this);
			frag.show(getSupportFragmentManager(), "dialogSettingsTimeFragment");
			break;

		case R.id.item_data_set:
			removeDialog(DIALOG_DATE_CHOICE);
			showDialog(DIALOG_DATE_CHOICE);
			break;

		case R.id.item_exit:
			// Exit is refused while a download runs, so the process is not killed mid-download.
			if (GetProgramsOnWeek.status == false) {
				android.os.Process.killProcess(android.os.Process.myPid());
				super.onDestroy();
			} else
				Toast.makeText(this, R.string.runloading, Toast.LENGTH_LONG).show();
			break;
		case R.id.item_settings:
			Intent intent = new Intent();
			if (workdata != null) {
				intent.putExtra("workdata", workdata);
			}
			intent.setClass(this, Settings.class);
			this.startActivityForResult(intent, 55);
			break;
		case R.id.item_search:
			onSearchRequested();
			break;
		case R.id.item_export_listtv:
			// Export opens only when getP() from the base activity returns true.
			if (super.getP()) {
				Intent exportIntent = new Intent();
				exportIntent.setClass(this, ExportActivity.class);
				exportIntent.putExtra("workdata", this.workdata);
				startActivity(exportIntent);
			} else {
				Toast.makeText(this, R.string.exportnotenable, Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	private void launchChannelBoardActivity() {
		Intent boardIntent = new Intent();
		boardIntent.setClass(this, ChannelBoardActivity.class);
		// Clearing flg_save keeps onDestroy from recording this screen as the start activity,
		// since another list view takes over.
		flg_save = false;
		boardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(boardIntent);
		finish();
	}

	private void launchProgramActivity() {
		Intent intent = new Intent();
		intent.setClass(this, ProgramActivity.class);
		flg_save = false;
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
		finish();
	}

	@Override
	protected void onActivityResulted(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Results of 55 come from Settings or FirstScreen. New workdata leads on to date selection
		// (ChDates.DAT); the flg_restart extra restarts this activity; -23 closes it.
		case 55:
			// RESULT_OK without new workdata only restarts (if flg_restart is set); with workdata
			// the user is sent on to choose dates, carrying flg_restart forward as flgRestart.
			if (resultCode == RESULT_OK) {
				if (data != null) {
					WorkData workdata_temp = data.getParcelableExtra("workdata");
					boolean flg_restart = data.getBooleanExtra("flg_restart", false);
					if (workdata_temp == null) {
						if (flg_restart) {
							Intent intent = new Intent(NowActivity.this, NowActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							this.startActivity(intent);
							finish();
						}
						return;
					}
					workdata = (WorkData) workdata_temp;
					Intent intent = new Intent(this, ChDates.class);
					Date now = new Date();
					intent.putExtra("date", now.getTime());
					intent.putExtra("cach_load", true);
					intent.putExtra("flgRestart", flg_restart);
					this.startActivityForResult(intent, ChDates.DAT);

				}

			}

			// These checks run after the RESULT_OK branch and do not depend on it.
			if (resultCode == -23) {
				finish();
			}
			if (resultCode == RESULT_CANCELED) {
				if (data != null) {
					boolean flg_restart = data.getBooleanExtra("flg_restart", false);
					if (flg_restart) {
						Intent intent = new Intent(NowActivity.this, NowActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						this.startActivity(intent);
						finish();
					}
				}
			}
			break;
		case ChDates.DAT:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// With no favourite channels there is nothing to download, so the screen
					// closes.
					if (workdata.favorites.length() == 0) {
						Toast.makeText(this, R.string.notfoundchannels, Toast.LENGTH_LONG).show();
						finish();
						break;
					} else {
						long[] dates = data.getLongArrayExtra("dates");
						// The service receives the chosen dates and the cache flag, which defaults
						// to true when ChDates does not send it.
						boolean flg_load_cach = data.getBooleanExtra("flg_first_selected_for_cach", true);
						Intent intent = new Intent();
						intent.putExtra("workdata", workdata);
						intent.putExtra("flg_load_cach", flg_load_cach);
						intent.putExtra("dates", dates);
						intent.setAction("get_programs");
						intent.setClass(getBaseContext(), GetProgramsOnWeek.class);
						this.startService(intent);
						boolean flg_restart = data.getBooleanExtra("flgRestart", false);
						if (flg_restart) {
							Intent intent2 = new Intent(this, NowActivity.class);
							intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							this.startActivity(intent2);
							finish();
						} else {
							// The receiver registered in onCreating is registered once again, so
							// it is unregistered first and each broadcast reaches it once.
							unregisterReceiver(mIntentReceiver);
							registerReceiver(mIntentReceiver, mIntentFilter);
						}

					}
				}
			}
			break;
		case 345:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// New category selection: the whole list is reloaded for the current moment
					// using the updated workdata.
					workdata.mCategoryList = data.getParcelableArrayListExtra("cat");
					flg_load = false;
					list.clear();
					plist.clear();
					mAdapter.mList().clear();
					mAdapter.notifyDataSetChanged();
					nowLoadThread = new NowLoadThread(NowActivity.this, now, count_prog, list, workdata, mProgressHandler, add);
					nowLoadThread.run();
				}
			}
			break;
		case 90:
			if (resultCode == RESULT_OK) {
				// Only a visible list is redrawn, so rows pick up changes made in the viewer.
				if (listView.getVisibility() == View.VISIBLE) {
					listView.invalidateViews();
				}
			}
			break;
		}
	}

	/**
	 * Performs the action chosen in the long-press dialog on the row at Position, keyed by the
	 * Item icon id; unknown ids do nothing. The dialog is always removed afterwards so it is
	 * rebuilt next time.
	 */
	private void onProgramAction(int id) {
		ProgramItem item = mAdapter.mList().get(Position);
		switch (id) {
		case R.drawable.preview_icon:
			Intent intent2 = new Intent();
			intent2.setClass(this, ViewerProgramActivity.class);
			intent2.putExtra("workdata", workdata);
			intent2.putExtra("programname", item.PROGRAMNAME);
			intent2.putExtra("programID", item.PROGRAMID);
			intent2.putExtra("programIMG", item.PROGRAMIMG);
			intent2.putExtra("programtime", item.PROGRAMTIME);
			intent2.putExtra("channelname", item.CHANNELNAME);
			intent2.putExtra("channelid", item.CHANNELID);
			intent2.putExtra("ENDTIME", mAdapter.mList().get(Position).PROGRAMENDTIME);
			startActivityForResult(intent2, 90);
			break;
		default:
			break;
		case R.drawable.xmag:
			Intent webIntent = new Intent("android.intent.action.WEB_SEARCH");
			webIntent.putExtra("query", item.PROGRAMNAME);
			startActivity(webIntent);
			break;
		case R.drawable.send_icon:
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			// Zone offset hours to milliseconds, added to both times so the shared text shows
			// channel-local times with hours unpadded and minutes padded, e.g. 9:05 - 10:30.
			long zoneoffset = mDb.getZoneOffset(item.CHANNELID) * (1000 * 60 * 60);
			share.setType("text/plain");
			StringBuilder shareBody = new StringBuilder();
			shareBody.append(getString(R.string.program)).append(": ").append(item.PROGRAMNAME).append(". ")
					.append(getString(R.string.channel)).append(": ").append(item.CHANNELNAME).append(". ")
					.append(getString(R.string.time)).append(": ");
			Calendar c1 = Calendar.getInstance();
			c1.setTime(new Date(item.PROGRAMTIME + zoneoffset));
			shareBody.append(c1.get(Calendar.HOUR_OF_DAY)).append(':').append(String.format("%02d", c1.get(Calendar.MINUTE))).append(" - ");

			c1.setTime(new Date(item.PROGRAMENDTIME + zoneoffset));
			shareBody.append(c1.get(Calendar.HOUR_OF_DAY)).append(':').append(String.format("%02d", c1.get(Calendar.MINUTE))).append(System.getProperty("line.separator"))
					.append(getString(R.string.date)).append(": ")
					.append(DateFormat.format("dd MMMM, EEEEE. ", new Date(item.PROGRAMTIME + zoneoffset)).toString());

			share.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(shareBody.toString()));
			startActivity(Intent.createChooser(share, getString(R.string.share)));
			break;
		case R.drawable.alarm_icon:
			CalendarDroidEvent ev = new CalendarDroidEvent();
			CalendarDroid calendarDroid = new CalendarDroid(this);

			ev.channelname = item.CHANNELNAME;
			String index_channel_of_aktive_event = item.CHANNELID;
			ev.programname = item.PROGRAMNAME;
			int indexChannel = mDb.getindex(index_channel_of_aktive_event);
			// getindex returns MAXNUMBERCHANNEL when the channel has no number; that case is stored as
			// an empty index.
			ev.indexchannel = (indexChannel == DataHelper.MAXNUMBERCHANNEL) ? "" : String.valueOf(indexChannel);
			long zone_offset = mDb.getZoneOffset(index_channel_of_aktive_event) * 1000 * 60 * 60;
			ev.start = item.PROGRAMTIME + zone_offset;
			ev.end = item.PROGRAMENDTIME + zone_offset;
			ev.calID = workdata.mCalendarID;

			// The calendar entry acts as a toggle: an event with the same formatted values and
			// start time is deleted, otherwise a new one is added.
			if (calendarDroid.EventPresent(
					workdata.mCalendarID,
					calendarDroid.setEventValues(util.getFormatRememberTitle(this), ev.channelname,
							ev.programname, ev.indexchannel), ev.start)) {
				if (calendarDroid.DeleteEvent(
						workdata.mCalendarID,
						calendarDroid.setEventValues(util.getFormatRememberTitle(this), ev.channelname,
								ev.programname, ev.indexchannel), ev.start)) {
					Toast.makeText(this, this.getString(R.string.delete_event_ok), Toast.LENGTH_LONG).show();
					listView.invalidateViews();
				}
			} else {
				if (calendarDroid.SetFormatedEvent(this, ev)) {
					Toast.makeText(this, this.getString(R.string.eventadded), Toast.LENGTH_LONG).show();
				}
				// Views are redrawn after an add attempt even when it fails; after a delete only
				// on success.
				listView.invalidateViews();
			}
			break;
		case R.drawable.repeat_icon:
			Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
			intent.putExtra("query", item.PROGRAMNAME);
			intent.setAction(Intent.ACTION_SEARCH);
			startActivity(intent);
			break;

		}
		this.removeDialog(DIALOG_CLICKPROG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.mIntentReceiver != null) {
			unregisterReceiver(mIntentReceiver);
		}
		if (flg_save == true) {
			getSharedPreferences("themes_preferences", MODE_PRIVATE).edit().putInt("startactivity",
					ACTIVITY_ID).commit();
		}
		if (workdata != null)
			workdata.SaveFromPrefs(this);
	}

	/**
	 * Channel button on a row: opens that channel's programme list. The channel is looked up in
	 * the shared util.channelData by id, first match wins; with no match nothing opens.
	 * util.current_index_channel is set to the found index before the activity starts.
	 */
	@Override
	public void onClickBackButton(int Position) {
		Intent intent = new Intent(this, ListProgramActivity.class);
		String index_channel = mAdapter.mList().get(Position).CHANNELID;
		intent.putExtra("channelid", index_channel);

		int index = -1;
		for (int i = 0, s = util.channelData.size(); i < s; i++) {
			if (util.channelData.get(i).get("channelid").equals(index_channel)) {
				index = i;
				break;
			}
		}
		if (index != -1) {
			intent.putExtra("channelimg", (String) util.channelData.get(index).get("channelimg"));
			util.current_index_channel = index;
			intent.putExtra("workdata", this.workdata);
			intent.putExtra("channelname", mAdapter.mList().get(Position).CHANNELNAME);
			this.startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.time:
			DialogSettingsTimeFragment frag = new DialogSettingsTimeFragment();
			Bundle args = new Bundle();
			args.putInt("hour", this.getDate().getHours());
			args.putInt("minute", this.getDate().getMinutes());
			frag.setArguments(args);
			frag.setDialogListener(NowActivity.this);
			frag.show(getSupportFragmentManager(), "dialogSettingsTimeFragment");
			break;
		case R.id.date:
			removeDialog(DIALOG_DATE_CHOICE);
			showDialog(DIALOG_DATE_CHOICE);
			break;
		case R.id.view_actionbar_btn:
			mHideActionBarButton.showContextMenu();
			break;
		default:
			// Any click not handled above is treated as a day arrow: both arrows are disabled
			// until MESSAGE_COMPLETE re-enables them, and the day moves by one.
			Calendar c = Calendar.getInstance();
			c.setTime(this.now);
			if (v.getId() == R.id.right_btn) {
				left_btn.setEnabled(false);
				right_btn.setEnabled(false);
				c.add(Calendar.DAY_OF_MONTH, 1);
			} else if (v.getId() == R.id.left_btn) {
				left_btn.setEnabled(false);
				right_btn.setEnabled(false);
				c.add(Calendar.DAY_OF_MONTH, -1);
			}
			// Hours and minutes are reset to midnight; if the new day is today, now becomes the
			// current moment, e.g. stepping forward from yesterday's 00:00 shows what airs now.
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			now = c.getTime();
			Date date = new Date();
			if ((now.getDate() == date.getDate()) & (now.getMonth() == date.getMonth()) & (now.getYear() == date.getYear())) {
				now = date;
			}
			setTitleBar();
			flg_load = false;
			list.clear();
			plist.clear();
			mAdapter.mList().clear();
			mAdapter.notifyDataSetChanged();
			nowLoadThread = new NowLoadThread(this, now, count_prog, list, workdata, mProgressHandler, add);
			nowLoadThread.run();
			break;
		}
	}

	/**
	 * Channel id of the last item added by the add runnable; starts empty so the first item gets a
	 * channel header.
	 */
	private String lastChannelId = "";

	/**
	 * Redraws the category strip with one icon per checked category in workdata; views from any
	 * earlier call are removed first.
	 */
	private void customTitleBarViewCat() {
		LinearLayout verticalLayout = (LinearLayout) findViewById(R.id.categoryLayout);
		verticalLayout = (LinearLayout) findViewById(R.id.categoryLayout);
		verticalLayout.removeAllViews();
		Iterator<Category> it = this.workdata.mCategoryList.iterator();
		while (it.hasNext()) {
			Category cat = it.next();
			if (cat.checked == true) {
				View view = getLayoutInflater().inflate(R.layout.catla, verticalLayout, false);
				ImageView imageView = (ImageView) view.findViewById(R.id.ChannelImgV);
				imageView.setImageResource(Setupparc.getCategoryImageId(String.valueOf(cat.id)));
				imageView.setMinimumHeight(20);
				imageView.setMinimumWidth(20);
				imageView.setPadding(2, 2, 2, 2);
				verticalLayout.addView(view);
			}
		}
	}

	/**
	 * Called by the time dialog: keeps the shown day, sets its hour and minute, then runs the
	 * common reload.
	 */
	@Override
	public void onTimeSet(int hoursOfDay, int minutes) {
		Calendar c = Calendar.getInstance();
		c.setTime(this.now);
		c.set(Calendar.HOUR_OF_DAY, hoursOfDay);
		c.set(Calendar.MINUTE, minutes);
		now = c.getTime();
		setTitleBar();
		flg_load = false;
		list.clear();
		plist.clear();
		mAdapter.mList().clear();
		mAdapter.notifyDataSetChanged();
		nowLoadThread = new NowLoadThread(this, now, count_prog, list, workdata, mProgressHandler, add);
		nowLoadThread.run();
	}

	/**
	 * Обработчик широковещательных сообщений
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// A missing date extra gives 0, i.e. the epoch, which matches no shown day.
				long dateinsec = intent.getLongExtra("date", 0);
				Date DataFragment = new Date(dateinsec);
				if (intent.getAction().equals("downloadcomplite")) {
					// A finished download reloads only when it covers the day on screen; downloads
					// of other days are ignored here.
					if (now.getDate() == DataFragment.getDate() && now.getMonth() == DataFragment.getMonth() && now.getYear() == DataFragment.getYear()) {
						flg_load = false;
						list.clear();
						plist.clear();
						mAdapter.mList().clear();
						mAdapter.notifyDataSetChanged();
						nowLoadThread = new NowLoadThread(NowActivity.this, now, count_prog, list, workdata, mProgressHandler, add);
						nowLoadThread.run();
					}
				} else {
					if (intent.getAction().equals("errordownload")) {
						String errormsg = "";
						String dstr = "";
						// Error toast text is the service's message, a period, then the failed day
						// as MM/dd/yy.
						errormsg = new StringBuilder(intent.getStringExtra("error")).append(". ").toString();

						Calendar c = Calendar.getInstance();
						c.setTime(DataFragment);
						dstr = DateFormat.format("MM/dd/yy", c).toString();
						Toast.makeText(NowActivity.this, new StringBuilder(errormsg).append(dstr), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	};
}
