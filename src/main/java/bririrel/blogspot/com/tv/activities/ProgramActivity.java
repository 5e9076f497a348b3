/*
 * Shows the TV schedule for one selected date and time as an expandable list with one group per
 * channel, plus controls to change the day or time, pick categories and start downloads. A load
 * goes through loadProgOnDate, which reads the schedule on a worker thread and posts a message to
 * mProgressHandler. The handler builds the adapter and switches between the loading, list and
 * empty views through setProgramMod. Downloads run in the GetProgramsOnWeek service, and the
 * activity follows them through a broadcast receiver and the service's static status and complete
 * fields. Settings, date choice and category choice come back through onActivityResulted, keyed by
 * request code.
 */
package bririrel.blogspot.com.tv.activities;

import android.app.Activity;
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
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import bririrel.blogspot.com.tv.Category;
import bririrel.blogspot.com.tv.DataHelper;
import bririrel.blogspot.com.tv.DetectHardwareMenuButton;
import bririrel.blogspot.com.tv.GetProgramsOnWeek;
import bririrel.blogspot.com.tv.OnClickBackButton;
import bririrel.blogspot.com.tv.Program;
import bririrel.blogspot.com.tv.ProgramClickListener;
import bririrel.blogspot.com.tv.ProgramExpandableAdapter;
import bririrel.blogspot.com.tv.R;
import bririrel.blogspot.com.tv.SetFullScreenMode;
import bririrel.blogspot.com.tv.Setupparc;
import bririrel.blogspot.com.tv.WorkData;
import bririrel.blogspot.com.tv.fragments.DialogSettingsTimeFragment;
import bririrel.blogspot.com.tv.fragments.DialogSettingsTimeFragment.IDialogSettingsTimeFragment;
import bririrel.blogspot.com.tv.util;

/**
 * Handles child clicks and long clicks in the list, the clicks from its own buttons, the adapter's
 * collapse callback and the time dialog's result. The date field is the one piece of state that
 * every reload reads through getDate.
 */
