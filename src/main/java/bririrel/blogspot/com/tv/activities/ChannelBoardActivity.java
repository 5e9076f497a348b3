/*
 * Shows a one-day board of TV channel programs and lets the user move it a day at a time, pick a
 * day or a time, pick categories, and start a week download. The ChannelBoardFragment in
 * R.id.channelboard holds the shown date and the work data, and every handler here reads or
 * changes that fragment and then reloads it. A broadcast receiver registered in onCreating and
 * removed in onDestroy reloads the board when a download for the shown day ends. Results from the
 * settings, date chooser and category screens come back through onActivityResulted, keyed by
 * request code. The static GetProgramsOnWeek.status flag decides whether the menus offer a
 * download or a cancel.
 */
package bririrel.blogspot.com.tv.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import bririrel.blogspot.com.tv.Category;
import bririrel.blogspot.com.tv.ChannelBoardFragment;
import bririrel.blogspot.com.tv.GetProgramsOnWeek;
import bririrel.blogspot.com.tv.ListProgramFragment;
import bririrel.blogspot.com.tv.Program;
import bririrel.blogspot.com.tv.R;
import bririrel.blogspot.com.tv.SetFullScreenMode;
import bririrel.blogspot.com.tv.Setupparc;
import bririrel.blogspot.com.tv.WorkData;
import bririrel.blogspot.com.tv.fragments.DialogSettingsTimeFragment;
import bririrel.blogspot.com.tv.util;

/**
 * Активитя доска каналов
 * <ul>
 * <li>{@link #DIALOG_CLICKPROG} - Диалог нажатия на программу</li>
 * <li>{@link #DIALOG_DATE_CHOICE} - Диалог выбора даты</li>
 * </ul>
 * 
 */
