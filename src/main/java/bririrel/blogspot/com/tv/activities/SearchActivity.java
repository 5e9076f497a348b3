package bririrel.blogspot.com.tv.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import bririrel.blogspot.com.tv.CalendarDroid;
import bririrel.blogspot.com.tv.CalendarDroidEvent;
import bririrel.blogspot.com.tv.DataHelper;
import bririrel.blogspot.com.tv.Program;
import bririrel.blogspot.com.tv.ProgramItem;
import bririrel.blogspot.com.tv.ProgramItemList;
import bririrel.blogspot.com.tv.R;
import bririrel.blogspot.com.tv.SearchListAdapter;
import bririrel.blogspot.com.tv.WorkData;
import bririrel.blogspot.com.tv.util;

/**
 * Finds the programs whose name contains the query over every saved day, shown by day and channel;
 * the checked rows can get calendar reminders.
 */
public class SearchActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final int ROW = 0, ROW_DAY = 1, ROW_CHANNEL = 2;
	private static final int MENU_REMIND = 1;

	private WorkData workdata;
	private DataHelper db;
	private SearchListAdapter adapter;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		util.applySharedTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchactivity);
		workdata = new WorkData();
		workdata.LoadFromPrefs(this);
		db = new DataHelper(this);
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (adapter != null)
					adapter.onScrollStateChanged(view, scrollState);
			}

			public void onScroll(AbsListView view, int first, int visible, int total) {
			}
		});
		search(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		search(intent);
	}

	private void search(Intent intent) {
		final String query = intent.getStringExtra(SearchManager.QUERY);
		if (query == null)
			return;
		findViewById(R.id.loadingLayout).setVisibility(View.VISIBLE);
		findViewById(R.id.empty).setVisibility(View.GONE);
		new Thread() {
			public void run() {
				final List<ProgramItem> found = new ArrayList<ProgramItem>();
				final List<Integer> kinds = new ArrayList<Integer>();
				String[] days = Program.GetListOfEnableProg(SearchActivity.this);
				String lower = query.toLowerCase();
				Set<String> listed = new HashSet<String>();
				for (int d = 0; days != null && d < days.length; d++) {
					Program program = new Program(SearchActivity.this, workdata);
					Date day = Program.getDateFromString(days[d]);
					if (!program.LoadProgramFromFile(day))
						continue;
					boolean firstOfDay = true;
					for (int i = 0; i < program.programData.size() && i < program.channelData.size(); i++) {
						Map<String, Object> channel = program.channelData.get(i);
						boolean firstOfChannel = true;
						for (Map<String, Object> p : program.programData.get(i)) {
							String name = (String) p.get(Program.PROGRAMNAME);
							// A day's file also holds the day before; each program is listed once, under its own day.
							if (!name.toLowerCase().contains(lower) || (Long) p.get(Program.PROGRAMTIME) < day.getTime()
									|| !listed.add((String) p.get(Program.PROGRAMID)))
								continue;
							found.add(new ProgramItem((String) p.get(Program.PROGRAMID), (String) p.get(Program.PROGRAMIMG),
									(Long) p.get(Program.PROGRAMTIME), name, (String) channel.get(Program.CHANNELNAME),
									(String) channel.get(Program.CHANNELID), (Long) p.get(Program.PROGRAMENDTIME)));
							kinds.add(firstOfDay ? ROW_DAY : firstOfChannel ? ROW_CHANNEL : ROW);
							firstOfDay = false;
							firstOfChannel = false;
						}
					}
				}
				runOnUiThread(new Runnable() {
					public void run() {
						show(query, found, kinds);
					}
				});
			}
		}.start();
	}

	private void show(String query, List<ProgramItem> found, List<Integer> kinds) {
		adapter = new SearchListAdapter(this, new ProgramItemList(), db, workdata);
		adapter.setQuery(query);
		for (int i = 0; i < found.size(); i++) {
			if (kinds.get(i) == ROW_DAY)
				adapter.add(found.get(i), new Date(found.get(i).PROGRAMTIME));
			else if (kinds.get(i) == ROW_CHANNEL)
				adapter.addwithchannel_name(found.get(i));
			else
				adapter.add(found.get(i));
		}
		listView.setAdapter(adapter);
		findViewById(R.id.loadingLayout).setVisibility(View.GONE);
		findViewById(R.id.empty).setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ProgramItem item = (ProgramItem) adapter.getItem(position);
		Intent intent = new Intent(this, ViewerProgramActivity.class);
		intent.putExtra("workdata", workdata);
		intent.putExtra("programname", item.PROGRAMNAME);
		intent.putExtra("programID", item.PROGRAMID);
		intent.putExtra("programIMG", item.PROGRAMIMG);
		intent.putExtra("programtime", item.PROGRAMTIME);
		intent.putExtra("channelname", item.CHANNELNAME);
		intent.putExtra("channelid", item.CHANNELID);
		intent.putExtra("ENDTIME", item.PROGRAMENDTIME);
		startActivityForResult(intent, 90);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 90 && resultCode == RESULT_OK)
			listView.invalidateViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_REMIND, 0, R.string.set_reminders);
		return true;
	}

	/** Sets a reminder for every checked row that has none, as the program dialog does. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != MENU_REMIND || adapter == null)
			return false;
		CalendarDroid calendar = new CalendarDroid(this);
		String title = util.getFormatRememberTitle(this);
		int added = 0;
		for (ProgramItem p : adapter.getCheckedList()) {
			CalendarDroidEvent event = ViewerProgramActivity.reminder(db, workdata, p.CHANNELID, p.CHANNELNAME,
					p.PROGRAMNAME, p.PROGRAMTIME, p.PROGRAMENDTIME);
			if (calendar.EventPresent(event.calID, calendar.setEventValues(title, event.channelname,
					event.programname, event.indexchannel), event.start))
				continue;
			if (calendar.SetFormatedEvent(this, event))
				added++;
		}
		if (added > 0)
			Toast.makeText(this, R.string.eventadded, Toast.LENGTH_LONG).show();
		listView.invalidateViews();
		return true;
	}
}
