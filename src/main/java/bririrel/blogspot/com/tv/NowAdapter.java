/*
 * Shows the current TV programs as list rows, each with start time, program name, category image,
 * a bell icon when a matching calendar event exists, and a progress bar while the program is on
 * air. Incoming ProgramItems are copied into the inner items type, which adds a flag saying
 * whether the row also shows a channel header. The adapter registers itself as its ListView's
 * scroll listener. While the list is flung or dragged, bindView skips the calendar lookups and
 * progress and stores the start time in the bell's tag; when scrolling stops, onScrollStateChanged
 * goes back over the visible rows to fill them in. The three click callbacks must be set through
 * their setters before rows are tapped, because the row listeners call them directly.
 */
package bririrel.blogspot.com.tv;

import android.content.Context;
import android.os.Parcel;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class NowAdapter extends BaseAdapter implements AbsListView.OnScrollListener
{
	/**
	 * Database helper used for each channel's sort index and zone offset; it is queried on every
	 * bind and every sort comparison.
	 */
	public DataHelper db;
	/**
	 * getItemViewType returns only TYPE_ITEM or TYPE_CHANNEL, and TYPE_MAX_COUNT of 3 keeps the
	 * value 2 below the type count that ListView requires.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_CHANNEL = 2;
	private static final int TYPE_MAX_COUNT = 3;

	private ArrayList<items> mList;
	Context mCxt;
	private ListView mListView;
	/**
	 * Set to at least two digits in the constructor, so 7 is formatted as "07".
	 */
	private NumberFormat aFormat = NumberFormat.getIntegerInstance();
	/**
	 * Shared by every bind; holds the start time of the row being bound, shifted by the channel's
	 * zone offset, and that value also becomes the calendar lookup key.
	 */
	private Calendar calendar = Calendar.getInstance();
	private StringBuilder timeText;
	private OnClickBackButton onClickChannelButton, nClickProgram, nLongClickProgram;
	private WorkData workdata;
	private CalendarDroid droidCalendar;
	private String title;
	private com.nostra13.universalimageloader.core.ImageLoader mLoader;
	/**
	 * True while the list is flinging or touch-scrolling; bindView then skips the database and
	 * calendar work.
	 */
	private boolean mBusy = false;
	/**
	 * Folder from which channel logos are loaded as "<channel name>.png".
	 */
	private String mPath;

	/**
	 * Every initial item starts without a channel header; addwithchannel_name or setChannels turn
	 * headers on later.
	 */
	public NowAdapter(Context context, ArrayList<ProgramItem> list,
			WorkData workdata, ListView listView)
	{
		mCxt = context;
		mList = new ArrayList<items>();
		for (ProgramItem objects : list)
			mList.add(new items(objects.PROGRAMID, objects.PROGRAMIMG,
					objects.PROGRAMTIME, objects.PROGRAMNAME,
					objects.CHANNELNAME, objects.CHANNELID, false,
					objects.PROGRAMENDTIME));

		db = new DataHelper(mCxt);
		aFormat.setMinimumIntegerDigits(2);
		this.workdata = workdata;
		title = util.getFormatRememberTitle(mCxt);
		droidCalendar = new CalendarDroid(mCxt);

		// From here on, scroll state changes on this list drive mBusy and the refresh of visible
		// rows.
		listView.setOnScrollListener(this);
		mLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

		// Images are cached in memory and on disk and drawn with rounded corners of radius 20.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(20))
				.build();

		// Initialises the process-wide image loader with these options as its default, so every
		// display call later in the adapter goes through this setup.
		mLoader.init(new ImageLoaderConfiguration.Builder(mCxt).defaultDisplayImageOptions(defaultOptions).build());
		mPath = Setupparc.GetPathToData(mCxt);
		mListView = listView;
	}

	/**
	 * Appends the program without a channel header unless checking finds the same program already
	 * present; the list view is not notified here.
	 */
	public void add(ProgramItem items)
	{
		if (checking(items) == false)
		{
			items obj = new items(items.PROGRAMID, items.PROGRAMIMG,
					items.PROGRAMTIME, items.PROGRAMNAME, items.CHANNELNAME,
					items.CHANNELID, false, items.PROGRAMENDTIME);
			mList.add(obj);
		}
	}

	/**
	 * Linear scan for a program with the same channel id, name and start time. The channel ids are
	 * compared with TextUtils.equals, so two null ids also count as equal.
	 */
	private boolean checking(ProgramItem items)
	{
		for (int i = 0, c = mList.size(); i < c; i++)
			if (TextUtils.equals(mList.get(i).CHANNELID, items.CHANNELID)
					&& mList.get(i).PROGRAMNAME.equals(items.PROGRAMNAME)
					&& mList.get(i).PROGRAMTIME == items.PROGRAMTIME)
				return true;

		return false;
	}

	/**
	 * Orders rows by each channel's index from the database, lowest first; for example, channels
	 * with indexes 5 and 2 end up as 2, then 5. Collections.sort is stable, so programs within one
	 * channel keep their order.
	 */
	public void SortChannels()
	{
		Comparator<items> comparator = new Comparator<items>()
		{
			@Override
			public int compare(items first, items second)
			{
				int i1 = db.getindex(first.CHANNELID),
				i2 = db.getindex(second.CHANNELID);
				// Compares the indexes explicitly instead of subtracting them, and returns 1, 0 or
				// -1.
				return (i1 > i2) ? 1 : ((i1 == i2) ? 0 : -1);
			}
		};
		Collections.sort(mList, comparator);
	}

	/**
	 * Same as add, but the new row shows the channel header.
	 */
	public void addwithchannel_name(ProgramItem item)
	{
		if (checking(item) == false)
		{
			items obj = new items(item.PROGRAMID, item.PROGRAMIMG,
					item.PROGRAMTIME, item.PROGRAMNAME, item.CHANNELNAME,
					item.CHANNELID, true, item.PROGRAMENDTIME);
			mList.add(obj);
		}
	}

	/**
	 * Returns new plain ProgramItems built from the rows, so the header flags are left out.
	 */
	public ProgramItemList GetList()
	{
		ProgramItemList pl = new ProgramItemList();
		for (ProgramItem objects : mList)
			pl.add(new ProgramItem(objects.PROGRAMID, objects.PROGRAMIMG,
					objects.PROGRAMTIME, objects.PROGRAMNAME,
					objects.CHANNELNAME, objects.CHANNELID, objects.PROGRAMENDTIME));

		return pl;
	}

	/**
	 * Returns the positions of the rows that show a channel header, so that setChannels can
	 * restore them later against a list with the same order.
	 */
	public ArrayList<Integer> getChannels()
	{
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int i = 0, c = mList.size(); i < c; i++)
			if (mList.get(i).mVisibleChannel)
				list.add(i);
		return list;
	}

	/**
	 * Only turns headers on and never clears any; every position must exist in the current list.
	 */
	public void setChannels(ArrayList<Integer> list)
	{
		for (int i = 0, c = list.size(); i < c; i++)
			mList.get(list.get(i)).mVisibleChannel = true;
	}

	@Override
	public int getItemViewType(int position)
	{
		return mList.get(position).mVisibleChannel ? TYPE_CHANNEL : TYPE_ITEM;
	}

	@Override
	public int getCount()
	{
		return mList.size();
	}

	@Override
	public Object getItem(int i)
	{
		return mList.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		// The row id is the numeric PROGRAMID; an id that is not numeric makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(mList.get(i).PROGRAMID);
	}

	/**
	 * Both row types use the same layout, so a recycled view of either type can be reused;
	 * bindView shows or hides the header parts each time.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final int type = getItemViewType(position);
		View v = convertView;
		if (v == null)
			v = newView(mCxt, parent, type);
		bindView(position, v, type);

		View nowView = v.findViewById(R.id.now);

		// The listeners are replaced on every call because a recycled view would otherwise report
		// the position it had before.
		nowView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				nClickProgram.onClickBackButton(position);
			}
		});

		nowView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				nLongClickProgram.onClickBackButton(position);
				return true;
			}
		});

		return v;
	}

	/**
	 * Ignores type, because both row types inflate nowitem.
	 */
	private View newView(Context context, ViewGroup parent, int type)
	{
		return LayoutInflater.from(context).inflate(R.layout.nowitem, parent,
				false);
	}

	private void bindView(int position, View v, int type)
	{
		String CHANNELID = mList.get(position).CHANNELID;
		// Converts the stored hour offset to milliseconds; for example, 3 becomes 10,800,000.
		int zoneOffset = db.getZoneOffset(CHANNELID) * 1000 * 60 * 60;

		TextView znTV = (TextView) v.findViewById(R.id.zoneoffset);
		if (zoneOffset != 0)
		{
			// Shows the signed hour offset, so 3 is shown as "+3:00" and -2 as "-2:00".
			znTV.setText(String.format("%+d:00",
					db.getZoneOffset(CHANNELID)));
			znTV.setVisibility(View.VISIBLE);
		}
		else
			znTV.setVisibility(View.GONE);

		long offsetTime = zoneOffset;
		calendar.setTimeInMillis(offsetTime
				+ mList.get(position).PROGRAMTIME);

		TextView line = (TextView) v.findViewById(R.id.line);
		if (type == TYPE_CHANNEL)
		{
			setchannel(position, v);
			line.setVisibility(View.VISIBLE);
		}
		else
		{
			// Hides the header that a recycled channel row may still be showing.
			v.findViewById(R.id.linearLayout4).setVisibility(View.GONE);
			line.setVisibility(View.GONE);
		}
		// Time
		timeText = new StringBuilder();
		// Uses the 24-hour clock with both parts zero-padded, so 9:05 in the evening becomes
		// "21:05".
		timeText.append(aFormat.format(calendar.get(Calendar.HOUR_OF_DAY)));
		timeText.append(':');
		timeText.append(aFormat.format(calendar.get(Calendar.MINUTE)));
		TextView timeView = (TextView) v.findViewById(R.id.time);
		timeView.setText(timeText.toString());

		// Program name
		TextView nameView = (TextView) v.findViewById(R.id.name);
		String name = mList.get(position).PROGRAMNAME;
		nameView.setText(name);

		// Category image
		ImageView imgcatView = (ImageView) v.findViewById(R.id.imgcat);
		ImageView bellView = (ImageView) v.findViewById(R.id.bellView);
		ProgressBar pb = (ProgressBar) v.findViewById(R.id.progressBar1);
		// The category image is loaded even while scrolling, because the loader works
		// asynchronously.
		String URIimgcat = Setupparc.getURItoCategoryImage(mCxt,
				String.valueOf(mList.get(position).PROGRAMIMG));
		mLoader.displayImage(URIimgcat, imgcatView);
		
		// The calendar check and the progress bar are done only when the list is at rest.
		if (!mBusy)
		{
			if (droidCalendar.EventPresent(
					workdata.mCalendarID,
					droidCalendar
							.setEventValues(
									title,
									mList.get(position).CHANNELNAME,
									name,
									String.valueOf(db.getindex(mList
											.get(position).CHANNELID))),
					calendar.getTimeInMillis()))
				bellView.setVisibility(View.VISIBLE);
			else
				bellView.setVisibility(View.INVISIBLE);

			// A null tag tells the idle pass in onScrollStateChanged that this row's bell is
			// already up to date.
			bellView.setTag(null);
			// Progress
			long curr = new Date().getTime();
			// Both bounds are shifted by the same zone offset. For example, with start 20:00, end
			// 21:00 and the current time 20:15, max is 3,600,000 ms and progress is 900,000 ms,
			// which shows a quarter-full bar.
			long longCount = offsetTime
					+ mList.get(position).PROGRAMENDTIME;
			long longProgressBar = offsetTime
					+ mList.get(position).PROGRAMTIME;
			if (curr > longProgressBar && curr < longCount)
			{
				pb.setVisibility(View.VISIBLE);
				pb.setMax((int)(longCount - longProgressBar));
				pb.setProgress((int)(curr - longProgressBar));
			}
			else
				pb.setVisibility(View.INVISIBLE);
		}
		else
		{
			// While scrolling, remember the start time so the bell is checked once scrolling stops
			bellView.setVisibility(View.INVISIBLE);
			// Stored as a boxed Long; the idle pass casts it back to long as the event's start
			// time.
			bellView.setTag(calendar.getTimeInMillis());
			pb.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Fills the channel header: its name, its logo from the local data folder, a click callback
	 * with this row's position, and its index.
	 */
	private void setchannel(final int position, View v)
	{
		TextView chaName = (TextView) v.findViewById(R.id.channelname);
		chaName.setText(mList.get(position).CHANNELNAME);
		chaName.setVisibility(View.VISIBLE);

		ImageView imV = (ImageView) v.findViewById(R.id.ChannelImgV);

		// The logo is read from a local file URI whose file name is the channel name followed by
		// ".png".
		String uriImg = "file://"
				+ mPath
				+ File.separator
				+ mList.get(position).CHANNELNAME + ".png";

		mLoader.displayImage(uriImg, imV);

		String channelID = mList.get(position).CHANNELID;
		View channelView = v.findViewById(R.id.linearLayout4);
		channelView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onClickChannelButton.onClickBackButton(position);
			}
		});

		// The same index that SortChannels orders by.
		int inode = db.getindex(channelID);
		TextView indextxtV = (TextView) v.findViewById(R.id.index_txtV);

		// An index of MAXNUMBERCHANNEL is shown as an empty label.
		indextxtV.setText(((inode == DataHelper.MAXNUMBERCHANNEL) ? ""
				: String.valueOf(inode)));
	}

	public void setOnClickChannelButtonListener(
			OnClickBackButton onClickChannelButton)
	{
		this.onClickChannelButton = onClickChannelButton;
	}
	
	public void setOnClickProgramListener(
			OnClickBackButton onClickProgram)
	{
		this.nClickProgram = onClickProgram;
	}
	
	public void setOnLongClickProgramListener(
			OnClickBackButton onLongClickProgram)
	{
		this.nLongClickProgram = onLongClickProgram;
	}

	/**
	 * A ProgramItem plus the channel-header flag, which is also written into and read back from a
	 * Parcel.
	 */
	public class items extends ProgramItem
	{
		private boolean mVisibleChannel;

		public items(String PROGRAMID, String PROGRAMIMG, long PROGRAMTIME,
				String PROGRAMNAME, String CHANNELNAME, String CHANNELID,
				boolean Visible, long PROGRAMENDTIME)
		{
			super(PROGRAMID, PROGRAMIMG, PROGRAMTIME, PROGRAMNAME,
					CHANNELNAME, CHANNELID, PROGRAMENDTIME);
			mVisibleChannel = Visible;
		}

		public items(Parcel in)
		{
			super(in);
			// Reads the flag after the parent's fields, matching the order that writeToParcel
			// uses.
			mVisibleChannel = (in.readByte() == 1);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			// Written after the parent's fields as a single byte: 1 means the header is shown.
			dest.writeByte((byte) (mVisibleChannel ? 1 : 0));
		}
	}

	@Override
	public int getViewTypeCount()
	{
		return TYPE_MAX_COUNT;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
	}

	/**
	 * When scrolling stops, each visible child i is matched to list position first + i. The bell
	 * is rechecked only for rows whose tag holds a start time, while the progress bar is
	 * recomputed for every visible row.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{		
		switch (scrollState)
		{
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				mBusy = false;

				int first = view.getFirstVisiblePosition();
				int count = view.getChildCount();
				for (int i = 0; i < count; i++)
				{
					ImageView bellView = (ImageView) view.getChildAt(i).findViewById(R.id.bellView);
					ProgressBar pb = (ProgressBar) view.getChildAt(i).findViewById(R.id.progressBar1);
					
					if (bellView.getTag() != null)
					{
						if (droidCalendar
								.EventPresent(
										workdata.mCalendarID,
										droidCalendar.setEventValues(
												title,
												mList.get(i + first).CHANNELNAME,
												mList.get(i + first).PROGRAMNAME,
												String.valueOf(db
														.getindex(mList.get(i + first).CHANNELID))),
										(long) bellView.getTag()))
							bellView.setVisibility(View.VISIBLE);
						else
							bellView.setVisibility(View.INVISIBLE);
					}
					
					
					long curr = new Date().getTime();
					String CHANNELID = mList.get(i + first).CHANNELID;
					// Recomputes the offset in the same way as bindView, because the child views
					// do not store it.
					int zoneOffset = db.getZoneOffset(CHANNELID) * 1000 * 60 * 60;
					long longProgressBar = zoneOffset + mList.get(i + first).PROGRAMTIME;
					long longCount = zoneOffset + mList.get(i + first).PROGRAMENDTIME;
					
					if (curr > longProgressBar && curr < longCount)
					{
						pb.setVisibility(View.VISIBLE);
						pb.setMax((int)(longCount - longProgressBar));
						pb.setProgress((int)(curr - longProgressBar));
					}
					else
						pb.setVisibility(View.INVISIBLE);
				}

				break;
			// Both the fling and touch-scroll states only set mBusy, which makes later binds skip
			// the slower work.
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				mBusy = true;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mBusy = true;
				break;
		}
	}

	/**
	 * Returns the adapter's own list instead of a copy, so changes made to it show up in the
	 * adapter.
	 */
	public ArrayList<items> mList()
	{
		return mList;
	}
}
