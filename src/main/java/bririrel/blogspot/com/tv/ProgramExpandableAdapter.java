/*
 * Feeds an ExpandableListView of TV channels from two parallel lists: ChannelData holds one map
 * per channel, and ProgramData holds, at the same index, that channel's list of program maps. Each
 * group row is a channel and each child row is one of its programs. Rows are inflated once and
 * then recycled through holder objects kept in the view tag. The adapter also listens to the
 * list's scrolling: while the list moves, calendar lookups for the reminder bell are postponed,
 * and when scrolling stops the visible rows are revisited to set their bell and progress bar.
 */
package bririrel.blogspot.com.tv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProgramExpandableAdapter extends BaseExpandableListAdapter  implements OnScrollListener{
	/**
	 * The outer index is the group position, so it must have one entry per ChannelData entry; each
	 * inner map carries the keys programID, programtime, programENDtime, programname and
	 * programIMG.
	 */
	private List<List<Map<String, Object>>> ProgramData;
	/**
	 * One map per channel with the keys channelname and channelid; its size is the group count.
	 */
	private List<Map<String, Object>> ChannelData;
	private Context context;
	private OnClickBackButton onClickBackButton;
	/**
	 * Gets clicks on a channel row's frame, receiving the group position; it shares the
	 * OnClickBackButton type with the back button listener and must be set before such a click
	 * arrives.
	 */
	private OnClickBackButton onClickChannelButton;
	/**
	 * Rebuilt on each child bind to hold the formatted start time.
	 */
	StringBuilder s;
	private com.nostra13.universalimageloader.core.ImageLoader mLoader;
	public DataHelper db;

	private CalendarDroid droidCalendar;

	private WorkData workdata;

	private String title;

	private String mPath;

	/**
	 * Set to at least two digits in the constructor, so 9 prints as 09.
	 */
	private NumberFormat aFormat = NumberFormat.getIntegerInstance();

	
	/**
	 * Shared scratch calendar for child binds; after a bind it still holds that row's shifted
	 * start time, which is read back as the bell tag.
	 */
	Calendar c  = Calendar.getInstance();
	
	public ProgramExpandableAdapter(
			  Context context,
			  List<Map<String, Object>> ChannelData,
			  List<List<Map<String, Object>>> ProgramData,DataHelper db, WorkData wdata,ListView list)
	{
		this.context = context;
		this.ChannelData = ChannelData;
		this.ProgramData = ProgramData;
		this.db=db;
		aFormat.setMinimumIntegerDigits(2);

		droidCalendar=new CalendarDroid(context);
		this.workdata = wdata;
		title = util.getFormatRememberTitle(context);
	   		// Registering here is what lets onScrollStateChanged switch mBusy and refresh rows
	   		// when scrolling stops.
	   		list.setOnScrollListener(this);
	   		
	   		
			// The loader is a process-wide singleton; init sets in-memory and disk caching and
			// corners rounded with a radius of 20 as defaults for images shown without their own
			// options.
			mLoader=com.nostra13.universalimageloader.core.ImageLoader.getInstance();
	 		DisplayImageOptions defaultDisplayImageOptions = new DisplayImageOptions.Builder()  
		    .cacheInMemory(true)  
		    .cacheOnDisc(true) 
		    .displayer(new RoundedBitmapDisplayer(20))   
		    .build();
	 		mLoader.init(new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(defaultDisplayImageOptions).build());
	 		// Folder holding the channel logos read in bindGroupView.
	 		mPath=Setupparc.GetPathToData(context);
	}
	@Override
	public int getGroupCount() {
		return ChannelData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
	    return ProgramData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return ChannelData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ProgramData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are the hash of the channel name, so two channels with the same name share an
		// id; hasStableIds returns false.
		return ChannelData.get(groupPosition).get("channelname").hashCode();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The child id is the hash of the programID value.
		return ProgramData.get(groupPosition).get(childPosition).get("programID").hashCode();
	}

	@Override
	public boolean hasStableIds() {
	    return false;
	}



	
	// ---------- group view ---------- //

	/**
	 * Makes a new view for a channel group row.
	 *
	 * @param context
	 *            Interface to application's global information.
	 *
	 * @param parent
	 *            The parent that this view will eventually be attached to.
	 *
	 * @return A newly created view.
	 */
	private View newGroupView(Context context, ViewGroup parent) {
	    LayoutInflater inflater = LayoutInflater.from(context);
	    View view = inflater.inflate(R.layout.groupsl, parent, false);
	    return view;
	}

	/**
	 * Returns the view for a channel group, reusing convertView when possible.
	 *
	 * @param convertView
	 *            The view to populate.
	 *
	 * @return The group view.
	 */
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
	        ViewGroup parent) {
		// Here we use a ViewHolder to hold references to the three TextViews in each row.
	    // If the view is null, it is inflated and the holder is created.
		// Otherwise, the holder is retrieved from the view's tag.

		GroupViewHolder chrHolder = null;
	    if (convertView != null) {
	        chrHolder = (GroupViewHolder) convertView.getTag();
	    } else {
	        convertView = newGroupView(context, parent);
	        chrHolder = new GroupViewHolder();
	        chrHolder.channelView = (TextView)convertView.findViewById(R.id.channelnameT);
	        chrHolder.image_channel = (ImageView)convertView.findViewById(R.id.ChannelImgV);
	        chrHolder.index_txtV=(TextView)convertView.findViewById(R.id.index_txtV);
	        chrHolder.zoneoffset_txtV=(TextView)convertView.findViewById(R.id.zoneoffset);
	        chrHolder.frameLayout=(View)convertView.findViewById(R.id.frameLayout1);
	        convertView.setTag(chrHolder);
	    }
	    // Binding runs for new and recycled rows alike, so every field of the row is reset from
	    // the current group.
	    bindGroupView(groupPosition, chrHolder,convertView);
	    return convertView;
	}

	/**
	 * Binds the channel data of a group to its row views.
	 * @param holder Views of the group row
	 */
	private void bindGroupView(final int groupPosition,GroupViewHolder holder,View convertView) {
		TextView channelView = holder.channelView;
		
		String t = (String) ChannelData.get(groupPosition).get("channelname");
		channelView.setText(t);

		String id = (String) ChannelData.get(groupPosition).get("channelid");
		
		// The logo is looked up by channel name as a PNG file in the data folder.
		String imageUri = "file://" + mPath + File.separator + t +".png";
    		mLoader.displayImage(imageUri, holder.image_channel);	
    		// getindex returns MAXNUMBERCHANNEL when there is no index to show, and the label is then
    		// left empty.
    		int i=db.getindex(id);
    	     
    		
    		// A new listener is attached on each bind so that a recycled row reports its current
    		// group position.
    		holder.frameLayout.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				onClickChannelButton.onClickBackButton(groupPosition);
    				
    			}
    		});
    		
    		if (i!=DataHelper.MAXNUMBERCHANNEL) {holder.index_txtV.setText(String.valueOf(i));} else {holder.index_txtV.setText("");};
    		// The zone offset is a whole number of hours: 3 shows as +3:00 and -2 as -2:00. An
    		// offset of 0 hides the label, so a recycled row does not keep another channel's
    		// label.
    		int r = db.getZoneOffset(id);
    		if (r!=0){
    			String zone;
    			zone = String.format("%+d:00", r);
    			holder.zoneoffset_txtV.setText(zone);
    			holder.zoneoffset_txtV.setVisibility(View.VISIBLE);}else {holder.zoneoffset_txtV.setVisibility(View.GONE);};
    		
	}


	
	// ---------- child view ---------- //

	private View newChildView(Context context, ViewGroup parent) {
	    LayoutInflater inflater = LayoutInflater.from(context);
	    View view = inflater.inflate(R.layout.program_item_row, parent, false);
	    return view;
	}




	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
		// Here we use a ViewHolder to hold references to the views in each row.
		// If the view is null, it is inflated and the holder is created.
		// Otherwise, the holder is retrieved from the view's tag.
		ChildViewHolder chrHolder = null;
	    if (convertView != null) {
	        chrHolder = (ChildViewHolder) convertView.getTag();
	    } else {
	        convertView = newChildView(context, parent);
	        chrHolder = new ChildViewHolder();
	        chrHolder.timeView = (TextView)convertView.findViewById(R.id.time);
	        chrHolder.nameView = (TextView)convertView.findViewById(R.id.name);
	        chrHolder.image_cat = (ImageView)convertView.findViewById(R.id.imgcat);
	        chrHolder.back_btn = (RelativeLayout)convertView.findViewById(R.id.back_btn);
	        chrHolder.bellView = (ImageView)convertView.findViewById(R.id.bellView);
	        chrHolder.progress = (ProgressBar)convertView.findViewById(R.id.progressBar1);
	        convertView.setTag(chrHolder);
	    }
	    
	    // A ParseException from binding is only logged, and the row is returned with whatever
	    // fields were set before the failure.
	    try {
			bindChildView(groupPosition,childPosition, chrHolder,convertView);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    return convertView;
	}

	/**
	 * Binds the program data of a child to its row views.
	 * @param holder Views of the program row
	 * @throws ParseException
	 */
	private void bindChildView(final int groupPosition,final int childPosition ,ChildViewHolder holder,View convertView) throws ParseException {
		boolean bol = false;
		String id = (String) ChannelData.get(groupPosition).get("channelid");
		// Converts hours to milliseconds: an offset of 2 gives 7,200,000 ms, added to every time
		// of this channel's programs.
		int zoneoffset = 1000*60*60*db.getZoneOffset(id);
		long programtime = (long) ProgramData.get(groupPosition).get(childPosition).get("programtime");
		
	        // c renders in the default time zone, and the offset is added on top; with an offset
	        // of +2, a program the device would show at 18:30 appears as 20:30.
	        c.setTimeInMillis(programtime+zoneoffset);
	        s=new StringBuilder();
	        s.append(aFormat.format(c.get(Calendar.HOUR_OF_DAY)));
	        s.append(':');
	        s.append(aFormat.format(c.get(Calendar.MINUTE)));
		
		TextView timeview = holder.timeView;
		timeview.setText(s.toString());
		
		String t = (String) ProgramData.get(groupPosition).get(childPosition).get("programname");
		TextView nameview = holder.nameView;
		nameview.setText(t);
		
		String pat = (String) ProgramData.get(groupPosition).get(childPosition).get("programIMG");
     
		// Category image URI built from the programIMG value.
		mLoader.displayImage(Setupparc.getURItoCategoryImage(context, pat), holder.image_cat);	
     
		holder.back_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickBackButton.onClickBackButton(groupPosition);
			}
		});
		 
		// The stored positions let the scroll-idle pass find this row's data after the row has
		// been recycled.
		holder.groupPosition=groupPosition;
		
		holder.childPosition = childPosition;
		

		// While the list scrolls, the calendar lookup is skipped and deferred to
		// onScrollStateChanged.
		if (!mBusy){
		
			// The bell is shown when the calendar already holds an event built from the remembered
			// title format, the channel name, the program name and the channel index, at this
			// program's shifted start time.
			bol=droidCalendar.EventPresent(workdata.mCalendarID, droidCalendar.setEventValues(title, (String)ChannelData.get(groupPosition).get("channelname"), t, String.valueOf(db.getindex(id))),programtime+zoneoffset);
		
	    	if (bol)  {
	    		holder.bellView.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		holder.bellView.setVisibility(View.INVISIBLE);
	    	}			

		// A null tag marks the bell as resolved, so the idle pass won't query the calendar for it
		// again.
		holder.bellView.setTag(null);
			
		long now = new Date().getTime();
		long programendtime = (long) ProgramData.get(groupPosition).get(childPosition).get("programENDtime");
		
		// The progress bar appears only strictly between start and end. For example, a program
		// from 20:00 to 21:00 with now at 20:15 gives max 3,600,000 and progress 900,000, a
		// quarter full.
		if (now > (programtime+zoneoffset) && now < (programendtime+zoneoffset)) {
			holder.progress.setVisibility(View.VISIBLE);
			// The duration uses the unshifted times, which gives the same difference because both
			// carry the same offset; the int cast holds for durations below Integer.MAX_VALUE ms,
			// about 24.8 days.
			holder.progress.setMax(  (int) (programendtime-programtime)  );
			holder.progress.setProgress( (int) (now-(programtime+zoneoffset)) );
		} else holder.progress.setVisibility(View.INVISIBLE);
		}
			else  {
		// Busy path: the bell is hidden and tagged with the shifted start time still held in c,
		// which the idle pass uses for the deferred lookup; the progress bar waits too.
		holder.bellView.setVisibility(View.INVISIBLE);
		holder.bellView.setTag(c.getTimeInMillis());
		holder.progress.setVisibility(View.INVISIBLE);
		
			
			}

		
	}
	/**
	 * Receives the group position when a program row's back_btn is clicked; it must be set before
	 * rows can be clicked.
	 */
	public void setOnClickBackButtonListener(OnClickBackButton onClickBackButton) {
		this.onClickBackButton = onClickBackButton;
	}
	public void setOnClickChannelButtonListener(OnClickBackButton onClickBackButton) {
		this.onClickChannelButton = onClickBackButton;
	}
	
	/**
	 * Kept in a group row's tag so recycling avoids repeated findViewById calls.
	 */
	private static class GroupViewHolder {
	    public TextView channelView;
	    public ImageView image_channel;
	    public TextView index_txtV;
	    public TextView zoneoffset_txtV;
		public View frameLayout;
	}

	/**
	 * Besides views, it keeps the positions last bound, so the scroll handler can map a visible
	 * row back to its data.
	 */
	private static class ChildViewHolder {
	    public TextView timeView;
	    public TextView nameView;
	    public ImageView image_cat;
	    public RelativeLayout back_btn;
	    public ImageView bellView;
	    public ProgressBar progress;
	    public int childPosition;
	    public int groupPosition;
	}
	 public boolean isChildSelectable(int arg0, int arg1) {
	        return true;
	    }
	
	 /**
	  * True during touch scroll or fling; read by bindChildView to postpone calendar queries.
	  */
	 private boolean mBusy = false;
	 
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
				}
	public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				
				 // Fling and touch scroll both set busy; only idle clears it and triggers the
				 // refresh.
				 case OnScrollListener.SCROLL_STATE_FLING:mBusy=true;
				 break;
				 
				 case OnScrollListener.SCROLL_STATE_IDLE:
					
					mBusy=false;
					
					 int first = view.getFirstVisiblePosition();
					 
					 int count = view.getChildCount();
					 
					 // Only on-screen rows are visited, found through getChildCount and
					 // getChildAt.
					 for (int i=0; i<count; i++) {
					
						 ImageView bell= (ImageView)view.getChildAt(i).findViewById(R.id.bellView);
					 // Rows without a bellView are skipped; for the rest, the tag is treated as a
					 // ChildViewHolder.
					 if (bell!=null) {
						 
						 ChildViewHolder cholder = (ChildViewHolder) view.getChildAt(i).getTag();
						 
						 int groupP=cholder.groupPosition;
						 
						 int childP=cholder.childPosition;

						 long now = new Date().getTime();
							String id = (String) ChannelData.get(groupP).get("channelid");
							int zoneoffset = 1000*60*60*db.getZoneOffset(id);
							long programtime = (long) ProgramData.get(groupP).get(childP).get("programtime")+zoneoffset;
							long programendtime = (long) ProgramData.get(groupP).get(childP).get("programENDtime")+zoneoffset;
							
								// Progress is recomputed for every visible program row, since rows
								// bound while busy had it hidden.
								if (now > (programtime) && now < (programendtime)) {
									cholder.progress.setVisibility(View.VISIBLE);
									cholder.progress.setMax(  (int) (programendtime-programtime)  );
									cholder.progress.setProgress( (int) (now-programtime) );
									
								} else cholder.progress.setVisibility(View.INVISIBLE);
						 
						 
						 // A non-null tag means the bell was bound while busy; the tagged time is
						 // used as the event start instead of recomputing it.
						 if (bell.getTag()!=null) {
						 boolean bol = droidCalendar.EventPresent(workdata.mCalendarID, droidCalendar.setEventValues(title, (String)ChannelData.get(groupP).get("channelname"), (String) ProgramData.get(groupP).get(childP).get("programname"), String.valueOf(db.getindex((String)ChannelData.get(groupP).get("channelid")))),(long) bell.getTag());

					    	if (bol)  {
					    		bell.setVisibility(View.VISIBLE);
					    	} else bell.setVisibility(View.INVISIBLE);	
						 } }
					 } 
					 
					 break;
				 
				 case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:mBusy=true;
					 break;
				} 
	 
	}
}