public class ChannelBoardActivity extends BaseSherlockFragmentActivity implements
		View.OnClickListener, DialogSettingsTimeFragment.IDialogSettingsTimeFragment {

	/**
	 * Written under the "startactivity" preference in onDestroy when flg_save is set.
	 */
	private static final int ACTIVITY_ID = 2;
	/** Диалог нажатия на программу */
	public static final int DIALOG_CLICKPROG = 5;
	/** Диалог выбора даты */
	private static final int DIALOG_DATE_CHOICE = 7;
	/**
	 * Not passed to showDialog anywhere in this class; the category chooser is started as an
	 * activity with request code 345 instead.
	 */
	private static final int DIALOG_SELECT_CATEGORY = 8;
	/** Кнопки листания */
	private ImageButton left_btn, right_btn;

	/** Рекламный блок */
	private com.google.android.gms.ads.AdView adView;
	/**
	 * Starts from util.getSaveState and is cleared by the launchers that switch to another view,
	 * so onDestroy records this board as the start screen only when it was not left for another
	 * view.
	 */
	private boolean flg_save;

	protected static final int H_ERROR_LOAD_CHANNEL_FROM_FILE = 98;
	protected static final int H_ERROR_LOAD_PROG_FROM_FILE = 87;
	private static final int H_END_LOAD_PROG_ON_DATE = 37;
	protected static final int H_DONE = 234;
	
	private IntentFilter mIntentFilter; 
	
	/**
	 * Listens for the two actions added in onCreating; both extras give the day of a download as
	 * epoch milliseconds in "date", defaulting to 0.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null){
				long lTime=intent.getLongExtra("date",0);
				Date date=new Date(lTime);
				ChannelBoardFragment channelBoardFragment=(ChannelBoardFragment)getSupportFragmentManager().findFragmentById(R.id.channelboard);
				if(intent.getAction().equals("downloadcomplite")){
					// Compares day of month, month and year only, so a finished download for 10:00
					// on the shown day still reloads a board showing 22:00 that day.
					if(channelBoardFragment.getDate().getDate()==date.getDate() && channelBoardFragment.getDate().getMonth()==date.getMonth() && channelBoardFragment.getDate().getYear()==date.getYear()){
						channelBoardFragment.Reload();
					}
				}else
				if(intent.getAction().equals("errordownload")){
					// A failed download also reloads the board when it is for the shown day.
					if(channelBoardFragment.getDate().getDate()==date.getDate() && channelBoardFragment.getDate().getMonth()==date.getMonth() && channelBoardFragment.getDate().getYear()==date.getYear()){
						channelBoardFragment.Reload();
					}
					// Builds a toast text of the form "<error>. MM/dd/yy", giving the failed day
					// in month/day/year order.
					StringBuilder sb =new StringBuilder(intent.getStringExtra("error"));
					sb.append(". ");
					Calendar cd=Calendar.getInstance();
					cd.setTime(date);
					sb.append(DateFormat.format("MM/dd/yy",cd));
					Toast.makeText(ChannelBoardActivity.this,sb,Toast.LENGTH_LONG).show();
				}
			}
		}};

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * bririrel.blogspot.com.tv.activities.BaseSherlockFragmentActivity#onCreating
	 * (android.os.Bundle)
	 */
	@Override
	public void onCreating(Bundle savedInstanceState) {
		// Создаем интерфейс на теле Activity
		setContentView(R.layout.channelboard_activity);
		// Read before any view is set up, so a view switch later in the session can still clear
		// it.
		flg_save = util.getSaveState(this);

		mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("downloadcomplite");
        mIntentFilter.addAction("errordownload");
        // Registered once per creation; onDestroy unregisters the same receiver object, keeping
        // registrations paired.
        registerReceiver(mIntentReceiver, mIntentFilter);
		// Кнопка перелистывания доски назад на 1 день
		left_btn = (ImageButton) findViewById(R.id.left_btn);
		left_btn.setOnClickListener(this);
		// Кнопка перелистывания доски вперед на 1 день
		right_btn = (ImageButton) findViewById(R.id.right_btn);
		right_btn.setOnClickListener(this);
		// Видимость панели управления
		SharedPreferences sharedpref = getSharedPreferences(
				"themes_preferences", MODE_PRIVATE);
		// The "hiddenpanel" flag hides the button panel with the two paging buttons, while
		// "hiddenpanel2" below hides the action bar; they are independent settings.
		boolean hiddenpanelb = sharedpref.getBoolean("hiddenpanel", false);

		View btnpanel = findViewById(R.id.linearLayout3);
		btnpanel.setVisibility(hiddenpanelb ? View.GONE : View.VISIBLE);
		// Рекламный блок
		adView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
		// Fills the category icon strip from the fragment's work data, so the fragment must
		// already exist after setContentView.
		customTitleBarViewCat();
		// After a recreation the time dialog fragment is restored by the fragment manager, but its
		// listener is set only through setDialogListener, so it is attached again here for
		// onTimeSet to receive the picked time.
		if (savedInstanceState != null) {
			DialogSettingsTimeFragment frg = (DialogSettingsTimeFragment) getSupportFragmentManager()
					.findFragmentByTag("dialogSettingsTimeFragment");
			if (frg != null)
				frg.setDialogListener(this);
		}

		// Panel
		boolean hiddenpanel = sharedpref.getBoolean("hiddenpanel2", false);
		if (hiddenpanel) {
			getSupportActionBar().hide();
		} else {
			getSupportActionBar().show();
		}
		// -----------------------------------------											Full mode---------------------------------------
		if (sharedpref.getBoolean("fullmode", false)) {
			// API 14 and above go through SetFullScreenMode; older versions only get the window
			// fullscreen flag.
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				// На новых версиях используем новый вариант полноэкранного режима
				SetFullScreenMode.setmod(this);
			} else {
				Window window = getWindow();
				window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}

	}

	// ------------------------------------------------------Menu---------------------------------------
	/**
	 * Создание меню активити.
	 * 
	 * @param menu
	 *            - объект меню
	 * @return - boolean flag
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.program_menu, menu);
		// The board view item is hidden because this screen already is the board.
		menu.findItem(R.id.item_board_view).setVisible(false);

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The context menu uses the same menu resource but hides the tree view item and mirrors
		// the download state the same way onPrepareOptionsMenu does.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.program_menu, menu);
		menu.findItem(R.id.item_tree_view).setVisible(false);
		if (GetProgramsOnWeek.status) {
			menu.findItem(R.id.item_settings).setEnabled(false);
			menu.findItem(R.id.item_upload_program).setTitle(
					R.string.cancelloading);
		} else {
			menu.findItem(R.id.item_settings).setEnabled(true);
			menu.findItem(R.id.item_upload_program).setTitle(
					R.string.get);
		}
		// The time and date items appear only when the action bar is hidden, because otherwise its
		// custom title view offers both.
		boolean shown = getSupportActionBar().isShowing();
		menu.findItem(R.id.item_select_time).setVisible(!shown);
		menu.findItem(R.id.item_data_set).setVisible(!shown);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Режим меню, пока выполняется загрузка программ
		if (GetProgramsOnWeek.status) {
			menu.findItem(R.id.item_settings).setEnabled(false);
			menu.findItem(R.id.item_upload_program).setTitle(
					R.string.cancelloading);
		} else {
			menu.findItem(R.id.item_settings).setEnabled(true);
			menu.findItem(R.id.item_upload_program).setTitle(
					R.string.get);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Options and context menu selections share one handler so both menus behave alike.
		onMenuItemClick(item.getItemId());
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		onMenuItemClick(item.getItemId());
		return true;
	}

	/**
	 * Обработка выбора пункта меню
	 * 
	 * @param id
	 *            - id меню
	 */
	private void onMenuItemClick(int id) {
		ChannelBoardFragment channelBoardFragment = (ChannelBoardFragment) getSupportFragmentManager()
				.findFragmentById(R.id.channelboard);
		switch (id) {
		case R.id.item_data_set:
			// Removing the dialog first makes onCreateDialog run again, so the list of days and
			// the checked day are rebuilt for the current date.
			removeDialog(DIALOG_DATE_CHOICE);
			showDialog(DIALOG_DATE_CHOICE);
			break;
		case R.id.item_export_listtv:
			// Export opens only when the base activity's getP() is true; otherwise a toast says
			// export is not enabled.
			if (ChannelBoardActivity.super.getP()) {
				Intent intent = new Intent();
				intent.setClass(this, ExportActivity.class);
				intent.putExtra("workdata", channelBoardFragment.getWorkData());
				startActivity(intent);
			} else {
				Toast.makeText(
						ChannelBoardActivity.this,
						R.string.exportnotenable,
						Toast.LENGTH_LONG).show();
			}

			break;
		// Вызов Preference activity
		case R.id.item_settings:
		{

			Intent intent = new Intent();
			
			// Work data is passed only when the fragment has it; Settings is started with request
			// code 55, handled in onActivityResulted.
			WorkData wrd = channelBoardFragment.getWorkData();
			if (wrd != null) {
				intent.putExtra("workdata", wrd);
			}
			intent.setClass(this, Settings.class);
			startActivityForResult(intent, 55);

		}

			break;
		case R.id.item_select_time:
		{
			DialogSettingsTimeFragment dlg=new DialogSettingsTimeFragment();
			Bundle bnd=new Bundle();
			// The time dialog opens at the hour and minute of the board's current date, for
			// example 18:30 for a board at 18:30.
			bnd.putInt("hour", channelBoardFragment.getDate().getHours());
			bnd.putInt("minute", channelBoardFragment.getDate().getMinutes());
			dlg.setArguments(bnd);
			dlg.setDialogListener(this);
			dlg.show(getSupportFragmentManager(),"dialogSettingsTimeFragment");

		}			
			break;
		case R.id.item_search:
			onSearchRequested();
			break;
		case R.id.item_select_category:
		{
			ArrayList<Bitmap> imgcatlist = new ArrayList<Bitmap>();
			WorkData wrk=channelBoardFragment.getWorkData();
			// Builds a bitmap list parallel to mCategoryList, one image per category in the same
			// order, for the ChCat screen; the result comes back under request code 345.
			for (Category cat : wrk.mCategoryList) {
				// Current category
				imgcatlist.add(Setupparc.getCategoryBitmap(this,
						String.valueOf(cat.id)));
			}
			Intent categoryIntent = new Intent(this, ChCat.class);

			categoryIntent.putExtra("cat", wrk.mCategoryList);
			categoryIntent.putExtra("imgcat", imgcatlist);
			startActivityForResult(categoryIntent, 345);
		}
			break;

		case R.id.item_list_view:
			launchNowActivity();
			break;
		case R.id.item_tree_view:
			launchProgramActivity();
			break;
		case R.id.item_upload_program:
			// A running download is cancelled by clearing the static flag; the board is reloaded
			// only if it was showing its loading state, so it leaves that state.
			if (GetProgramsOnWeek.status) {
				GetProgramsOnWeek.status = false;
				if (channelBoardFragment.getCurrentMod()==ChannelBoardFragment.Mod.loading) {
					channelBoardFragment.Reload();					
				}
			} else {
				Intent intentchoisedates = new Intent(this, ChDates.class);				
				// Request ChDates.DAT opens the date chooser with cache loading off; the result is
				// handled in onActivityResulted.
				intentchoisedates.putExtra("date", new Date().getTime());
				intentchoisedates.putExtra("cach_load", false);
				startActivityForResult(intentchoisedates, ChDates.DAT);
			}
			break;
		case R.id.item_exit:
			// Exit is refused with a toast while a download runs.
			if (!GetProgramsOnWeek.status) {
				android.os.Process.killProcess(android.os.Process.myPid());
				super.onDestroy();
			} else
				Toast.makeText(this, R.string.runloading,
						Toast.LENGTH_LONG).show();
			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResulted(int requestCode, int resultCode,
			Intent data) {

		switch (requestCode) {
		// Выбор дат для загрузки
		case ChDates.DAT:
			if (resultCode == RESULT_OK && data != null) {
				ChannelBoardFragment cbfrg=(ChannelBoardFragment)getSupportFragmentManager().findFragmentById(R.id.channelboard);
				// With no favorite channels there is nothing to download, so the activity shows a
				// toast and closes instead of starting the service.
				if(cbfrg.getWorkData().favorites.length()==0){
					Toast.makeText(ChannelBoardActivity.this, R.string.notfoundchannels,
							Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				long[] mlDate = data.getLongArrayExtra("dates");
				// Defaults to true when the chooser does not return the cache flag.
				boolean cach_loaded = data.getBooleanExtra(
						"flg_first_selected_for_cach", true);

				Intent intent = new Intent();
				intent.putExtra("workdata", cbfrg.getWorkData());
				intent.putExtra("flg_load_cach", cach_loaded);
				intent.putExtra("dates", mlDate);
				// The service receives the work data, the cache flag and the chosen days as an
				// array of epoch milliseconds; it reports back through the "downloadcomplite" and
				// "errordownload" broadcasts.
				intent.setAction("get_programs");
				intent.setClass(getBaseContext(), GetProgramsOnWeek.class);
				startService(intent);

				// A restart carried from settings starts a fresh board in a new task and closes
				// this one after the download service is already started.
				if (data.getBooleanExtra("flgRestart", false)) {
					Intent i = new Intent(this, ChannelBoardActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					finish();
					return;
				}

			}
			break;
		case 55:
			// Вернулись с настроек

			if (resultCode == RESULT_OK && data != null) {
				ChannelBoardFragment channelBoardFragment = (ChannelBoardFragment) getSupportFragmentManager()
						.findFragmentById(R.id.channelboard);
				WorkData wt = data.getParcelableExtra("workdata");
				boolean flg_restart = data.getBooleanExtra("flg_restart", false);

				// Returned work data means settings changed, so the date chooser is opened with
				// cache loading on and the restart request is carried through to request ChDates.DAT.
				if (wt != null) {
					// Выбор дат для загрузки программ
					Intent intentchoisedates = new Intent(this, ChDates.class);
					intentchoisedates.putExtra("date", new Date().getTime());
					intentchoisedates.putExtra("cach_load", true);
					intentchoisedates.putExtra("flgRestart", flg_restart);					
					startActivityForResult(intentchoisedates, ChDates.DAT);
				} else {
					// Without returned work data, only the restart flag matters; a restart
					// relaunches the board and returns.
					if (flg_restart) {
						
						Intent i = new Intent(this,
								ChannelBoardActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
						finish();
						return;
					}
				}
			}
			// These checks run after the RESULT_OK branch for any result code; result code -23
			// closes the board, and a cancelled result can still ask for a restart.
			if (resultCode == -23) {
				finish();
			} else if (resultCode == RESULT_CANCELED && data != null) {
				boolean flg_restart = data.getBooleanExtra("flg_restart", false);
				if (flg_restart) {
					Intent i = new Intent(this, ChannelBoardActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					startActivity(i);
					finish();
				
				}
			}
			break;
		case 345:
			if (resultCode == RESULT_OK && data != null) {

				ChannelBoardFragment channelBoardFragment = (ChannelBoardFragment) getSupportFragmentManager()
						.findFragmentById(R.id.channelboard);
				WorkData workD = channelBoardFragment.getWorkData();
				// The chosen categories replace the whole list, then the board, the program list
				// if present, the paging buttons and the icon strip are all refreshed from it.
				workD.mCategoryList = data
						.getParcelableArrayListExtra("cat");
				channelBoardFragment.setWorkData(workD);
				channelBoardFragment.RefreshCat();
				ListProgramFragment listProgramFragment=(ListProgramFragment)getSupportFragmentManager().findFragmentById(R.id.items);
				if(listProgramFragment!=null ){
					listProgramFragment.SetAdapter(channelBoardFragment.GetChannelID());
				}
				// Re-enables paging in case a day change had disabled the buttons.
				left_btn.setEnabled(true);
				right_btn.setEnabled(true);
				customTitleBarViewCat();

			}
			break;
		default:
			break;
		}

	}

	/**
	 * Rebuilds the action bar title from the board's date; called after each date or time change
	 * so the title matches the board.
	 */
	public void setTitleBar() {
		ChannelBoardFragment channelBoardFragment = (ChannelBoardFragment) getSupportFragmentManager()
				.findFragmentById(R.id.channelboard);
		// Установить дату в заголовке
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE\nd.MM.yy",
				new Locale("ru"));
		Date dtt = channelBoardFragment.getDate();
		final String dayOfWeek = sdf.format(dtt);
		// Capitalises only the first letter and lowercases the rest, so a weekday comes out as one
		// capitalised word.
		StringBuilder dtsb = new StringBuilder(
				dayOfWeek.substring(0, 1).toUpperCase());
		dtsb.append(dayOfWeek.substring(1).toLowerCase());
		StringBuilder title = new StringBuilder();
		Calendar cl = Calendar.getInstance();
		cl.setTime(dtt);
		// The hour is not zero padded while minutes are, so 9:05 shows as "9:05" and 21:40 as
		// "21:40".
		title.append(cl.get(Calendar.HOUR_OF_DAY));
		title.append(':');
		title.append(DateFormat.format("mm", dtt).toString());
		LinearLayout layout = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.actiontitle, null);
		Button btn = (Button) layout.findViewById(R.id.time);
		LinearLayout ll = (LinearLayout) layout.findViewById(R.id.date);
		String arr[] = dtsb.toString().split("\n");
		((TextView) ll.findViewById(R.id.date1)).setText(arr[0]);
		((TextView) ll.findViewById(R.id.date2)).setText(arr[1]);
		// Both title parts route to onClick, where R.id.time opens the time dialog and R.id.date
		// opens the day list.
		btn.setOnClickListener(this);
		ll.setOnClickListener(this);
		btn.setText(title);
		ActionBar.LayoutParams lp1 = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
	            ActionBar.LayoutParams.WRAP_CONTENT,
	            Gravity.LEFT | Gravity.CENTER_VERTICAL);
		getSupportActionBar().setCustomView(layout,lp1);
		// A transparent icon and a hidden title leave only the custom date and time view visible.
		getSupportActionBar().setIcon(android.R.color.transparent);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
	}

	/**
	 * Перейти на активити детального просмотра программ
	 */
	private void launchProgramActivity() {
		// Переходим на таблицу программ
		Intent intent = new Intent();
		intent.setClass(this, ProgramActivity.class);
		// Clearing the flag keeps onDestroy from saving this board as the start screen when
		// switching to the program view.
		flg_save = false;
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Перейти на активити списка программ
	 */
	private void launchNowActivity() {
		Intent intent = new Intent();
		intent.setClass(this, NowActivity.class);
		// Same as the program view switch: the list view becomes the next screen without this
		// board being saved as the start screen.
		flg_save = false;
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	// Диалог выбора дня из списка доступных программ
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// Lists the days that have programs available; without that list the dialog only shows a
		// message.
		final String[] listdate = Program.GetListOfEnableProg(getBaseContext());
		if (listdate == null) {
			return new AlertDialog.Builder(this)
					.setMessage(R.string.externotfound).create();
		}
		// The clone keeps the raw strings, because the loop below rewrites listdate for display
		// and the click handler must parse the raw form.
		final String[] listdatetmp = listdate.clone();
		final ChannelBoardFragment channelBoardFragment = (ChannelBoardFragment) getSupportFragmentManager()
				.findFragmentById(R.id.channelboard);
		// The board's date is formatted with dots instead of dashes so it can be compared with the
		// raw list entries.
		String cd = Program.getDateFormatted(channelBoardFragment.getDate()).replace("-", ".");
		int selected = -1;
		for (int n = 0,i=listdate.length; n < i; n++) {
			if (cd.equals(listdate[n])) {
				selected = n;
			}
			// Each display string keeps its first character uppercased, lowercases the rest, and
			// drops the last six characters.
			listdate[n]=listdate[n].substring(0, 1).toUpperCase() + listdate[n].substring(1, listdate[n].length()-6).toLowerCase();
		}
		return new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_menu_day)
				.setTitle(R.string.selectday)
				.setSingleChoiceItems(
						listdate,
						selected > 0 ? selected : 0,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int item) {

								// The dialog is removed before the date changes, so the next
								// showDialog builds it anew.
								removeDialog(DIALOG_DATE_CHOICE);
								channelBoardFragment.setDate(Program.getDateFromString(listdatetmp[item]));
								setTitleBar();
								channelBoardFragment.Reload();
							}

						}).create();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Saves the fragment's work data to preferences before the activity goes away, when the
		// fragment has any.
		WorkData wd=((ChannelBoardFragment) getSupportFragmentManager().findFragmentById(R.id.channelboard)).getWorkData();
		if(wd!=null){
			wd.SaveFromPrefs(this);
		}
		if(mIntentReceiver!=null){
			unregisterReceiver(mIntentReceiver);
		}
		// Records this board as the screen to start with next time, unless a view switch cleared
		// the flag.
		if (flg_save) {
			SharedPreferences themes_preferences = getSharedPreferences(
					"themes_preferences", MODE_PRIVATE);
			
			SharedPreferences.Editor e = themes_preferences.edit();
			e.putInt("startactivity", ACTIVITY_ID);
			e.commit();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id==R.id.time){
			ChannelBoardFragment picf = (ChannelBoardFragment) getSupportFragmentManager()
					.findFragmentById(R.id.channelboard);
			DialogSettingsTimeFragment dlg=new DialogSettingsTimeFragment();
			Bundle bnd=new Bundle();
			bnd.putInt("hour", picf.getDate().getHours());
			bnd.putInt("minute", picf.getDate().getMinutes());
			dlg.setArguments(bnd);
			dlg.setDialogListener(this);
			dlg.show(getSupportFragmentManager(),"dialogSettingsTimeFragment");			
		}else if(id==R.id.date){
			removeDialog(DIALOG_DATE_CHOICE);
			showDialog(DIALOG_DATE_CHOICE);
		}else{
			// Any other clicked view is treated as a paging button: the board enters its loading
			// mode before the date moves.
			Calendar dt = Calendar.getInstance();
			ChannelBoardFragment picf = (ChannelBoardFragment) getSupportFragmentManager()
					.findFragmentById(R.id.channelboard);
			picf.setEnabledControls(ChannelBoardFragment.Mod.loading);
			dt.setTime(picf.getDate());
			// Both buttons stay disabled until onBottonBtn or a category result enables them
			// again, so a second tap cannot start another day change mid-load.
			if (v.getId() == right_btn.getId()) {				
				left_btn.setEnabled(false);
				right_btn.setEnabled(false);
				// Calendar.add rolls over month and year, so paging forward from 31 January lands
				// on 1 February.
				dt.add(Calendar.DAY_OF_MONTH, 1);
			} else if (v.getId() == left_btn.getId()) {
				left_btn.setEnabled(false);
				right_btn.setEnabled(false);
				dt.add(Calendar.DAY_OF_MONTH, -1);
			}
			// The new date is set before the title is rebuilt and the board reloaded, because both
			// read it from the fragment.
			picf.setDate(dt.getTime());
			setTitleBar();
			picf.Reload();
		}
	}

	/**
	 * Re-enables both paging buttons after onClick disabled them.
	 */
	public void onBottonBtn() {
		left_btn.setEnabled(true);
		right_btn.setEnabled(true);
	}

	/**
	 * Заполнение панели выбранных категорий
	 */
	private void customTitleBarViewCat() {
		LinearLayout layoutbtnsel = (LinearLayout) findViewById(R.id.categoryLayout);

		// Both lookups return the same R.id.categoryLayout view; one is the parent for inflation,
		// the other receives the icons.
		LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
		LinearLayout layout = (LinearLayout) findViewById(R.id.categoryLayout);
		// Clears old icons first so repeated calls do not duplicate them.
		layout.removeAllViews();
		ChannelBoardFragment fragment=(ChannelBoardFragment) getSupportFragmentManager().findFragmentById(R.id.channelboard);
		WorkData workD = fragment.getWorkData();
		for (final Category cat : workD.mCategoryList) {
			// Only checked categories get an icon in the strip.
			if (!cat.checked) {
				continue;
			}
			View convertView = inflater.inflate(R.layout.catla,
					layoutbtnsel, false);
			ImageView iv = (ImageView) convertView
					.findViewById(R.id.ChannelImgV);
			iv.setImageResource(Setupparc.getCategoryImageId(String
					.valueOf(cat.id)));
			iv.setMinimumHeight(20);
			iv.setMinimumWidth(20);
			iv.setPadding(2, 2, 2, 2);
			layout.addView(convertView);
		}

	}

	@Override
	public void onTimeSet(int hour, int minute) {
		// Keeps the board's day and replaces only hour and minute, so picking 7:15 on a board at
		// 20:00 on 5 March gives 7:15 on 5 March; seconds stay as they were.
		Calendar dt = Calendar.getInstance();
		ChannelBoardFragment channelboardfrg=(ChannelBoardFragment) getSupportFragmentManager()
				.findFragmentById(R.id.channelboard);
		dt.setTime(channelboardfrg.getDate());
		dt.set(Calendar.HOUR_OF_DAY, hour);
		dt.set(Calendar.MINUTE, minute);
		channelboardfrg.setDate(dt.getTime());
		setTitleBar();
		ListProgramFragment listProgramFragment=(ListProgramFragment)getSupportFragmentManager().findFragmentById(R.id.items);		
		if(listProgramFragment!=null ){			
			// The program list, when present, is given the board's current channel again so it
			// follows the new time.
			listProgramFragment.SetAdapter(channelboardfrg.GetChannelID());
		}
	}
}
