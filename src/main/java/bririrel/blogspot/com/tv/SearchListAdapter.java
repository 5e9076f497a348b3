/*
 * Adapts a list of programme search results to rows of one inflated layout, using three row types.
 * A date row shows the date and channel header, a channel row shows the channel header, and a
 * plain row hides both. Each row shows the programme time shifted by its channel's zone offset,
 * the name with the query highlighted, a category image, and a bell for a matching calendar event.
 * It also shows a progress bar while the programme is on air. The bell and progress checks are
 * skipped while the list scrolls and redone for visible rows by onScrollStateChanged when
 * scrolling stops.
 */
package bririrel.blogspot.com.tv;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SearchListAdapter extends BaseAdapter {
	Context mCxt;
	public ArrayList<ProgramItem> mList;
	/**
	 * Items whose checkbox is ticked, kept across view recycling and returned by getCheckedList.
	 */
	ArrayList<ProgramItem> mChecked = new ArrayList<ProgramItem>();
	DataHelper mDb;
	/**
	 * Positions in mList added by addwithchannel_name; getItemViewType checks them to pick the
	 * channel row type.
	 */
	public ArrayList<Integer> channels = new ArrayList<Integer>();
	/**
	 * Positions in mList added by add(item, date); these are shown as date rows.
	 */
	public ArrayList<Integer> datemap = new ArrayList<Integer>();
	private StringBuilder timeText;
	private NumberFormat aFormat = NumberFormat.getIntegerInstance();
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Set while the list is touch-scrolled or flung; bindView then skips calendar and progress
	 * work.
	 */
	private boolean mBusy = false;
	private ImageLoader mLoader;
	private String mPath;
	private CalendarDroid droidCalendar;
	private String title;
	private WorkData workdata;
	private String mQuery;
	private BackgroundColorSpan backgroundColorSpan= new BackgroundColorSpan(Color.YELLOW);
	private ForegroundColorSpan foregroundColorSpan=new ForegroundColorSpan(Color.BLACK);
	private final static int TYPE_ITEM=0;
	private final static int TYPE_DATE=1;
	private final static int TYPE_CHANNEL=2;
	private final static int TYPE_MAX_COUNT=TYPE_CHANNEL+1;

	private static class ViewHolder {
		public CheckBox selected;
		public TextView timeView;
		public TextView dateText;
		public TextView nameView;
		public ImageView imageCat;
		public TextView channelname;
		public TextView index_txtV;
		public View linearLayout3;
		public View linearLayout4;
		public View linearLayout41;
		public ImageView imageChan;
		public ImageView bellView;
		public ProgressBar progress;
		public TextView zoneoffset_txtV;
	}

	public SearchListAdapter(Context cxt, ProgramItemList list, DataHelper db, WorkData mwork) {
		mCxt = cxt;
		mList = list;
		mDb = db;
		// Pads hours and minutes to two digits, so 9:5 is shown as 09:05.
		aFormat.setMinimumIntegerDigits(2);
         workdata=mwork;
       
		title = util.getFormatRememberTitle(mCxt);
		droidCalendar = new CalendarDroid(mCxt);
		mLoader = ImageLoader.getInstance();
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(20)).build();
		// The loader is a shared singleton, and each new adapter initialises it again with cached,
		// rounded-corner images.
		mLoader.init(new ImageLoaderConfiguration.Builder(mCxt).defaultDisplayImageOptions(defaultOptions).build());
		mPath = Setupparc.GetPathToData(mCxt);

	}

	public void setQuery(String query) {
		mQuery=query;
		}
	
	public void add(ProgramItem item) {
		mList.add(item);
	}
	
	public void add(ProgramItem item,Date date) {
		mList.add(item);
		// The date marker records the index the item just received, so add must be called in
		// display order.
		datemap.add(mList.size() - 1);
	}
	
	public void addwithchannel_name(ProgramItem item) {
		mList.add(item);
		channels.add(mList.size() - 1);
	}

	/**
	 * Date positions are checked before channel positions, so a position in both lists is drawn as
	 * a date row.
	 */
	public int getItemViewType(int position) {
		if (datemap.contains(position))
			return TYPE_DATE;
		else if (channels.contains(position))
			return TYPE_CHANNEL;
		return TYPE_ITEM;
	}
	
	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
		}
	
	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		// The programme id string must parse as an int, or this throws NumberFormatException.
		return Integer.parseInt(mList.get(position).PROGRAMID);
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View row;
		ViewHolder viewHolder;
		int type = getItemViewType(position);
		if (convertView != null) {
			row = convertView;
			// Recycled rows reuse the ViewHolder stored as the tag when the row was first
			// inflated.
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			row = newView(mCxt, parent, type);
            viewHolder = new ViewHolder();
			viewHolder.zoneoffset_txtV = (TextView) row.findViewById(R.id.zoneoffset);
			viewHolder.dateText=(TextView) row.findViewById(R.id.date);
			viewHolder.linearLayout3=row.findViewById(R.id.linearLayout3);
			viewHolder.linearLayout41=row.findViewById(R.id.linearLayout41);
			viewHolder.channelname = (TextView) row.findViewById(R.id.channelname);
			viewHolder.imageChan = (ImageView) row.findViewById(R.id.ChannelImgV);
			viewHolder.linearLayout4=row.findViewById(R.id.linearLayout4);
			viewHolder.timeView = (TextView) row.findViewById(R.id.time);
			viewHolder.nameView = (TextView) row.findViewById(R.id.name);
			viewHolder.imageCat = (ImageView) row.findViewById(R.id.imgcat);
			viewHolder.index_txtV = (TextView)row.findViewById(R.id.index_txtV);
			viewHolder.selected = (CheckBox) row.findViewById(R.id.selected_cBx);
			viewHolder.bellView = (ImageView) row.findViewById(R.id.bellView);
			viewHolder.progress = (ProgressBar) row.findViewById(R.id.progressBar1);
			row.setTag(viewHolder);
		}
		bindView(position, viewHolder, type);
		// The listener is replaced on every bind so it captures the current position rather than
		// the one the recycled row last showed.
		viewHolder.selected.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (((CheckBox) v).isChecked())
					mChecked.add(mList.get(position));
				else
					mChecked.remove(mList.get(position));
			}
		});
		return row;
	}

	private View newView(Context context, ViewGroup parent, int type) {
       			return LayoutInflater.from(context).inflate(
					R.layout.searchitemview, parent, false);
	}

	private void bindView(final int position, final ViewHolder viewHolder, int type) {
		 
		// The checkbox state is restored from mChecked because a recycled row still carries the
		// tick of its previous item.
		if (mChecked.contains(mList.get(position)))
			viewHolder.selected.setChecked(true);
		else
			viewHolder.selected.setChecked(false);
		
		int dzoneoffset = mDb.getZoneOffset(mList.get(position).CHANNELID);
		
		if (dzoneoffset!=0) {
			viewHolder.zoneoffset_txtV.setText(String.format("%+d:00",dzoneoffset));
			viewHolder.zoneoffset_txtV.setVisibility(View.VISIBLE);
		} else
			viewHolder.zoneoffset_txtV.setVisibility(View.GONE);
	
        // The zone offset is in hours; for example, an offset of +2 adds 2*3,600,000 = 7,200,000
        // ms to the programme start.
        long time=(mList.get(position).PROGRAMTIME+dzoneoffset*1000*60*60);
		calendar.setTimeInMillis(time);
		
		if (type==TYPE_DATE) {
			viewHolder.dateText.setText(DateFormat.format("EEEE, d MMM, yyyy", calendar.getTimeInMillis()));
			setchannel(position,viewHolder);
		} else {
			// Header parts are hidden for non-date rows because a recycled row may come from a
			// date row that showed them.
			viewHolder.linearLayout3.setVisibility(View.GONE);
			viewHolder.linearLayout41.setVisibility(View.GONE);
			viewHolder.dateText.setVisibility(View.GONE);
			if (type==TYPE_CHANNEL)
				setchannel(position,viewHolder);
			else {
				viewHolder.channelname.setVisibility(View.GONE);
				viewHolder.imageChan.setVisibility(View.GONE);
				viewHolder.linearLayout4.setVisibility(View.GONE);
			}
		}			
		
		timeText = new StringBuilder();
		timeText.append(aFormat.format(calendar.get(Calendar.HOUR_OF_DAY)))
				.append(':')
				.append(aFormat.format(calendar.get(Calendar.MINUTE)));
		viewHolder.timeView.setText(timeText.toString());
		viewHolder.nameView.setText(mList.get(position).PROGRAMNAME,BufferType.SPANNABLE);
		
		Spannable span = (Spannable)viewHolder.nameView.getText();
		// The query is matched case-insensitively, and the first occurrence in the programme name
		// gets yellow background and black text spans.
		int start=mList.get(position).PROGRAMNAME.toLowerCase().indexOf(mQuery.toLowerCase());
		 int end=start+mQuery.length();
		 span.setSpan(backgroundColorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		 span.setSpan(foregroundColorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	    
		
		mLoader.displayImage(
				Setupparc.getURItoCategoryImage(mCxt,
						mList.get(position).PROGRAMIMG), viewHolder.imageCat);

		
		// The calendar lookup and progress bar are done only when the list is idle, to keep
		// scrolling light.
		if (!mBusy) {
			if (droidCalendar.EventPresent(workdata.mCalendarID,
					droidCalendar.setEventValues(title,
							mList.get(position).CHANNELNAME,
							mList.get(position).PROGRAMNAME,
							String.valueOf(mDb.getindex(mList.get(position).CHANNELID))),
					calendar.getTimeInMillis()))
				viewHolder.bellView.setVisibility(View.VISIBLE);
			else
				viewHolder.bellView.setVisibility(View.INVISIBLE);
			// A null tag marks the bell as already resolved, so the idle pass in
			// onScrollStateChanged leaves it alone.
			viewHolder.bellView.setTag(null);
			long currenttime=new Date().getTime();
			long starttime=(mList.get(position).PROGRAMTIME+dzoneoffset*1000*60*60);
			long endtime=mList.get(position).PROGRAMENDTIME+dzoneoffset*1000*60*60;
			// Progress is elapsed milliseconds out of the programme length; for example, 30
			// minutes into a 60-minute show gives 1,800,000 of 3,600,000.
			if ((currenttime>starttime)&&(currenttime<endtime)) {
				viewHolder.progress.setVisibility(View.VISIBLE);
				viewHolder.progress.setMax((int)(endtime-starttime));
				viewHolder.progress.setProgress((int)(currenttime-starttime));
			} else 
			viewHolder.progress.setVisibility(View.INVISIBLE);
			} else {
				// while scrolling, remember the start time so the bell is refreshed when idle
				viewHolder.bellView.setVisibility(View.INVISIBLE);
				// The shifted start time is stored so the idle pass can look up the calendar event
				// for this row later.
				viewHolder.bellView.setTag(calendar.getTimeInMillis());
				viewHolder.progress.setVisibility(View.INVISIBLE);
			}

	
	}

	private void setchannel(int position,ViewHolder viewHolder) {
		viewHolder.channelname.setText(mList.get(position).CHANNELNAME);
		viewHolder.channelname.setVisibility(View.VISIBLE);
		// Channel logos are loaded as files named after the channel under the data path, for
		// example <path>/NAME.png.
		String url = "file://" + mPath + File.separator
			+ mList.get(position).CHANNELNAME + ".png";
	    mLoader.displayImage(url,viewHolder.imageChan);
	    int index=mDb.getindex(mList.get(position).CHANNELID);
		// An index of MAXNUMBERCHANNEL is shown as empty text.
		viewHolder.index_txtV.setText(index==DataHelper.MAXNUMBERCHANNEL?"":String.valueOf(index));
	}
		
	public ArrayList<ProgramItem> getCheckedList() {
		return mChecked;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		 case OnScrollListener.SCROLL_STATE_IDLE:
		  mBusy = false;
		  // Child i of the list view shows adapter position first+i, which is used to find the
		  // item behind each visible row.
		  int first = view.getFirstVisiblePosition();
		  int count = view.getChildCount();
		  for (int i=0; i<count; i++) {
			  ImageView v=(ImageView)view.getChildAt(i).findViewById(R.id.bellView);
			  ProgressBar p=(ProgressBar)view.getChildAt(i).findViewById(R.id.progressBar1);
		   if (v!=null) {
		    // Only rows bound while busy carry a time tag, so only those query the calendar again.
		    if (v.getTag()!=null) {
		    	if (droidCalendar.EventPresent(workdata.mCalendarID, droidCalendar.setEventValues(title,mList.get(first+i).CHANNELNAME,mList.get(first+i).PROGRAMNAME,String.valueOf(mDb.getindex(mList.get(first+i).CHANNELID))),(Long)v.getTag())) 
					  v.setVisibility(View.VISIBLE);
				  else
	    	     v.setVisibility(View.INVISIBLE);
		     }
		    long currenttime=new Date().getTime();
	        // The same hours-to-milliseconds shift as bindView, recomputed here for each visible
	        // row's progress bar.
	        long offset=mDb.getZoneOffset(mList.get(first+i).CHANNELID)*1000*60*60;
	        long starttime=(mList.get(first+i).PROGRAMTIME+offset);
	        long endtime=mList.get(first+i).PROGRAMENDTIME+offset;
			if ((currenttime>starttime)&&(currenttime<endtime)) {
				p.setVisibility(View.VISIBLE);
				p.setMax((int)(endtime-starttime));
				p.setProgress((int)(currenttime-starttime));
			 } else
			p.setVisibility(View.INVISIBLE); 
		    }
		  }
		  break;
		 // Both fling and touch scrolling set busy, deferring bell and progress updates until the
		 // next idle state.
		 case OnScrollListener.SCROLL_STATE_FLING:
		  mBusy = true;
		  break;
		 case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		  mBusy = true;
		  break;
		 default:
		  break;
		 }
		}
	
	}
