/*
 * Feeds a flat ListView with the programs of a single channel, whose id and name are fixed at
 * construction. Each row shows the start time shifted by the channel's zone offset, the program
 * name, a category image, a reminder bell and, for the program on air, a progress bar. The adapter
 * is also the list's scroll listener. During scrolling, rows skip the calendar query; when
 * scrolling stops, the visible rows are revisited to finish it.
 */
package bririrel.blogspot.com.tv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProgramsAdapter extends BaseAdapter  implements OnScrollListener{
	/**
	 * One map per program with the keys programname, programIMG, programtime and programENDtime;
	 * the list position is the row position.
	 */
	private List<Map<String, Object>> mProgram;
	private Context mContext;
	private DataHelper mDb;
	/**
	 * Shared calendar reused on each bind; afterwards it holds the shifted start time that is
	 * later used as the bell tag.
	 */
	private Calendar c  = Calendar.getInstance();
	private CalendarDroid droidCalendar;
	private WorkData workdata;
	private String channelname;
	private String title;
	private String mChannelid;
	private com.nostra13.universalimageloader.core.ImageLoader mLoader;
	private NumberFormat aFormat = NumberFormat.getIntegerInstance();

		public ProgramsAdapter(Context context, DataHelper db, List<Map<String, Object>> Program, String channelID,WorkData wdata,String channelname,ListView list){
       	this.mContext = context;
        this.mProgram = Program;
        this.mDb=db;
		this.mChannelid=channelID;
	    aFormat.setMinimumIntegerDigits(2);
        
        this.workdata=wdata;
        
        title = util.getFormatRememberTitle(context);
		
		droidCalendar=new CalendarDroid(context);
		this.channelname=channelname;
		
		// Makes this adapter receive the scroll state changes that toggle mBusy.
		list.setOnScrollListener(this);
		
 		mLoader=com.nostra13.universalimageloader.core.ImageLoader.getInstance();
 		DisplayImageOptions defaultDisplayImageOptions = new DisplayImageOptions.Builder()  
	    .cacheInMemory(true)  
	    .cacheOnDisc(true) 
	    .displayer(new RoundedBitmapDisplayer(20))   
	    .build();
 		// Reconfigures the process-wide loader singleton with memory and disk caching and corners
 		// rounded with a radius of 20 as defaults.
 		mLoader.init(new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(defaultDisplayImageOptions).build());
		
	}
	
		
		    @Override
		    public int getCount() {
		        return mProgram.size();
		    }

		    @Override
		    public Object getItem(int position) {
		        return mProgram.get(position);
		    }

		    @Override
		    public long getItemId(int position) {
		        // Ids are positions, so they change if the list is reordered.
		        return position;
		    }

		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        ViewHolder viewHolder;
		        if (convertView != null) {
		          viewHolder = (ViewHolder) convertView.getTag();
		        } else {
		          convertView = newView(mContext, parent);
		          viewHolder = new ViewHolder();
		          viewHolder.programname = (TextView) convertView.findViewById(R.id.name);
		          viewHolder.imageProg = (ImageView)convertView.findViewById(R.id.imgcat);
		          viewHolder.index_txtV = (TextView) convertView.findViewById(R.id.time);
				  viewHolder.bellView = (ImageView)convertView.findViewById(R.id.bellView);
				  viewHolder.progress = (ProgressBar)convertView.findViewById(R.id.progressBar1);
		          convertView.setTag(viewHolder);
		        }
		        bindView(position, viewHolder);
		        return convertView;
		      
		    }

		    private View newView(Context context, ViewGroup parent) {
		        LayoutInflater inflater = LayoutInflater.from(context);
		        View view = inflater.inflate(R.layout.program_item_row, parent, false);
		        return view;
		      }
		    


			private void bindView(int pos, ViewHolder holder) {
				
			    // The zone offset is read on each bind, in whole hours.
			    int zoneoffset = mDb.getZoneOffset(mChannelid);
				TextView programnameTV = holder.programname;
		        String text = mProgram.get(pos).get("programname").toString();
		        programnameTV.setText(text);
		        
		        String pat = (String) mProgram.get(pos).get("programIMG");
		    	
		    	
		    	mLoader.displayImage(Setupparc.getURItoCategoryImage(mContext, pat), holder.imageProg);
		    	// Converts the offset from hours to milliseconds; with +1, the start is moved
		    	// 3,600,000 ms later before formatting.
		    	long programtime = (Long) mProgram.get(pos).get("programtime")+zoneoffset*1000*60*60;
		    	c.setTimeInMillis(programtime);
				// Two-digit formatting turns 7 and 5 into 07:05.
				String hh=aFormat.format(c.get(Calendar.HOUR_OF_DAY));
				String mm=aFormat.format(c.get(Calendar.MINUTE));
				TextView programtimeTV = holder.index_txtV;
				
				programtimeTV.setText(hh+":"+mm);
				
		    	boolean bol;
		    	
				// While scrolling, the calendar lookup and the progress bar are postponed to the
				// idle pass.
				if (!mBusy){

			    	// The bell shows when the calendar holds a matching event built from the title
			    	// format, the channel name, the program name and the channel index, at the
			    	// shifted start time.
			    	bol= droidCalendar.EventPresent(workdata.mCalendarID,droidCalendar.setEventValues(
			    														title, 
			    														channelname, 
			    														text, 
			    														String.valueOf(mDb.getindex(mChannelid))
			    									),
			    			
			    							c.getTimeInMillis());

			    	if (bol)  {
			    		holder.bellView.setVisibility(View.VISIBLE);
			    	} else holder.bellView.setVisibility(View.INVISIBLE);	
		    	
				// A null tag tells the idle pass this bell needs no further lookup.
				holder.bellView.setTag(null);
					
				long now = new Date().getTime();
				
				long programendtime = (long) mProgram.get(pos).get("programENDtime")+zoneoffset*1000*60*60;
				
				// The bar shows only strictly between start and end; max is the duration and
				// progress is the elapsed milliseconds. For example, 90 minutes in total with 30
				// elapsed gives a bar one third full.
				if (now > (programtime) && now < (programendtime)) {
					holder.progress.setVisibility(View.VISIBLE);
					holder.progress.setMax(  (int) (programendtime-programtime)  );
					holder.progress.setProgress( (int) (now-programtime) );
				} else holder.progress.setVisibility(View.INVISIBLE);
				}
					else  {
				holder.bellView.setVisibility(View.INVISIBLE);
				// c still holds this row's shifted start time, saved here for the deferred lookup.
				holder.bellView.setTag(c.getTimeInMillis());
				holder.progress.setVisibility(View.INVISIBLE);
				
					
				}
				
			}
			
			
			 private static class ViewHolder {
				    public TextView programname;
				    public ImageView imageProg;
				    public TextView index_txtV;
					public ImageView bellView;
					public ProgressBar progress;
			 }
			 
		/**
		 * Set during touch scroll and fling, and cleared on idle.
		 */
		private boolean mBusy = false;
			 
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
								int visibleItemCount, int totalItemCount) {
					}
		public void onScrollStateChanged(AbsListView view, int scrollState) {
					switch (scrollState) {
					
					 case OnScrollListener.SCROLL_STATE_FLING:mBusy=true;
					 break;
					 
					 case OnScrollListener.SCROLL_STATE_IDLE:
						
						mBusy=false;
						
						 int first = view.getFirstVisiblePosition();
						 
						 int count = view.getChildCount();
						 // Visible row i is matched to mProgram entry first+i, which relies on row
						 // order following adapter positions.
						 for (int i=0; i<count; i++) {
						 ImageView bell= (ImageView)view.getChildAt(i).findViewById(R.id.bellView);
						 ProgressBar pr =  (ProgressBar)view.getChildAt(i).findViewById(R.id.progressBar1);
						 // Only bells tagged while busy are queried; rows bound while idle keep
						 // their current bell.
						 if (bell.getTag()!=null) {
							 
							 boolean bol = droidCalendar.EventPresent(workdata.mCalendarID,droidCalendar.setEventValues(
									 								title, 
									 								channelname,
						    			
									 								mProgram.get(first+i).get("programname").toString(), 
									 								String.valueOf(mDb.getindex(
									 												mChannelid
									 										   )
									 									)
						    									),	
						    								(long) bell.getTag()
						    		);

						    	if (bol)  {
						    		bell.setVisibility(View.VISIBLE);
						    	} else bell.setVisibility(View.INVISIBLE);	

							 } 

								// Progress is recomputed for every visible row, covering rows
								// hidden while busy and rows whose elapsed time has moved on.
								long now = new Date().getTime();
							
								int zoneoffset = mDb.getZoneOffset(mChannelid);
								long programendtime = (long) mProgram.get(first+i).get("programENDtime")+zoneoffset*1000*60*60;
								long programtime = (long) mProgram.get(first+i).get("programtime")+zoneoffset*1000*60*60;
								if (now > (programtime) && now < (programendtime)) {
									pr.setVisibility(View.VISIBLE);
									pr.setMax(  (int) (programendtime-programtime)  );
									pr.setProgress( (int) (now-programtime) );
								} else pr.setVisibility(View.INVISIBLE);
							 
							} 
						 
						 break;
					 
					 case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:mBusy=true;
						 break;
					} 
		 
		 
		 }
}