public class ProgramActivity extends BaseSherlockFragmentActivity implements
        OnChildClickListener, OnClickListener, OnClickBackButton,
        IDialogSettingsTimeFragment, OnItemLongClickListener {
    /**
     * Dialog id whose onCreateDialog case starts the category chooser activity and returns no
     * dialog.
     */
    private static final int DIALOG_SELECT_CATEGORY = 8;
    private WorkData workdata;
    /**
     * The selected moment. When the selected day is today it holds the current time; day arrows
     * set other days to 00:00, and the date picker sets them to whatever Program.getDateFromString
     * returns.
     */
    private Date date;
    /**
     * Last schedule handed to mProgressHandler; its channelData and programData lists are indexed
     * by the list's group and child positions.
     */
    private Program program;
    public ExpandableListView expandableListView;
    private LinearLayout loadingLayout;
    private TextView empty;
    private AdView adView;
    private ProgramExpandableAdapter mAdapter;
    /**
     * Written by the worker threads with the result of LoadProgramFromFile, and read by onPause to
     * decide whether program can be scanned.
     */
    private boolean flg_load_program = false;
    private ImageButton left_btn;
    private ImageButton right_btn;
    /**
     * Positions of the last clicked or long-pressed child row, kept so onCreateDialog can find the
     * program behind DIALOG_CLICKPROG.
     */
    private int groupPosition;
    private int childPosition;
    private DataHelper db;

    /**
     * Earliest start time found by onPause; Long.MAX_VALUE means that no time has been found yet.
     */
    private long time_next_prog;

    /**
     * Label and icon pair for the rows of the program action dialog; toString returns the label,
     * so ArrayAdapter shows the text.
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
        };
    }

    boolean customTitleSupported;
    private IntentFilter mIntentFilter;
    /**
     * When true, onDestroy records this activity as the one to start; the switch-to-other-screen
     * methods clear it first.
     */
    private boolean flg_save;
    /**
     * True only when saved settings were loaded in onCreating; onResume uses it to skip the
     * completion check before any settings exist.
     */
    private boolean flg_load_category = false;
    /**
     * Result of the latest Program.CheckProgram call made in loadProgOnDate.
     */
    private boolean flg_find_program;

    TextView titleTvRight;
    ProgressBar titleProgressBar;
    private ImageButton mHideActionBarButton;

    private static final int ACTIVITY_ID = 0;
    public static final int DIALOG_CLICKPROG = 5;
    private static final int DIALOG_DATE_CHOICE = 7;

    // обработка результата загрузки программы
    private Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only messages with what equal to H_END_LOAD_PROG_ON_DATE are handled; arg1 tells
            // success (H_DONE) from failure.
            if (msg.what == H_END_LOAD_PROG_ON_DATE) {
                // program is replaced in both cases. On failure obj is the previous program when
                // loadProgOnDate sent it, or the failed fresh Program when onTimeSet sent it.
                program = (Program) msg.obj;
                // Re-enables the day arrows, which onClick disables while a load is running.
                left_btn.setEnabled(true);
                right_btn.setEnabled(true);
                if (msg.arg1 == H_DONE) {
                    // A new adapter is built for each successful load, wrapping the loaded channel
                    // and program lists together with db, workdata and the list view.
                    mAdapter = new ProgramExpandableAdapter(ProgramActivity.this,
                            program.channelData, program.programData, db,
                            workdata, expandableListView);
                    expandableListView.setAdapter(mAdapter);
                    mAdapter.setOnClickBackButtonListener(ProgramActivity.this);
                    mAdapter.setOnClickChannelButtonListener(channelselect);
                    setProgramMod(mode_main_view.m_view);
                } else {
                    setProgramMod(mode_main_view.m_empty);
                }
                setTitleBar();
                // Clearing the flag stops onResume from starting a second reload for a download
                // that has already been shown.
                flg_waiting_load = false;
            }
        }
    };
    /**
     * Adapter callback for a channel button: opens ListProgramActivity for that channel, taking
     * the id, image and name from program.channelData at the given index.
     */
    private OnClickBackButton channelselect = new OnClickBackButton() {

        @Override
        public void onClickBackButton(int current_index_channel) {
            Intent intent = new Intent(ProgramActivity.this,
                    ListProgramActivity.class);
            intent.putExtra("channelid",
                    (String) program.channelData.get(current_index_channel)
                            .get("channelid"));
            intent.putExtra("channelimg",
                    (String) program.channelData.get(current_index_channel)
                            .get("channelimg"));
            // Also records the index in the shared util field, besides passing it through the
            // intent.
            util.current_index_channel = current_index_channel;
            intent.putExtra("workdata", workdata);
            intent.putExtra("channelname",
                    (String) program.channelData.get(current_index_channel)
                            .get("channelname"));
            startActivity(intent);
        }
    };
    private boolean billingSupported;
    private boolean flg_waiting_load = false;

    public List<Map<String, Object>> mFullChannelData = new ArrayList<Map<String, Object>>();
    public List<List<Map<String, Object>>> mFullProgramData = new ArrayList<List<Map<String, Object>>>();

    /**
     * The content view must be set before any findViewById call, and setDate must run before
     * setTitleBar or loadProgOnDate reads getDate.
     */
    @Override
    public void onCreating(Bundle savedInstanceState) {
        flg_save = util.getSaveState(this);

        // Reset to Long.MAX_VALUE.
        time_next_prog = Long.MAX_VALUE;
        setContentView(R.layout.program);

        setDate(new Date());

        db = new DataHelper(this);
        // установка фильтра
        mIntentFilter = new IntentFilter();
        // onReceive tells these two actions apart: the first reloads the matching day, and the
        // second also shows the error.
        mIntentFilter.addAction("downloadcomplite");
        mIntentFilter.addAction("errordownload");
        // регистрация ресивера
        registerReceiver(mIntentReceiver, mIntentFilter);

        empty = (TextView) findViewById(R.id.empty);
        // The empty view works as a retry button. While a download is running, a tap clears the
        // service's static status flag, which the menus show as cancelling. Otherwise a tap starts
        // a download of only the selected date without cache and disables the view until
        // setProgramMod(m_empty) enables it again.
        empty.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (workdata != null) {
                    if (GetProgramsOnWeek.status) {
                        GetProgramsOnWeek.status = false;
                        // если показывается загрузка, перезагружаем программу
                        if (getProgramViewNow().equals(loadingLayout)==true)
                            loadProgOnDate();
                    } else {
                        // Загружаем программу на выбранную дату
                        long[] dates = { date.getTime() };
                        Intent intent = new Intent();
                        intent.putExtra("workdata", workdata);
                        intent.putExtra("flg_load_cach", false);
                        intent.putExtra("dates", dates);
                        intent.setAction("get_programs");
                        intent.setClass(getBaseContext(), GetProgramsOnWeek.class);
                        // Set so onResume reloads once the service reports this day in
                        // GetProgramsOnWeek.complete.
                        flg_waiting_load = true;
                        startService(intent);
                        empty.setEnabled(false);
                    }
                }
            }
        });

        expandableListView = (ExpandableListView) findViewById(R.id.ExpandableListView);

        loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);

        // load_pref also sets workdata, or leaves it null when loading fails.
        flg_load_category = load_pref();
        expandableListView.setOnChildClickListener(this);
        expandableListView.setSelected(true);
        expandableListView.setOnItemLongClickListener(this);

        // Starts in loading mode so neither the list nor the empty view flashes before the first
        // result.
        setProgramMod(mode_main_view.m_loading);

        // Without saved settings, the user is sent to set up. load_pref has left workdata null in
        // this branch, so the class switches to FirstScreen, and the reply still comes back as
        // request 55.
        if (flg_load_category == false) {
            Intent intent2 = new Intent();
            intent2.setClass(this, Settings.class);
            if (workdata != null)
                intent2.putExtra("workdata", workdata);
            else
                intent2.setClass(this, FirstScreen.class);
            startActivityForResult(intent2, 55);
        } else {

            setTitleBar();

            customTitleBarViewCat();

            // loadProgOnDate does nothing useful with a null program, so one is created from the
            // loaded settings first.
            program = new Program(this, workdata);
            date = new Date();

            loadProgOnDate();
        }


        // The arrows are looked up after loadProgOnDate has run. This works because the handler
        // only touches them when the main looper processes the posted message, after onCreating
        // returns.
        left_btn = (ImageButton) findViewById(R.id.left_btn);
        left_btn.setOnClickListener(this);
        right_btn = (ImageButton) findViewById(R.id.right_btn);
        right_btn.setOnClickListener(this);

        // These stored preferences control the bottom panel (hiddenpanel), the action bar
        // (hiddenpanel2) and full-screen mode (fullmode).
        SharedPreferences preferences = getSharedPreferences(
                "themes_preferences", Context.MODE_PRIVATE);

        boolean hidd = preferences.getBoolean("hiddenpanel", false);
        if (hidd)
            findViewById(R.id.linearLayout3).setVisibility(View.GONE);
        else
            findViewById(R.id.linearLayout3).setVisibility(View.VISIBLE);

        // при восстановлении активности заново назначаем слушатель диалога
        if (savedInstanceState != null) {
            DialogSettingsTimeFragment dialog = (DialogSettingsTimeFragment) getSupportFragmentManager()
                    .findFragmentByTag("dialogSettingsTimeFragment");
            if (dialog != null)
                dialog.setDialogListener(this);
        }

        // This button replaces the action bar menu when the bar is hidden: it opens the context
        // menu registered here.
        mHideActionBarButton = (ImageButton)findViewById(R.id.view_actionbar_btn);
        mHideActionBarButton.setOnClickListener(this);
        registerForContextMenu(mHideActionBarButton);

        boolean hideActionBar = preferences.getBoolean("hiddenpanel2", false);
        if (hideActionBar==true) {
            getSupportActionBar().hide();
            // With the bar hidden, the button is hidden up to API 10, shown on API 11 to 13, and
            // shown on API 14 and later only when DetectHardwareMenuButton.Detect returns false.
            // For example, a device without a menu key on API 14 or later shows it.
            if (android.os.Build.VERSION.SDK_INT<=10)
                mHideActionBarButton.setVisibility(View.GONE);
            else if (android.os.Build.VERSION.SDK_INT>=14) {
                // Проверка hardware меню кнопки
                if (DetectHardwareMenuButton.Detect(this))
                    mHideActionBarButton.setVisibility(View.GONE);
                else mHideActionBarButton.setVisibility(View.VISIBLE);
            } else mHideActionBarButton.setVisibility(View.VISIBLE);
        } else {
            getSupportActionBar().show();
            mHideActionBarButton.setVisibility(View.GONE);
        }

        boolean fullmod = preferences.getBoolean("fullmode", false);
        // API 14 and later use SetFullScreenMode; older versions set the window's FLAG_FULLSCREEN
        // flag.
        if (fullmod == true)
            if (android.os.Build.VERSION.SDK_INT>=14)
                SetFullScreenMode.setmod(this);
            else getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Rebuilds the action bar's custom view from getDate(). A Russian weekday on one line and
     * day.month.two-digit-year on the next are split into two labels. The time button shows the
     * hour without padding and the minute with two digits, so 9 hours 5 minutes reads "9:05".
     */
    private void setTitleBar() {
        // установка titlebar
        String date_str = new SimpleDateFormat("EEEE\nd.MM.yy", new Locale(
                "ru")).format((getDate()));
        // Upper-cases the first character and lower-cases the rest before splitting at the
        // newline, so datetime always has two parts.
        String datenow_ful_id = date_str.substring(0, 1).toUpperCase()
                + date_str.substring(1).toLowerCase();

        StringBuilder time = new StringBuilder();

        Calendar cal = Calendar.getInstance();
        cal.setTime(getDate());

        time.append(cal.get(Calendar.HOUR_OF_DAY)).append(':')
                .append(DateFormat.format("mm", (getDate())).toString());

        // A fresh view is inflated on each call and replaces the previous custom view. Its time
        // and date views send clicks to onClick by their ids.
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout mMessageView = (LinearLayout) inflater.inflate(
                R.layout.actiontitle, null);

        Button timeView1 = (Button) mMessageView.findViewById(R.id.time);
        LinearLayout dateView1 = (LinearLayout) mMessageView
                .findViewById(R.id.date);
        String datetime[] = datenow_ful_id.split("\n");

        TextView date1 = (TextView) dateView1.findViewById(R.id.date1);
        date1.setText(datetime[0]);

        TextView date2 = (TextView) dateView1.findViewById(R.id.date2);
        date2.setText(datetime[1]);

        timeView1.setOnClickListener(this);
        dateView1.setOnClickListener(this);

        timeView1.setText(time);

        ActionBar.LayoutParams lay = new ActionBar.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL
                        | Gravity.LEFT);
        getSupportActionBar().setCustomView(mMessageView, lay);
        // The transparent icon leaves the custom view as the only visible title content, next to
        // the title that is turned off below.
        getSupportActionBar().setIcon(android.R.color.transparent);

        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * Clears the category strip and adds one icon for each category whose checked flag is set, in
     * list order; workdata must not be null.
     */
    private void customTitleBarViewCat() {
        LinearLayout img_lay = (LinearLayout) findViewById(R.id.categoryLayout);
        
        ((LinearLayout) findViewById(R.id.categoryLayout)).removeAllViews();

        for (Category cat : workdata.mCategoryList) {
            if (cat.checked) {
                View newView = null;
                newView = getLayoutInflater().inflate(R.layout.catla, img_lay,
                            false);

                ImageView i = (ImageView) newView
                            .findViewById(R.id.ChannelImgV);

                i.setImageResource(Setupparc
                            .getCategoryImageId(String.valueOf(cat.id)));
                i.setMinimumHeight(20);
                i.setMinimumWidth(20);
                i.setPadding(2, 2, 2, 2);
                img_lay.addView(newView);
            }

        }
    }

    /**
     * Loads settings into a fresh WorkData and returns whether that worked; on failure workdata is
     * set to null so later code can test for missing settings.
     */
    private boolean load_pref() {

        workdata = new WorkData();
        boolean load = workdata.LoadFromPrefs(this);

        if (load == false) {
            workdata = null;
        }

        return load;
    }

    @Override
    protected void onActivityResulted(int requestCode, int resultCode,
            Intent data) {

        // Request codes used here: 55 settings, 90 program viewer, ChDates.DAT date choice for download,
        // 345 category choice.
        switch (requestCode) {
        case 55:
            // On accepted settings, the existing program gets the new workdata, or one is created.
            // Then the date chooser opens with cach_load true and with the restart flag passed on,
            // so a restart only happens after the download has been started in the ChDates branch.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    workdata = data.getParcelableExtra("workdata");
                    boolean isRestart = data.getBooleanExtra("flg_restart",
                            false);
                    if (workdata != null) {
                        if (program == null)
                            program = new Program(this, workdata);
                        else
                            program.Workdata = workdata;
                        // After settings are accepted the user is asked which dates to download;
                        // the reply comes back as request ChDates.DAT.
                        Intent intent = new Intent(this, ChDates.class);
                        intent.putExtra("date", (new Date()).getTime());
                        intent.putExtra("cach_load", true);
                        intent.putExtra("flgRestart", isRestart);
                        startActivityForResult(intent, ChDates.DAT);
                    } else if (isRestart) {
                        Intent i = new Intent(this, ProgramActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        finish();
                    }
                }
            } else if (resultCode == -23) {
                Toast.makeText(this, R.string.seterr, Toast.LENGTH_LONG)
                        .show();
                finish();
            } else if (resultCode == -23)
                finish();
            else if (resultCode == RESULT_CANCELED) {
                if (data != null) {
                    boolean isRestart = data.getBooleanExtra("flg_restart",
                            false);
                    // перезапуск активности после изменения параметров приложения
                    if (isRestart == true){
                        Intent intent = new Intent(this,
                                ProgramActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                }
            }
            break;
        case 90:
            // The viewer returned OK, so visible rows are redrawn; the list is not reloaded.
            if (resultCode == RESULT_OK) {
                if (expandableListView.getVisibility() == View.VISIBLE)
                    expandableListView.invalidateViews();
            }
            break;
        case ChDates.DAT:
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // An empty favorites string means no channels are chosen, so the activity
                    // closes instead of downloading.
                    if (workdata.favorites.length() == 0) {
                        // не выбраны каналы
                        Toast.makeText(this, R.string.notfoundchannels,
                                Toast.LENGTH_LONG).show();
                        finish();
                        break;
                    }

                    long multi_dates[] = data.getLongArrayExtra("dates");
                    // The cache flag defaults to true when ChDates does not supply it.
                    boolean flg_load_cach = data.getBooleanExtra(
                            "flg_first_selected_for_cach",
                            true);

                    Intent intent = new Intent();
                    intent.putExtra("workdata", workdata);
                    intent.putExtra("flg_load_cach", flg_load_cach);
                    intent.putExtra("dates", multi_dates);
                    intent.setAction("get_programs");
                    intent.setClass(getBaseContext(), GetProgramsOnWeek.class);
                    // Tells onResume to reload once the service reports the selected day as
                    // complete.
                    flg_waiting_load = true;
                    startService(intent);

                    boolean isRestart = data.getBooleanExtra(
                            "flgRestart", false);

                    // When settings asked for a restart, the download is already started before
                    // this activity is replaced.
                    if (isRestart == true){
                        Intent intent2 = new Intent(this,
                                ProgramActivity.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent2);
                        finish();
                    } else {
                        // Если в файле есть данные то подгружаем их при возможности
                        unregisterReceiver(mIntentReceiver);
                        registerReceiver(mIntentReceiver, mIntentFilter);
                    }
                }
            }
            break;
        case 345:
            // возвращаем из activity категории
            if (resultCode == RESULT_OK && data != null) {
                // Replaces the category list with the chooser's result, then redraws the icons and
                // reloads, so the list shows the new selection.
                workdata.mCategoryList = data
                        .getParcelableArrayListExtra("cat");
                customTitleBarViewCat();
                loadProgOnDate();
            }
            break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.program_menu, menu);
        // The tree view item is hidden in every menu this activity builds.
        menu.findItem(R.id.item_tree_view).setVisible(false);
        return true;
    }


    /**
     * Builds the same menu for the hidden-action-bar button. It follows the same status rules as
     * onPrepareOptionsMenu, and it shows the time and date items only when the action bar, which
     * normally holds those controls, is hidden.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.program_menu, menu);
        menu.findItem(R.id.item_tree_view).setVisible(false);
        // The service's static status flag is read as a download in progress: settings are
        // disabled, and the upload item turns into a cancel item.
        if (GetProgramsOnWeek.status) {
            menu.findItem(R.id.item_settings).setEnabled(false);
            // Меняем текст кнопки обновить
            menu.findItem(R.id.item_upload_program)
                    .setTitle(R.string.cancelloading);
        } else {
            menu.findItem(R.id.item_settings).setEnabled(true);
            // Меняем текст кнопки обновить
            menu.findItem(R.id.item_upload_program)
            .setTitle(R.string.get);
        }
        boolean actionBarShown = getSupportActionBar().isShowing();
        menu.findItem(R.id.item_select_time).setVisible(!actionBarShown);
        menu.findItem(R.id.item_data_set).setVisible(!actionBarShown);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs each time the options menu is shown, so the items follow the current download state
        // and action bar visibility.
        if (GetProgramsOnWeek.status) {
            menu.findItem(R.id.item_settings).setEnabled(false);
            // Меняем текст кнопки обновить
            menu.findItem(R.id.item_upload_program)
                    .setTitle(R.string.cancelloading);
        } else {
            menu.findItem(R.id.item_settings).setEnabled(true);
            // Меняем текст кнопки обновить
            menu.findItem(R.id.item_upload_program)
                    .setTitle(R.string.get);
        }
        boolean actionBarShown = getSupportActionBar().isShowing();
        menu.findItem(R.id.item_select_time).setVisible(!actionBarShown);
        menu.findItem(R.id.item_data_set).setVisible(!actionBarShown);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
         // Both menu paths go through onMenuItemClick; only the returned value differs.
         onMenuItemClick(item.getItemId());
         return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
         onMenuItemClick(item.getItemId());
         return true;
    }

    private void onMenuItemClick(int item_id) {
        switch (item_id) {
        case R.id.item_list_view:
            launchNowActivity();
            break;
        case R.id.item_board_view:
            launchChannelBoardActivity();
            break;
        case R.id.item_search:
            onSearchRequested();
            break;
        case R.id.item_select_category:
            // onCreateDialog handles this id by starting the category chooser, whose result
            // arrives as request 345.
            showDialog(DIALOG_SELECT_CATEGORY);
            break;
        case R.id.item_select_time:
            // The dialog starts at the selected hour and minute, and its result comes back through
            // onTimeSet. It is tagged so onCreating can attach the listener again after the
            // activity is recreated.
            DialogSettingsTimeFragment dialog = new DialogSettingsTimeFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("hour", getDate().getHours());
            bundle.putInt("minute", getDate().getMinutes());
            dialog.setArguments(bundle);
            dialog.setDialogListener(ProgramActivity.this);
            dialog.show(getSupportFragmentManager(),
                    "dialogSettingsTimeFragment");
            break;
        case R.id.item_data_set:
            // Removing the dialog first makes onCreateDialog build it again, so the list and the
            // checked row match the current date and the files on hand.
            removeDialog(DIALOG_DATE_CHOICE);
            showDialog(DIALOG_DATE_CHOICE);
            break;
        case R.id.item_settings:
            Intent intent = new Intent();
            if (workdata != null) {
                intent.putExtra("workdata", workdata);
            }

            intent.setClass(this, Settings.class);

            startActivityForResult(intent, 55);
            break;
        case R.id.item_upload_program:
            // The same cancel-or-download choice as the empty view. Here the download goes through
            // the date chooser with cach_load false.
            if (GetProgramsOnWeek.status) {
                GetProgramsOnWeek.status = false;
                // если показывается загрузка, перезагружаем программу
                if (getProgramViewNow().equals(loadingLayout)==true)
                    loadProgOnDate();
            } else {
                Intent intent2 = new Intent(this, ChDates.class);
                intent2.putExtra("date", (new Date()).getTime());
                intent2.putExtra("cach_load", false);
                startActivityForResult(intent2, ChDates.DAT);
            }
            break;
        case R.id.item_exit:
            // Exit is refused while a download is running; otherwise the whole process is killed.
            if (!GetProgramsOnWeek.status) {
                android.os.Process.killProcess(android.os.Process.myPid());
                super.onDestroy();
            } else
                Toast.makeText(this, R.string.runloading, Toast.LENGTH_LONG)
                        .show();
            break;
        case R.id.item_export_listtv:
            // работет или нет эта опция !
            boolean withprivilege = super.getP();
            if (withprivilege) {
                Intent intent3 = new Intent();
                intent3.setClass(this, ExportActivity.class);
                intent3.putExtra("workdata", workdata);
                startActivity(intent3);
            } else {
                Toast.makeText(this, R.string.exportnotenable,
                        Toast.LENGTH_LONG).show();
            }
            break;

        }
    }

    /**
     * Switching screens clears flg_save first, so onDestroy does not record this activity as the
     * start screen; the activity then finishes.
     */
    private void launchChannelBoardActivity() {
        Intent intent = new Intent();
        intent.setClass(this, ChannelBoardActivity.class);
        flg_save = false;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void launchNowActivity() {
        Intent intent = new Intent();
        intent.setClass(this, NowActivity.class);
        flg_save = false;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();

    }

    /**
     * Remembers the clicked position and opens the program viewer with the program's fields and
     * its channel's fields. The result comes back as request 90. Each value is cast to String or
     * Long, so a map value of another type throws ClassCastException.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
        setGroupPosition(groupPosition);
        setChildPosition(childPosition);
        Intent intent = new Intent();
        intent.setClass(this, ViewerProgramActivity.class);
        intent.putExtra("workdata", workdata);
        intent.putExtra("programname", (String) program.programData
                .get(groupPosition).get(childPosition).get("programname"));
        intent.putExtra("programID", (String) program.programData
                .get(groupPosition).get(childPosition).get("programID"));
        intent.putExtra("programIMG", (String) program.programData
                .get(groupPosition).get(childPosition).get("programIMG"));
        intent.putExtra(
                "programtime",
                (Long) program.programData.get(groupPosition).get(childPosition)
                        .get("programtime"));
        intent.putExtra("channelimg", (String) program.programData
                .get(groupPosition).get(childPosition).get("channelimg"));

        intent.putExtra("channelname", (String) program.channelData
                .get(groupPosition).get("channelname"));
        intent.putExtra("channelid", (String) program.channelData
                .get(groupPosition).get("channelid"));

        intent.putExtra(
                "ENDTIME",
                (Long) program.programData.get(groupPosition)
                        .get(childPosition).get("programENDtime"));
        startActivityForResult(intent, 90);
        return true;

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        // The id of an ExpandableListView item is a packed position. Only child rows are handled;
        // returning false for groups leaves the long click to default handling.
        if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {

            ExpandableListView expandableListView = (ExpandableListView)parent;
            // The flat position is converted to a packed expandable position before the group and
            // child are taken from it.
            long packedPosition = expandableListView.getExpandableListPosition(position);

            int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
            int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

            setGroupPosition(groupPosition);
            setChildPosition(childPosition);
            // The action dialog for this program is built in onCreateDialog from the positions
            // stored just above.
            showDialog(DIALOG_CLICKPROG);
            return true;
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // Builds the action list for the stored program. Its entries come from indexes 0, 1, 3, 4
        // and 5 of the clickprog array, and each entry gets its icon.
        case DIALOG_CLICKPROG: {

            final String[] mass_item = getResources().getStringArray(
                    R.array.clickprog);

            final Item[] items = {

                    new Item(mass_item[0], R.drawable.preview_icon),
                    new Item(mass_item[1], R.drawable.send_icon),
                    new Item(mass_item[3], R.drawable.repeat_icon),
                    new Item(mass_item[4], R.drawable.alarm_icon),
                    new Item(mass_item[5], R.drawable.xmag) };

            ListAdapter adapter = new ArrayAdapter<Item>(this,
                    android.R.layout.select_dialog_item, android.R.id.text1,
                    items) {
                public View getView(int position, View convertView,
                        ViewGroup parent) {

                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view
                            .findViewById(android.R.id.text1);

                    textView.setCompoundDrawablesWithIntrinsicBounds(
                            items[position].icon, 0, 0, 0);

                    // Converts 5 dp to pixels with rounding; at density 2.0 this gives (int) 10.5
                    // = 10.
                    int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                    textView.setCompoundDrawablePadding(dp5);

                    return view;
                }
            };

            String channelid = (String) program.channelData.get(groupPosition)
                    .get("channelid");

            // The start time is shifted by the channel's zone offset, counted in hours; an offset
            // of 2 adds 2*1000*60*60 = 7,200,000 ms.
            long timeprog = (Long) program.programData.get(groupPosition)
                    .get(childPosition).get("programtime")
                    + (db.getZoneOffset(channelid) * 1000 * 60 * 60);

            Calendar mCalendar = Calendar.getInstance();
            mCalendar.setTimeInMillis(timeprog);

            // Two-digit formatting turns 7 into "07", so the title reads like "07:05 - 08:00
            // Name".
            NumberFormat nf = NumberFormat.getIntegerInstance();
            nf.setMinimumIntegerDigits(2);

            String hour = nf.format(mCalendar.get(Calendar.HOUR_OF_DAY));
            String minute = nf.format(mCalendar.get(Calendar.MINUTE));

            timeprog = (Long) program.programData.get(groupPosition)
                    .get(childPosition).get("programENDtime")
                    + (db.getZoneOffset(channelid) * 1000 * 60 * 60);

            mCalendar.setTimeInMillis(timeprog);

            String hour_end = nf.format(mCalendar.get(Calendar.HOUR_OF_DAY));
            String minute_end = nf.format(mCalendar.get(Calendar.MINUTE));

            String title = (String) program.programData.get(groupPosition)
                    .get(childPosition).get("programname");

            int imgid = Setupparc.getCategoryImageId((String) program.programData
                    .get(groupPosition).get(childPosition).get("programIMG"));

            return new AlertDialog.Builder(this)
                    .setIcon(imgid)
                    .setTitle(
                            hour + ":" + minute + " - " + hour_end + ":"
                                    + minute_end + " " + title)
                    .setAdapter(
                            adapter,
                            new ProgramClickListener(this, workdata, program,
                                    db, super.getP()))
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog,
                                int keyCode, KeyEvent event) {

                            // Any key event, and cancelling, remove the dialog, so the next long
                            // press builds it again for the newly selected program.
                            removeDialog(DIALOG_CLICKPROG);
                            return false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            removeDialog(DIALOG_CLICKPROG);
                        }
                    }).create();

        }
        // Lists the dates that GetListOfEnableProg returns. Raw strings are kept in datesRaw for
        // parsing, and datesProg is rewritten for display.
        case DIALOG_DATE_CHOICE:

            String[] datesProg = Program.GetListOfEnableProg(getBaseContext());

            if (datesProg != null) {

                final String[] datesRaw = datesProg.clone();

                int checkedItem = 0;
                // The selected date is formatted and its '-' characters are turned into '.', so it
                // can be compared with the raw entries before they are rewritten.
                String datenow = Program.getDateFormatted(getDate()).replace("-",
                        ".");

                int i;
                int indexToday = -1;
                for (i = 0; i < datesProg.length; i++) {
                    String entry = datesProg[i];
                    if (datenow.equals(entry))
                        indexToday = i;

                    // For display, the first character is upper-cased and the rest is lower-cased,
                    // with the last six characters dropped; a 12-character entry keeps only its
                    // first 6.
                    entry = entry.substring(0, 1).toUpperCase() + entry.substring(1, (entry.length() - 6)).toLowerCase();
                    datesProg[i] = entry;
                }

                // When today is not in the list, the first row stays checked.
                if (indexToday > 0)
                    checkedItem = indexToday;

                return new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_menu_day)
                        .setTitle(R.string.selectday)
                        .setSingleChoiceItems(datesProg, checkedItem,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int item) {

                                        // Picking a row parses its raw string. If that gives
                                        // today, the current time is used instead, so the list
                                        // starts from now.
                                        setDate(Program
                                                .getDateFromString(datesRaw[item]));
                                        Date tabDate = new Date();
                                        if (getDate().getDate() == tabDate.getDate()
                                                && getDate().getMonth() == tabDate.getMonth()
                                                && getDate().getYear() == tabDate.getYear())
                                            setDate(tabDate);
                                        removeDialog(DIALOG_DATE_CHOICE);
                                        loadProgOnDate();

                                    }
                                }).create();
            } else
                return new AlertDialog.Builder(this).setMessage(R.string.externotfound).create();
        case DIALOG_SELECT_CATEGORY:
            // Bitmaps are built in the same order as mCategoryList so the chooser can pair them by
            // index.
            ArrayList<Bitmap> imgcat = new ArrayList<Bitmap>();
            for (Category cat: workdata.mCategoryList) {
                    Bitmap img = Setupparc.getCategoryBitmap(this, String.valueOf(cat.id));
                    imgcat.add(img);
            }

            Intent intent = new Intent(this, ChCat.class);
            intent.putExtra("cat", workdata.mCategoryList);
            intent.putExtra("imgcat", imgcat);
            startActivityForResult(intent, 345);
            // No dialog is returned; the category chooser activity is shown instead.
            return null;

        default:
            break;
        }
        return null;
    }

    /**
     * The schedule loads only when program and date are set and CheckProgram accepts the date.
     * Because of short-circuiting, flg_find_program is updated only when the first two checks
     * pass. The file is read on a worker thread into a fresh Program, and the result always
     * reaches mProgressHandler.
     */
    private synchronized void loadProgOnDate() {
        final Message msg = new Message();
        if (program != null && this.getDate() != null
                && (flg_find_program = program.CheckProgram(getDate()))) {
            final Program loadedProgram = new Program(this, workdata);
            msg.what = H_END_LOAD_PROG_ON_DATE;
            setProgramMod(mode_main_view.m_loading);
            // Загрузка программы из файла в отдельном потоке
            Thread t = new Thread() {
                public void run() {
                    // getDate is read inside the thread when it runs, so it uses the date field as
                    // it is at that moment.
                    flg_load_program = loadedProgram.LoadProgramFromFile(getDate());
                    if (flg_load_program) {
                        // On success, the loaded lists are also passed to util.addPrograms, and
                        // DelEndProg runs with the date and db before the result is posted.
                        util.addPrograms(loadedProgram.programData);
                        loadedProgram.DelEndProg(getDate(), db);
                        msg.arg1 = H_DONE;
                        msg.obj = loadedProgram;

                    } else {
                        msg.arg1 = H_ERROR_LOAD_PROG_FROM_FILE;
                        // On failure the old program is sent back, so the handler keeps the
                        // previous data and only shows the empty view.
                        msg.obj = program;
                    }

                    mProgressHandler.sendMessage(msg);
                }
            };
            t.start();

        } else {
            // Without a usable date file, the error is posted right away and the empty view is
            // shown; the handler sets the same mode again and re-enables the arrows.
            msg.what = H_END_LOAD_PROG_ON_DATE;
            msg.arg1 = H_ERROR_LOAD_PROG_FROM_FILE;
            msg.obj = program;
            mProgressHandler.sendMessage(msg);
            setProgramMod(mode_main_view.m_empty);
        }
    }

    @Override
    protected void onResume() {

    	// A reload happens only if a download was requested from here and the service's complete
    	// array holds the selected day of the month. Only the day number is compared, so day 5 of
    	// any month matches 5.
    	if (flg_load_category) {
	        // Если программа обновилась до этой даты то вызываем программу непосредственно
	        boolean finded_program = false;
	        for (int i:GetProgramsOnWeek.complete) {
	        	if (i == getDate().getDate()) {
	        		finded_program = true;
	        		break;
	        	}
	        }
	        
	    	if (this.flg_waiting_load==true && finded_program) {
	    		flg_waiting_load = false;
		        // Необходимо сбросить массив загруженых програм после загрузки
	    		GetProgramsOnWeek.complete = new int[14];
	    		loadProgOnDate();
	    	}
    	}
    	
        super.onResume();
    }

    @Override
    protected void onPause() {
        // After a successful load, finds the earliest start time of the second entry in each
        // channel that has more than one entry. For example, second entries at 1000 and 800 ms
        // give 800.
        if (flg_load_program) {
            time_next_prog = Long.MAX_VALUE;
            int count_loaded = program.programData.size();

            for (int i = 0; i < count_loaded; i++) {
                if (program.programData.get(i).size() > 1) {
                    if (time_next_prog > (Long) program.programData.get(i)
                            .get(1).get("programtime"))
                        time_next_prog = (Long) program.programData.get(i)
                                .get(1).get("programtime");
                }
            }
        }
        super.onPause();
    }


    /**
     * Установка режима отображения окна с программами
     */
    private void setProgramMod(mode_main_view mode) {
       switch (mode) {
       case m_empty:
          expandableListView.setVisibility(View.GONE);
          loadingLayout.setVisibility(View.GONE);
          empty.setVisibility(View.VISIBLE);
          empty.setEnabled(true);
          break;
       case m_loading:
          expandableListView.setVisibility(View.GONE);
          loadingLayout.setVisibility(View.VISIBLE);
          empty.setVisibility(View.GONE);
          break;
       case m_view:
          expandableListView.setVisibility(View.VISIBLE);
          loadingLayout.setVisibility(View.GONE);
          empty.setVisibility(View.GONE);
          break;
       }
    }

    /**
     * Полуение текущего режима отображения программ
     */
    private View getProgramViewNow() {

       if (loadingLayout.getVisibility()==View.VISIBLE)
          return loadingLayout;

       if (expandableListView.getVisibility()==View.VISIBLE)
          return expandableListView;

       if (empty.getVisibility()==View.VISIBLE)
          return empty;

       return null;
    }

    @Override
    protected void onDestroy() {
       super.onDestroy();
       // Balances the registration made in onCreating.
       if (mIntentReceiver != null)
          unregisterReceiver(mIntentReceiver);

       // When flg_save is still set, ACTIVITY_ID is stored under startactivity in the same
       // preferences file that the theme settings use.
       if (flg_save) {
          SharedPreferences myPreferences = getSharedPreferences("themes_preferences", Activity.MODE_PRIVATE);
          SharedPreferences.Editor editor = myPreferences .edit();
          // Запоминаем активити которое необходимо привести в действие
          editor.putInt("startactivity", ACTIVITY_ID).commit();
       }
       if (workdata != null)
          workdata.SaveFromPrefs(this);
    }

    public void setChildPosition(int childPosition) {
        this.childPosition = childPosition;
    }

    public int getChildPosition() {
        return childPosition;
    }

    /**
     * Stores the reference without copying. The day arrows then change that object in place, so
     * the Date a caller passes in is the one being changed.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public void setGroupPosition(int groupPosition) {
        this.groupPosition = groupPosition;
    }

    public int getGroupPosition() {
        return groupPosition;
    }

    // ресивер для обновления программ в фоновом режиме
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                long time = intent.getLongExtra("date", 0);
                Date date = new Date(time);

                // A finished download is shown only if its day matches the selected one;
                // the icons are refreshed too since categories may have changed.
                if (intent.getAction().equals("downloadcomplite")) {
                    int selectedBtn = getDate().getDate();
                    // если выбранная дата совпадает с загруженной тогда отобра-жаем
                    if (selectedBtn == date.getDate() && getDate().getMonth() == date.getMonth() && getDate().getYear() == date.getYear()) {
                        loadProgOnDate();
                        customTitleBarViewCat();
                    }
                } else if (intent.getAction().equals("errordownload") ) {
                    int selectedBtn = getDate().getDate();

                    // After a failed download of the selected day, a reload runs so the view
                    // leaves the loading state.
                    if (selectedBtn == date.getDate() && getDate().getMonth() == date.getMonth() && getDate().getYear() == date.getYear())
                        loadProgOnDate();

                    // The error extra must be present: new StringBuilder(String) throws
                    // NullPointerException on null. The message ends with the failed day formatted
                    // MM/dd/yy.
                    StringBuilder str = new StringBuilder(intent.getStringExtra("error"))
                        .append(". ");

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    str.append(DateFormat.format("MM/dd/yy", calendar));
                    Toast.makeText(ProgramActivity.this, str, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    };

    /**
     * The three display states that setProgramMod applies and getProgramViewNow reports.
     */
    private enum mode_main_view { m_loading, m_view, m_empty};

    /**
     * arg1 values that tell mProgressHandler whether a load succeeded; H_END_LOAD_PROG_ON_DATE is
     * the what value it accepts.
     */
    protected static final int H_DONE = 234;
    protected static final int H_ERROR_LOAD_PROG_FROM_FILE = 87;

    private static final int H_END_LOAD_PROG_ON_DATE = 37;
    protected static final int H_ERROR_LOAD_CHANNEL_FROM_FILE = 98;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.date:
            removeDialog(DIALOG_DATE_CHOICE);
            showDialog(DIALOG_DATE_CHOICE);
            break;
        case R.id.time:
            DialogSettingsTimeFragment dialog = new DialogSettingsTimeFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("hour", getDate().getHours());
            bundle.putInt("minute", getDate().getMinutes());
            dialog.setArguments(bundle);
            dialog.setDialogListener(ProgramActivity.this);
            dialog.show(getSupportFragmentManager(),
                    "dialogSettingsTimeFragment");
            break;
        case R.id.left_btn:
            // The arrows stay disabled until mProgressHandler handles the load result, which stops
            // overlapping day changes.
            left_btn.setEnabled(false);
            right_btn.setEnabled(false);

            // Date.setDate is lenient, so stepping back from day 1 rolls over to the last day of
            // the previous month.
            getDate().setDate(this.getDate().getDate() - 1);

            Date tabDate = new Date();
            // Landing on today uses the current time. Other days get hour and minute set to zero,
            // while seconds stay as they were.
            if (getDate().getDate()==tabDate.getDate() && getDate().getMonth()==tabDate.getMonth() &&
                    getDate().getYear()==tabDate.getYear())
                setDate(tabDate);
            else {
                // В другие дни переключаем на 00:00
                getDate().setHours(0);
                getDate().setMinutes(0);
            }

            // The title is redrawn before loading, so it shows the new day even while the load
            // runs.
            setTitleBar();
            loadProgOnDate();
            break;
        case R.id.right_btn:
            left_btn.setEnabled(false);
            right_btn.setEnabled(false);

            // Stepping forward from a month's last day likewise rolls over into the next month.
            getDate().setDate(this.getDate().getDate() + 1);

            tabDate = new Date();
            if (getDate().getDate()==tabDate.getDate() && getDate().getMonth()==tabDate.getMonth() &&
                    getDate().getYear()==tabDate.getYear())
                setDate(tabDate);
            else {
                // В другие дни переключаем на 00:00
                getDate().setHours(0);
                getDate().setMinutes(0);
            }

            setTitleBar();

            loadProgOnDate();
            break;

        case R.id.view_actionbar_btn:
            // Opens the context menu registered in onCreating, which stands in for the hidden
            // action bar.
            mHideActionBarButton.showContextMenu();
            break;
        }

    }

    /**
     * Adapter callback: collapses the channel group and scrolls to it.
     */
    @Override
    public void onClickBackButton(int index) {
         // Закрываем развернутую программу
         expandableListView.collapseGroup(index);
         expandableListView.setSelectedGroup(index);

    }

    /**
     * Applies the chosen hour and minute to the selected day through Calendar, then reloads on a
     * worker thread. Unlike loadProgOnDate, it skips CheckProgram, util.addPrograms and the
     * loading view, and it sends the fresh Program to the handler whether or not the load
     * succeeded.
     */
    @Override
    public void onTimeSet(int hours, int minutes) {

        time_next_prog = Long.MAX_VALUE;
        Calendar c = Calendar.getInstance();
        c.setTime(getDate());
        c.set(Calendar.HOUR_OF_DAY, hours);
        c.set(Calendar.MINUTE, minutes);

        setDate(c.getTime());

        final Message msg = new Message();
        msg.what = H_END_LOAD_PROG_ON_DATE;

        Thread t = new Thread() {
            public void run() {

                Program loadedProgram = new Program(ProgramActivity.this, workdata);
                flg_load_program = loadedProgram.LoadProgramFromFile(getDate());
                if (flg_load_program) {
                    loadedProgram.DelEndProg(getDate(), db);
                    msg.arg1 = H_DONE;
                } else
                    msg.arg1 = H_ERROR_LOAD_PROG_FROM_FILE;

                msg.obj = loadedProgram;
                mProgressHandler.sendMessage(msg);
            }
        };
        t.start();

    }
}
