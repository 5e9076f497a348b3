/*
 * Shows one channel's program schedule, taken from the shared util.programData list at
 * util.current_index_channel, under a header with the channel's name, logo, time-zone offset and
 * index. Channel details come from the host activity's intent in onAttach or from init.
 * onActivityCreated binds the views and builds the adapter once workdata is known. A tap opens the
 * program viewer. A long press stores the row in position and shows a menu dialog whose choice
 * onClick handles by its index, so that field links the two callbacks.
 */
package bririrel.blogspot.com.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

import bririrel.blogspot.com.tv.activities.SearchActivity;
import bririrel.blogspot.com.tv.activities.ViewerProgramActivity;

public class ListProgramFragment extends Fragment implements  android.widget.AdapterView.OnItemClickListener, android.content.DialogInterface.OnClickListener, android.widget.AdapterView.OnItemLongClickListener{
	  /**
	   * Menu entry for the long-press dialog: toString returns the label so the ArrayAdapter shows
	   * it, and icon is a drawable id drawn beside it.
	   */
	  private static class Item
	    {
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
	    private ListView gridlayout;
	    private WorkData workdata;
	    private DataHelper db;
	    /**
	     * Set only when onCreate restores a bundle containing workdata; onSaveInstanceState writes
	     * state only while it is true, which also guarantees mDate is non-null there.
	     */
	    private boolean flg_end_load=false;
	    protected static final int DIALOG_CLICKPROG = 43;
	    /**
	     * Shared calendar used by the share branch of onClick to split start and end times into
	     * hour and minute.
	     */
	    private Calendar c=Calendar.getInstance();
	    private Date mDate;
	    private  TextView channel_Txt, zoneoffset_txt, index_txtV;
	    private  ImageView imgchannel;
	    private   String channelimg, channelname, channelid;
	    private  View title_panel;
	    private   View loadingLayout, channelPanel;
	    private TextView empty;
	    private  Mod mMod;
	    /**
	     * Row index set by onItemClick and onItemLongClick; onClick reads it to know which program
	     * the chosen dialog action applies to.
	     */
	    private int position;
	    private int mPosition;
	    public enum Mod {empty, loading, listlayout}
	    @Override
		public void onAttach(android.app.Activity activity){
	    	super.onAttach(activity);
	    	// Keeps this instance across configuration changes so channel fields and workdata
	    	// survive without being reloaded.
	    	setRetainInstance(true);
	    	db=new DataHelper(activity);
	    	// Runs after any earlier init call, so the intent extras (null when a key is absent)
	    	// replace the values init stored.
	    	Intent intent = activity.getIntent();
	    	if (intent!=null){
	    		channelid=intent.getStringExtra("channelid");
	    		channelname=intent.getStringExtra("channelname");
	    		channelimg=intent.getStringExtra("channelimg");
	    		workdata=intent.getParcelableExtra("workdata");
	    	}
	    }
	    @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	    {
	        return (LinearLayout)inflater.inflate(R.layout.listprogram_fragment, container, false);
	    }
	    @Override
		public void onActivityCreated(Bundle savedInstanceState)
	    {
	        super.onActivityCreated(savedInstanceState);
	        View startup_layout = getView();
	        empty = (TextView)startup_layout.findViewById(R.id.empty);
			gridlayout = (ListView) startup_layout.findViewById(R.id.listView);
			gridlayout.setOnItemClickListener(this);
			gridlayout.setOnItemLongClickListener(this);
			loadingLayout = startup_layout.findViewById(R.id.loadingLayout);
			channelPanel = startup_layout.findViewById(R.id.linearLayout2);
			// Starts in loading mode so the spinner shows until SetAdapter picks list or empty
			// mode.
			setEnabledControls(Mod.loading);
			channel_Txt=(TextView) startup_layout.findViewById(R.id.channelname);
			channel_Txt.setText(channelname);
			imgchannel=(ImageView) startup_layout.findViewById(R.id.ChannelImgV);
			zoneoffset_txt=(TextView) startup_layout.findViewById(R.id.zoneoffset);
			index_txtV=(TextView) startup_layout.findViewById(R.id.index_txtV);
			title_panel=startup_layout.findViewById(R.id.linearLayout2);
			// Without workdata the fragment stays in loading mode until SetAdapter is called from
			// outside.
			if (workdata != null) {
				SetAdapter(channelid);
			}
	    }
	    /**
	     * Fills the header and builds the list from the shared program data. The logo is read from
	     * "<data path>/<channelname>.png"; a missing or undecodable file leaves the image
	     * unchanged. The list is built only when current_index_channel is a valid index into
	     * util.programData; otherwise empty mode is shown.
	     */
	    public void SetAdapter(String channelid) {
			channel_Txt.setText(channelname);
			String imgname= Setupparc.GetPathToData(getActivity()) + File.separator + channelname + ".png";
			Bitmap bm=BitmapFactory.decodeFile(imgname);
			if (bm!=null) imgchannel.setImageBitmap(bm);
			// Offset in whole hours, used both to shift program times for the scroll search and
			// for the "+N:00" label below.
			int zoneoffset=db.getZoneOffset(channelid);
			if (util.programData.size()>0 && util.current_index_channel>=0 && util.programData.size()>util.current_index_channel){
				setEnabledControls(Mod.listlayout);
				gridlayout.setAdapter(new ProgramsAdapter(getActivity(), db ,util.programData.get(util.current_index_channel), channelid, workdata, channelname, gridlayout));
			//scroll to current program
				Date now=new Date();
				long nows=now.getTime();
				int sizes=util.programData.get(util.current_index_channel).size();
				for (int i = 0; i < sizes; i++) {
					long pstart=Long.valueOf((Long) util.programData.get(util.current_index_channel).get(i).get("programtime"));
					// Hours to milliseconds: an offset of 3 gives 3*1000*60*60 = 10,800,000 ms.
					long zd=zoneoffset*1000*60*60;
					long pend=Long.valueOf((Long) util.programData.get(util.current_index_channel).get(i).get("programENDtime"))+zd;
					// Picks the first program whose shifted window strictly contains now; with
					// stored times 10:00–11:00 and offset +2, the row matches from 12:00 to 13:00
					// in that time base. No match means no scroll.
					if (nows>pstart+zd && nows<pend ) {
						final int ind=i;
						// Posted so the scroll runs after the list view has taken the new adapter
						// and laid out its rows.
						gridlayout.post(new Runnable() {    
					        public void run() {
					        	gridlayout.smoothScrollToPosition(ind);
					        }});
						break;
					}
				}
			}
			else setEnabledControls(Mod.empty);
			// "%+d" always prints a sign: 3 gives "+3:00", -5 gives "-5:00"; a zero offset hides
			// the label instead.
			if (zoneoffset!=0){ zoneoffset_txt.setText(String.format("%+d:00", zoneoffset)); 
				zoneoffset_txt.setVisibility(View.VISIBLE); }
			else zoneoffset_txt.setVisibility(View.GONE);
			int getindex=db.getindex(channelid);
			// MAXNUMBERCHANNEL is treated as "no index" and displayed as blank. The same rule is used
			// for the calendar event in onClick.
			index_txtV.setText(getindex==DataHelper.MAXNUMBERCHANNEL?"":String.valueOf(getindex));
			// title_panel and channelPanel are the same view; when the fragment manager holds a
			// fragment in R.id.channelboard the header is hidden here, after setEnabledControls
			// has already run.
			if (getFragmentManager().findFragmentById(R.id.channelboard)!=null) title_panel.setVisibility(View.GONE);
	  	}
	    /**
	     * Switches among three view states: empty message, loading spinner, or list plus header.
	     * Exactly one of empty, loading or list is visible in each mode, and mMod records the mode
	     * for getCurrentMod.
	     */
	    public void setEnabledControls(Mod mod){
	    	mMod=mod;
	    	if (mMod==Mod.empty) {
	    		empty.setVisibility(View.VISIBLE);
	    		gridlayout.setVisibility(View.INVISIBLE);
	    		loadingLayout.setVisibility(View.GONE);
	    		channelPanel.setVisibility(View.INVISIBLE);
	    	}
	    	else if (mMod==Mod.loading) {
	    		empty.setVisibility(View.GONE);
				gridlayout.setVisibility(View.INVISIBLE);
	    		loadingLayout.setVisibility(View.VISIBLE);
	    		channelPanel.setVisibility(View.INVISIBLE);
	    	}
	    	else if (mMod==Mod.listlayout) {
	    		empty.setVisibility(View.GONE);
				gridlayout.setVisibility(View.VISIBLE);
	    		loadingLayout.setVisibility(View.GONE);
	    		channelPanel.setVisibility(View.VISIBLE);
	    	}
	    }
	    @Override
		public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // A bundle holding the saved position, date and workdata replaces the intent values; a
	        // bundle without them (nothing was saved on a first run) keeps the intent's workdata.
	        if (savedInstanceState != null && savedInstanceState.containsKey("workdata")) {
	        	flg_end_load=true;
	        	mPosition = savedInstanceState.getInt("mPosition");
	        	mDate = new Date(savedInstanceState.getLong("mDate"));
	        	workdata = savedInstanceState.getParcelable("workdata");
	        }
	      }
	    public void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	        if (flg_end_load) {
	        	outState.putInt("mPosition", mPosition);
	        	outState.putLong("mDate", mDate.getTime());
	            outState.putParcelable("workdata", workdata);
	        }
	      }
	    public void invalidateViews() {
			gridlayout.invalidateViews();
		}
	    @Override
		public void onDestroy() {
	    	super.onDestroy();
	    }
		public WorkData getWorkData(){
			return workdata;
		}
	    public void setWorkData(WorkData workdata){
	    	this.workdata=workdata;
	    }
	    public Mod getCurrentMod(){
	    	return mMod;
	    }
		/**
		 * Only puts the view back into loading mode; the adapter is not rebuilt here, and a later
		 * SetAdapter call chooses list or empty mode.
		 */
		public void Reload() {
			setEnabledControls(Mod.loading);
		}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		this.position=position;
		Intent intent = new Intent();
		intent.setClass(getActivity() , ViewerProgramActivity.class);
		intent.putExtra("workdata", workdata);
		intent.putExtra("programname", (String)util.programData.get(util.current_index_channel).get(this.position).get("programname"));
		intent.putExtra("programID", (String)util.programData.get(util.current_index_channel).get(this.position).get("programID"));
		intent.putExtra("programIMG", (String)util.programData.get(util.current_index_channel).get(this.position).get("programIMG"));
		intent.putExtra("programtime", (Long)util.programData.get(util.current_index_channel).get(this.position).get("programtime"));
		intent.putExtra("channelimg", channelimg);
		intent.putExtra("channelname", channelname);
		intent.putExtra("channelid", channelid);
		intent.putExtra("ENDTIME", (Long)util.programData.get(util.current_index_channel).get(this.position).get("programENDtime"));
		// Started through the activity with request code 90, so the result goes to the activity's
		// onActivityResult rather than this fragment's.
		getActivity().startActivityForResult(intent, 90);
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Long ss;
		Date d=mDate;
		switch (which) {
		case 0: Intent intent = new Intent();intent.setClass(getActivity(), ViewerProgramActivity.class);intent.putExtra("workdata", workdata);intent.putExtra("programname", (String)util.programData.get(util.current_index_channel).get(this.position).get("programname"));intent.putExtra("programID", (String)util.programData.get(util.current_index_channel).get(this.position).get("programID"));intent.putExtra("programIMG", (String)util.programData.get(util.current_index_channel).get(this.position).get("programIMG"));intent.putExtra("programtime", (Long)util.programData.get(util.current_index_channel).get(this.position).get("programtime"));intent.putExtra("channelimg", channelimg);intent.putExtra("channelname", channelname);intent.putExtra("channelid", channelid);intent.putExtra("ENDTIME", (Long)util.programData.get(util.current_index_channel).get(this.position).get("programENDtime"));getActivity().startActivityForResult(intent, 90);
			break;
		// Builds plain text for a share chooser: name, channel, then "start - end" times shifted
		// by the zone offset, with an unpadded hour and a two-digit minute (9:05 - 10:30), then
		// the start date as "dd MMMM, EEEEE.".
		case 1: Intent intent1 = new Intent(Intent.ACTION_SEND);intent1.setType("text/plain");StringBuilder s=new StringBuilder(getString(R.string.name)+": ").append(util.programData.get(util.current_index_channel).get(this.position).get("programname")).append(". ").append(System.getProperty("line.separator")).append(getString(R.string.channel)+": ").append(channelname).append(". ").append(System.getProperty("line.separator")).append(getString(R.string.time)+": ");int zoneoffsetId=db.getZoneOffset(channelid)*1000*60*60;ss=zoneoffsetId+(Long) util.programData.get(util.current_index_channel).get(this.position).get("programtime");Date start=new Date(ss);d=start;c.setTime(d);s.append(c.get(Calendar.HOUR_OF_DAY)).append(':').append(String.format("%02d", c.get(Calendar.MINUTE))).append(" - ");ss=zoneoffsetId+(Long) util.programData.get(util.current_index_channel).get(this.position).get("programENDtime");d=new Date(ss);c.setTime(d);intent1.putExtra(Intent.EXTRA_TEXT,s.append(c.get(Calendar.HOUR_OF_DAY)).append(':').append(String.format("%02d", c.get(Calendar.MINUTE))).append(System.getProperty("line.separator")).append(getString(R.string.date)+": ").append(DateFormat.format("dd MMMM, EEEEE. ", start).toString()).toString());getActivity().startActivity(Intent.createChooser(intent1, getString(R.string.share)));
			break;
		case 2: Intent intent2 = new Intent(getActivity().getApplicationContext(), SearchActivity.class);intent2.putExtra(SearchManager.QUERY, (String) util.programData.get(util.current_index_channel).get(this.position).get("programname"));intent2.setAction(Intent.ACTION_SEARCH);getActivity().startActivity(intent2);
			break;
		// Toggles a calendar reminder. The presence check and the deletion use the same title from
		// setEventValues and the same shifted start, so an event is found again only if the title
		// format, channel, program name and index are unchanged. When no event matches, a new one
		// is added, with its toast skipped when getFlagIntent reports true.
		case 3: CalendarDroidEvent e=new CalendarDroidEvent();CalendarDroid o=new CalendarDroid(getActivity());e.channelname=channelname;e.programname=(String) util.programData.get(util.current_index_channel).get(this.position).get("programname");int zoneoffsetId2=db.getZoneOffset(channelid)*1000*60*60;ss=zoneoffsetId2+(Long) util.programData.get(util.current_index_channel).get(this.position).get("programtime");int getindex=db.getindex(channelid);e.indexchannel=getindex==DataHelper.MAXNUMBERCHANNEL?"":String.valueOf(getindex);ss=zoneoffsetId2+(Long) util.programData.get(util.current_index_channel).get(this.position).get("programENDtime");e.calID=workdata.mCalendarID;e.end=ss;ss=zoneoffsetId2+(Long) util.programData.get(util.current_index_channel).get(this.position).get("programtime");e.start=ss;if (o.EventPresent(workdata.mCalendarID, o.setEventValues(util.getFormatRememberTitle(getActivity()), e.channelname, e.programname, e.indexchannel), e.start)){if (o.DeleteEvent(workdata.mCalendarID, o.setEventValues(util.getFormatRememberTitle(getActivity()), e.channelname, e.programname, e.indexchannel), e.start)) {Toast.makeText(getActivity(), getString(R.string.delete_event_ok) , Toast.LENGTH_LONG).show();gridlayout.invalidateViews();}} else {if (o.SetFormatedEvent(getActivity(), e)) {	if(!o.getFlagIntent()) Toast.makeText(getActivity(), getString(R.string.eventadded) , Toast.LENGTH_LONG).show();}
			// Redraws the rows after the add attempt so any per-row marker computed by the adapter
			// can reflect the new event.
			gridlayout.invalidateViews();}
			break;
		// Passes the program name as the query of a general web search intent.
		case 4: Intent intent5 = new Intent(Intent.ACTION_WEB_SEARCH);intent5.putExtra(SearchManager.QUERY, (String) util.programData.get(util.current_index_channel).get(this.position).get("programname"));getActivity().startActivity(intent5);
			break;
		default:
			break;
		}
	}
	/**
	 * Sets the channel fields and workdata directly; onAttach may overwrite them afterwards from
	 * the activity's intent.
	 */
	public void init(String channelid, String channelimg, WorkData w, String channelName) {
		this.channelid=channelid;
		this.channelname=channelName;
		this.channelimg=channelimg;
		this.workdata=w;
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int value, long id) {
		this.position=value;
		String[] items=getResources().getStringArray(R.array.clickprog);
		// items[2] from the resource array is skipped, which is why onClick's indices do not match
		// the resource indices.
		final Item[] item={
	            new Item(items[0], R.drawable.preview_icon),
	            new Item(items[1], R.drawable.send_icon),
	            new Item(items[3], R.drawable.repeat_icon),
	            new Item(items[4], R.drawable.alarm_icon),
	            new Item(items[5], R.drawable.xmag) 	       
		};
		ArrayAdapter<Item> adapter =  new ArrayAdapter<Item>(getActivity() , android.R.layout.select_dialog_item, android.R.id.text1, item){
	        public View getView(int position, View convertView, ViewGroup parent) 
	        {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                textView.setCompoundDrawablesWithIntrinsicBounds(item[position].icon ,0 ,0 ,0 );
                // Converts 5 dp to pixels with rounding: at density 2.0 this is (int)(10 + 0.5) =
                // 10.
                int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                textView.setCompoundDrawablePadding(dp5);
                return view;
	        }
	    };
		long ss=(Long) util.programData.get(util.current_index_channel).get(this.position).get("programtime")+db.getZoneOffset(channelid)*1000*60*60;
		Calendar c=Calendar.getInstance();
		c.setTimeInMillis(ss);
		// Minimum two integer digits pads hours and minutes, so the title reads like "09:05 -
		// 10:30 Name".
		NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setMinimumIntegerDigits(2);
        String H=nf.format(c.get(Calendar.HOUR_OF_DAY));
        String M=nf.format(c.get(Calendar.MINUTE));
		ss=(Long) util.programData.get(util.current_index_channel).get(this.position).get("programENDtime")+db.getZoneOffset(channelid)*1000*60*60;
		c.setTimeInMillis(ss);
		String H2=nf.format(c.get(Calendar.HOUR_OF_DAY));
        String M2=nf.format(c.get(Calendar.MINUTE));
		String Title=(String) util.programData.get(util.current_index_channel).get(this.position).get("programname");
	    AlertDialog.Builder build= new AlertDialog.Builder(getActivity());
	    // The dialog icon is chosen from the program's programIMG value, and this fragment is the
	    // click listener, so a choice reaches onClick with the entry's index.
	    build.setIcon(Setupparc.getCategoryImageId((String) util.programData.get(util.current_index_channel).get(this.position).get("programIMG"))).setTitle(H+":"+M+" - "+H2+":"+M2+" "+Title).setAdapter(adapter,this).create().show();
	    return true;
	}
}
