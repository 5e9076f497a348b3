/*
 * Shows a grid of channels that a ProgramLoader loads for a date, and passes a tapped channel's
 * programs on. On a phone they go to ListProgramActivity; when a ListProgramFragment with id items
 * is in the same layout, they go to that fragment, which is treated as the tablet case. Before
 * each hand-off, util.programData is refilled with the loaded program lists and
 * util.current_index_channel is set to the chosen position, and DelEndProg removes programs that
 * have already finished from that channel's list. The display moves between three modes, and the
 * date, channel id and work data are saved across recreation once a load has finished.
 */
package bririrel.blogspot.com.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import bririrel.blogspot.com.tv.activities.ChannelBoardActivity;
import bririrel.blogspot.com.tv.activities.ListProgramActivity;

public class ChannelBoardFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<AsyncResult<Program>>, AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * Each mode names the one view that setEnabledControls shows: the empty text, the loading
	 * layout or the grid.
	 */
	public enum Mod {
		empty, loading, gridlayout
	}

	private int mPosition;
	private Date mDate;
	private String mChannelid;
	private Mod mMod;

	private Program mAutoInfo;
	private WorkData workdata;

	private TextView empty;
	private View loadingLayout;
	private Spinner spinner1;
	private GridView gridlayout;
	private Program program;
	private DataHelper db;
	private ImageButton mHideActionBarButton;
	/**
	 * Set once a load returns data or state is restored; onSaveInstanceState writes the fields
	 * only while it is true.
	 */
	private boolean flg_end_load = false;

	public ChannelBoardFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A retained instance keeps its fields across configuration changes, but db is recreated
		// on each attach so it is bound to the new activity.
		setRetainInstance(true);
		db = new DataHelper(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return (LinearLayout) inflater.inflate(R.layout.channelboard_fragment,
				container, false);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View v = getView();
		empty = (TextView) v.findViewById(R.id.empty);
		empty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Without work data the click does nothing. When the static
				// GetProgramsOnWeek.status flag is set, the click clears it and restarts the
				// loader, but only while in loading mode. Otherwise it starts the
				// GetProgramsOnWeek service with action get_programs for the single date mDate,
				// with cache loading off, and disables the text so the service cannot be started
				// again from it.
				if (workdata != null) {
					if (GetProgramsOnWeek.status) {
						GetProgramsOnWeek.status = false;
						if (mMod == Mod.loading)
							Reload();
					} else {
						long[] dates = { mDate.getTime() };
						Intent si = new Intent();

						si.putExtra("workdata", workdata);
						si.putExtra("flg_load_cach", false);
						si.putExtra("dates", dates);
						si.setAction("get_programs");

						si.setClass(getActivity().getBaseContext(),
								GetProgramsOnWeek.class);

						getActivity().startService(si);
						empty.setEnabled(false);
					}
				}
			}
		});

		gridlayout = (GridView) v.findViewById(R.id.gridlayout);
		gridlayout.setOnItemClickListener(this);

		((ChannelBoardActivity) getActivity()).setTitleBar();

		loadingLayout = v.findViewById(R.id.loadingLayout);

		getLoaderManager().initLoader(0, null, this);

		if (flg_end_load && mAutoInfo != null) {
		}

		setEnabledControls(Mod.loading);
		mHideActionBarButton = (ImageButton) v
				.findViewById(R.id.view_actionbar_btn);
		mHideActionBarButton.setOnClickListener(this);
		registerForContextMenu(mHideActionBarButton);
		// When the action bar is showing, the button is hidden. When the bar is hidden, the button
		// is hidden on API 10 and below, shown on API 11 to 13, and on API 14 and above shown only
		// when DetectHardwareMenuButton reports no hardware menu key.
		if (!((ChannelBoardActivity) getActivity()).getSupportActionBar()
				.isShowing()) {
			if (Build.VERSION.SDK_INT <= 10) {
				mHideActionBarButton.setVisibility(View.GONE);
			} else {
				if (Build.VERSION.SDK_INT >= 14) {
					if (DetectHardwareMenuButton
							.Detect(ChannelBoardFragment.this.getActivity())) {
						mHideActionBarButton.setVisibility(View.GONE);
					} else {
						mHideActionBarButton.setVisibility(View.VISIBLE);
					}
				} else {
					mHideActionBarButton.setVisibility(View.VISIBLE);
				}
			}
		} else {
			mHideActionBarButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The views must already be assigned in onActivityCreated before this is called. The grid is
	 * made INVISIBLE rather than GONE, so it keeps its layout space while hidden.
	 */
	public void setEnabledControls(Mod p) {
		mMod = p;
		if (mMod == Mod.empty) {
			empty.setVisibility(View.VISIBLE);
			gridlayout.setVisibility(View.INVISIBLE);
			loadingLayout.setVisibility(View.GONE);
		} else if (mMod == Mod.loading) {
			empty.setVisibility(View.GONE);
			gridlayout.setVisibility(View.INVISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
		} else if (mMod == Mod.gridlayout) {
			empty.setVisibility(View.GONE);
			gridlayout.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored state sets flg_end_load, so the same fields are saved again on the next
		// recreation. On a fresh start, workdata becomes null when LoadFromPrefs fails, which
		// turns a click on the empty text into a no-op.
		if (savedInstanceState != null) {

			flg_end_load = true;
			mPosition = savedInstanceState.getInt("mPosition");
			mDate = new Date(savedInstanceState.getLong("mDate"));
			workdata = savedInstanceState.getParcelable("workdata");
			mChannelid = savedInstanceState.getString("mChannelid");
		} else {
			workdata = new WorkData();
			mDate = new Date();
			mChannelid = "";
			boolean res = workdata.LoadFromPrefs(getActivity());
			if (!res) {
				workdata = null;
			}
		}

	}

	@Override
	public Loader<AsyncResult<Program>> onCreateLoader(int arg0, Bundle arg1) {
		// The loader captures mDate and workdata when it is created, so changes made through
		// setDate or setWorkData take effect only after Reload restarts it.
		return new ProgramLoader(getActivity(), mDate, workdata);
	}

	@Override
	public void onLoadFinished(Loader<AsyncResult<Program>> loader,
			AsyncResult<Program> result) {
		// Any non-zero result code is treated as a failure: this grid and the list pane, if there
		// is one, both switch to empty mode.
		if (result.getResult() != 0) {
			setEnabledControls(Mod.empty);
			ListProgramFragment fr = ((ListProgramFragment) getFragmentManager()
					.findFragmentById(R.id.items));
			if (fr != null) {
				fr.setEnabledControls(ListProgramFragment.Mod.empty);
			}
			return;
		}
		this.program = result.getData();
		if (this.program != null) {
			flg_end_load = true;
			((ChannelBoardActivity) getActivity()).onBottonBtn();

			ChannelAdapter adapter = new ChannelAdapter(this.getActivity(), db,
					program.channelData);
			gridlayout.setAdapter(adapter);
			// The first channel becomes the current one by default, so GetChannelID has a value
			// before any tap.
			if (program.channelData.size() > 0) {
				mChannelid = (String) program.channelData.get(0).get("channelid");
			}
			setEnabledControls(Mod.gridlayout);
			ListProgramFragment fr = ((ListProgramFragment) getFragmentManager()
					.findFragmentById(R.id.items));
			// A ListProgramFragment in the same layout means the two-pane case; there the first
			// channel is selected and its programs are shown at once.
			boolean tablet = fr == null ? false : true;
			if (tablet && program.channelData.size() > 0) {
				mChannelid = (String) ((Map<?, ?>) gridlayout.getAdapter().getItem(0))
						.get("channelid");
				String imgpath = (String) ((Map<?, ?>) gridlayout.getAdapter().getItem(0))
						.get("channelimg");
				String channelname = (String) ((Map<?, ?>) gridlayout.getAdapter().getItem(0))
						.get("channelname");

				fr.init(mChannelid,
						imgpath, workdata, channelname);
				// The shared program data is replaced with this load's lists, and position 0 is
				// highlighted to match the channel given to fr.init.
				util.programData.clear();
				util.programData.addAll(program.programData);
				util.current_index_channel = 0;
				((ChannelAdapter) gridlayout.getAdapter())
						.setSelectedItem(util.current_index_channel);
				gridlayout.invalidateViews();
				// DelEndProg trims util.programData.get(0), the program list at grid position 0,
				// using mChannelid set from item 0 just above.
				DelEndProg(mDate, db, util.programData.get(0), mChannelid,
						workdata);
				fr.SetAdapter(mChannelid);
			}

		}

	}

	@Override
	public void onLoaderReset(Loader<AsyncResult<Program>> arg0) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Before a load has finished nothing is saved, so recreation falls back to the fresh-start
		// path in onCreate.
		if (flg_end_load) {
			outState.putInt("mPosition", mPosition);
			outState.putLong("mDate", mDate.getTime());
			outState.putParcelable("workdata", workdata);
			outState.putString("mChannelid", mChannelid);

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public WorkData getWorkData() {
		return workdata;
	}

	public void setWorkData(WorkData workdata) {
		this.workdata = workdata;
	}

	public Mod getCurrentMod() {
		return mMod;
	}

	/**
	 * Both panes show loading, and restarting loader 0 makes onCreateLoader build a new
	 * ProgramLoader with the current mDate and workdata.
	 */
	public void Reload() {
		setEnabledControls(Mod.loading);

		ListProgramFragment fr = ((ListProgramFragment) getFragmentManager()
				.findFragmentById(R.id.items));
		if (fr != null) {
			fr.setEnabledControls(ListProgramFragment.Mod.loading);
		}
		getLoaderManager().restartLoader(0, null, this);
	}

	public Date getDate() {
		return mDate;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		ListProgramFragment fr = ((ListProgramFragment) getFragmentManager()
				.findFragmentById(R.id.items));
		boolean tablet = fr == null ? false : true;
		// When getP returns false, the tap only shows a toast and nothing else happens.
		if (!((ChannelBoardActivity) getActivity()).getP()) {
			Toast.makeText(getActivity(), R.string.notchannelboard,
					Toast.LENGTH_LONG).show();
			return;
		}
		// On a phone the list activity gets the channel id, image, work data and name as extras,
		// and reads the program lists from the util statics set just below.
		if (!tablet) {
			Intent intent = new Intent(getActivity(), ListProgramActivity.class);
			mChannelid = (String) ((Map<?, ?>) gridlayout.getAdapter().getItem(position))
					.get("channelid");
			intent.putExtra("channelid", mChannelid);
			intent.putExtra("channelimg", (String) ((Map<?, ?>) gridlayout.getAdapter()
					.getItem(position)).get("channelimg"));
			util.programData.clear();
			util.programData.addAll(program.programData);
			util.current_index_channel = position;
			DelEndProg(mDate, db, util.programData.get(position), mChannelid,
					workdata);

			intent.putExtra("workdata", workdata);

			intent.putExtra("channelname", (String) ((Map<?, ?>) gridlayout.getAdapter()
					.getItem(position)).get("channelname"));
			startActivity(intent);
		} else {
			// The same selection steps as the auto-selection in onLoadFinished, applied to the
			// tapped position instead of position 0.
			mChannelid = (String) ((Map<?, ?>) gridlayout.getAdapter().getItem(position))
					.get("channelid");
			String imgpath = (String) ((Map<?, ?>) gridlayout.getAdapter().getItem(position))
					.get("channelimg");
			String channelname = (String) ((Map<?, ?>) gridlayout.getAdapter().getItem(position))
					.get("channelname");

			fr.init(mChannelid, imgpath,
					workdata, channelname);
			util.programData.clear();
			util.programData.addAll(program.programData);
			util.current_index_channel = position;
			((ChannelAdapter) gridlayout.getAdapter())
					.setSelectedItem(util.current_index_channel);
			gridlayout.invalidateViews();
			DelEndProg(mDate, db, util.programData.get(position), mChannelid,
					workdata);
			fr.SetAdapter(mChannelid);
		}

	}

	// Drops leading programs whose successor has already started
	private void DelEndProg(Date nowtime, DataHelper db, List<Map<String, Object>> data,
			String channelID, WorkData workdata) {
		// The channel's zone offset in hours is turned into milliseconds; an offset of 2 gives 7
		// 200 000. Each pass reads the start of the second program while two or more remain, or of
		// the only program when one remains, and removes the first program if nowtime is past that
		// start. For programs at 18:00, 19:00 and 20:00 with nowtime 19:30, 18:00 is removed and
		// the check on 20:00 stops the loop, so the list starts with the program now running. A
		// single program that has already started is removed, leaving the list empty. Each
		// "programtime" value must be a Long.
		Date prgdt = new Date();
		long delta = db.getZoneOffset(channelID) * 1000 * 60 * 60;
		for (int i = data.size(); i > 0; i--) {
			prgdt.setTime((Long) data.get(1 >= i ? 0 : 1).get("programtime")
					+ delta);
			if (nowtime.after(prgdt)) {
				data.remove(0);
			} else
				break;
		}
	}

	public String GetChannelID() {

		return mChannelid;
	}

	public void setDate(Date date) {

		// A date on today's calendar day becomes the current moment. Any other day becomes 00:00
		// on that day, so tomorrow at 14:35 becomes tomorrow at 00:00, while its seconds and
		// milliseconds stay as given. The loader is not restarted here.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		Calendar now = Calendar.getInstance();
		if (cal.get(Calendar.DAY_OF_MONTH) == now
				.get(Calendar.DAY_OF_MONTH)
				&& cal.get(Calendar.MONTH) == now.get(Calendar.MONTH)
				&& cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
			date = new Date();
		} else {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			date = cal.getTime();
		}

		mDate = date;
	}

	public void RefreshCat() {
		util.programData.clear();
		int position = 0;
		// getSelectedItemPosition gives -1 when nothing is selected, e.g. a channel picked by
		// touch, and position 0 also falls to the else branch, which takes mChannelid's position.
		if (gridlayout.getSelectedItemPosition() > 0) {
			position = gridlayout.getSelectedItemPosition();
		} else {
			// With nothing loaded, the method returns with util.programData already cleared.
			if ((program==null) || (program.programData.size() <= 0))
				return;
			for (int i = 0; i < program.channelData.size(); i++)
				if (program.channelData.get(i).get("channelid").equals(mChannelid)) position = i;
		}
		util.programData.addAll(program.programData);
		util.current_index_channel = position;
		// The zone offset used for trimming comes from mChannelid, whichever branch picked the
		// position.
		DelEndProg(mDate, db, util.programData.get(position), mChannelid,
				workdata);
	}

	/**
	 * Only the action-bar button is handled; it opens the context menu registered for it in
	 * onActivityCreated.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.view_actionbar_btn) {
			mHideActionBarButton.showContextMenu();
		}

	}
}
