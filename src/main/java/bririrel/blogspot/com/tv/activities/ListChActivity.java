/*
 * Lets the user edit a list of channels received from the launching intent: set each channel's
 * index or time-zone offset through a numeric input dialog, set one offset for every checked
 * channel, select or deselect all, and search by name. The channels come from the intent extras on
 * first start, sorted by index, or from saved state after recreation. SetupChannelAdapter shows
 * them and calls back through OnClickBackButton and OffsetClick, and each dialog answer returns to
 * onInputNewValue, which writes to DataHelper at once. Typing in the search field runs a
 * SearchSetupChThread that reports to mProgressHandler, and that thread is handed across
 * configuration changes. onBackPressed returns the edited list and both flags under the result
 * code read from the "list" extra.
 */
package bririrel.blogspot.com.tv.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import bririrel.blogspot.com.tv.DataHelper;
import bririrel.blogspot.com.tv.OffsetClick;
import bririrel.blogspot.com.tv.OnClickBackButton;
import bririrel.blogspot.com.tv.R;
import bririrel.blogspot.com.tv.SearchSetupChThread;
import bririrel.blogspot.com.tv.SetupChannel;
import bririrel.blogspot.com.tv.SetupChannelAdapter;
import bririrel.blogspot.com.tv.fragments.DialogInputNumber;
import bririrel.blogspot.com.tv.util;

public class ListChActivity extends FragmentActivity implements OnClickBackButton, OffsetClick,DialogInputNumber.onInputNumberListener
{
	private DataHelper									db;
	/**
	 * Set to true by select/deselect all and by single-channel index or offset edits, then handed
	 * back to the caller in onBackPressed and kept in saved state.
	 */
	private boolean										flg_save	= false;
	/**
	 * Each dialog gets one of these three keys as "key", and onInputNewValue receives it back to
	 * decide which edit to apply.
	 */
	private static final int							CHANGE_INDEX= 2;
	private static final int							CHANGE_OFFSETZONE= 4;
	private static final int							CHANGE_OFFSETZONE_ALL= 6;
	private AutoCompleteTextView						search_editTxt;
	/**
	 * RESULT is the "list" extra, passed unchanged to setResult as the result code.
	 */
	private	int 										index,RESULT;
	/**
	 * Row position of the last row whose index or offset button was pressed; onInputNewValue
	 * applies single-channel edits to this row.
	 */
	private int 										current_index;
	private ArrayList<SetupChannel>						channels;
	private SetupChannelAdapter							cbla;
	private SearchSetupChThread 						mSearchcodeThread;
	private ListView 									listview;
	/**
	 * Gets the message a finished search sends: it hides the spinner, then scrolls to the found
	 * row, or shows a toast when the position is -1.
	 */
	private Handler mProgressHandler = new Handler()
	{
		
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			setProgressBarIndeterminateVisibility(false);
			if (mSearchcodeThread.position!=-1)
			{
				Runnable doPost = new Runnable() 
				{ 
		            public void run() 
		            { 
		            	listview.setSelection(mSearchcodeThread.position);
		            } 
		        }; 
		        // Posting queues the scroll on the list's message queue, behind work already
		        // queued there.
		        listview.post(doPost); 
			}
			else
				Toast.makeText(ListChActivity.this, getString(R.string.nosearch), Toast.LENGTH_SHORT).show();
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate so that it is in effect when the views are
		// created.
		util.applySharedTheme(this);
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
		setContentView(R.layout.listchactivity);
		listview = (ListView) findViewById(R.id.channels_listView);
		boolean flg_change=false;
		String search_str=null;
		Bundle extrabundle =getIntent().getExtras();
		// The extras are read on every creation, including after a restore, because the launching
		// intent is kept.
		RESULT=extrabundle.getInt("list");
		
		if (savedInstanceState != null)
        {
			// The saved list is the adapter's list, which already carries the user's edits and
			// order, so it is not sorted again.
			channels=savedInstanceState.getParcelableArrayList("rez_list");
			flg_save=savedInstanceState.getBoolean("flg_save");
			flg_change=savedInstanceState.getBoolean("flg_change");
			search_str=savedInstanceState.getString("search_txt");
			// A dialog left open before recreation survives in the fragment manager; this makes
			// the new instance its listener so that its answer is still handled.
			DialogInputNumber df=(DialogInputNumber)getSupportFragmentManager().findFragmentByTag("mDialogInputNumber");
            if (df!=null)
            	df.setOnClickListener(this);
        }
        else
        {
		channels=(ArrayList<SetupChannel>) extrabundle.getParcelable(getPackageName()+"channels");
		// A fresh list is put in index order once, at first start.
		Collections.sort(channels, SetupChannel.indexComparator);
        }
        db = new DataHelper(this);
		cbla= new SetupChannelAdapter(this,channels,db);
		// From here on, the adapter owns flg_change, and onBackPressed and onSaveInstanceState
		// read it back from cbla.
		cbla.flg_change=flg_change;
		cbla.setOnClickBackButtonListener(this);
		cbla.setOnClickOffsetButtonListener(this);
		// Lets focusable views inside the rows, such as the index and offset buttons, receive
		// focus.
		listview.setItemsCanFocus(true); 
        listview.setAdapter(cbla);
        
        search_editTxt=(AutoCompleteTextView)findViewById(R.id.search_editTxt);
        String[] ss= new String[channels.size()];
        // The suggestion names follow list order, so this array must be rebuilt whenever the list
        // is re-sorted.
        for (int i=0; i<channels.size();i++) ss[i]= channels.get(i).name;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,ss);
		adapter.setDropDownViewResource(android.R.layout.select_dialog_item);
		search_editTxt.setAdapter(adapter);
		// search thread status: 0 - idle, 1 - running, 2 - finished
		search_editTxt.addTextChangedListener(new TextWatcher() 
		{
			private String oldvalue;
			@Override
			public void afterTextChanged(Editable s) 
			{
				if (channels.size()==0) return;
				setProgressBarIndeterminateVisibility(true);
				// The query is lowercased before any thread sees it.
				String mycode=s.toString().toLowerCase();
				
				// Emptying the field stops a running search, returns to the top and hides the
				// spinner, with no new thread.
				if (s.toString().equals(""))
				{
					if (mSearchcodeThread!=null && mSearchcodeThread.GetStatus()==SearchSetupChThread.STATE_RUNNING)
						mSearchcodeThread.StopThread();
					listview.setSelection(0);
					setProgressBarIndeterminateVisibility(false);
					return;
				}
				// If the new text extends the previous one, the current search is reused. For
				// example, going from "ne" to "new" gives a running thread the new code, or starts
				// a new thread from a finished one's position. Going from "new" to "ne" does not
				// extend the old text, so it falls through to a fresh search.
				if (oldvalue==null)
					oldvalue=mycode;
				else
				{
					if (mycode.startsWith(oldvalue))
					{
						oldvalue=mycode;
						if (mSearchcodeThread!=null && mSearchcodeThread.GetStatus()==SearchSetupChThread.STATE_RUNNING)
						{
							mSearchcodeThread.setCode(mycode);
							return;
						}
						if (mSearchcodeThread!=null && mSearchcodeThread.GetStatus()==SearchSetupChThread.STATE_DONE)
						{
							int pos=mSearchcodeThread.position;
							mSearchcodeThread=new SearchSetupChThread(mProgressHandler, mycode, channels);
							mSearchcodeThread.position=pos;
							mSearchcodeThread.start();
							return;
						}
					}
				}
				
				
				// This is the fallback for the first query, for text that does not extend the last
				// one, and for a thread in any other state: a running thread is stopped and a new
				// thread is started.
				if (mSearchcodeThread!=null && mSearchcodeThread.GetStatus()==SearchSetupChThread.STATE_RUNNING)
					mSearchcodeThread.StopThread();
				oldvalue=mycode;
				mSearchcodeThread=new SearchSetupChThread(mProgressHandler, mycode, channels);
				mSearchcodeThread.start();				
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {	}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {	}
		});		
		
		// A search thread kept across a configuration change is reattached to this instance's
		// handler and its state redrawn: STATE_DONE shows the result, STATE_RUNNING shows the spinner
		// again, and an unknown status stops and drops it.
		final Object data = getLastCustomNonConfigurationInstance();
		if (data!=null)
		{
			mSearchcodeThread=(SearchSetupChThread)data;
			mSearchcodeThread.HandlerOfCaller=mProgressHandler;
			switch (mSearchcodeThread.GetStatus())
			{
				
			case SearchSetupChThread.STATE_DONE:
			{
				if (mSearchcodeThread.position!=-1)
					listview.setSelection(mSearchcodeThread.position);
				else
					Toast.makeText(this, getString(R.string.nosearch), Toast.LENGTH_SHORT).show();
				break;
			}
			case SearchSetupChThread.STATE_NOT_STARTED:
			{
				break;
			}				
			case SearchSetupChThread.STATE_RUNNING:
			{
				setProgressBarIndeterminateVisibility(true);
				break;
			}			
			default:
			{
				mSearchcodeThread.StopThread();
				mSearchcodeThread=null;
				break;
			}
			}

		}
		
		// Setting the restored text fires the watcher above. Because oldvalue starts as null, it
		// starts a fresh search and stops any running thread that was reattached.
		if (search_str!=null) search_editTxt.setText(search_str);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    super.onCreateOptionsMenu(menu); 
	    MenuInflater mi = getMenuInflater();
	    mi.inflate(R.menu.ch_sel_menu, menu);
	    return true;
	}	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	        case R.id.selectallitem:
	        	cbla.selectAll();
	        	// selectAll and deselectAll change the checked flags, so the visible rows are
	        	// redrawn.
	        	listview.invalidateViews();
				flg_save=true;
	            break;
	        case R.id.deselectallitem:
	        	cbla.deselectAll();
	        	listview.invalidateViews();
				flg_save=true;
	            break;
	        case R.id.select_offset_all:
	    		// Opens the shared dialog with 0, signed input and key CHANGE_OFFSETZONE_ALL; the
	    		// answer is applied to every checked channel.
	    		DialogInputNumber m= new DialogInputNumber();
	    		Bundle ba=new Bundle();
	    		ba.putInt("value", 0);
	    		ba.putInt("input_type", InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
	    		ba.putString("title", getString(R.string.zoneoffset_all));
	    		ba.putInt("key", CHANGE_OFFSETZONE_ALL);
	    		m.setArguments(ba);
	    		m.setOnClickListener(this);
	    		m.show(getSupportFragmentManager(), "mDialogInputNumber");
	            break;
	    }
	    return false;
	}	
	@Override
	public void onBackPressed()
	{
		Intent data=new Intent();
	    Bundle extrabundle = new Bundle();
		// The result is set before super.onBackPressed finishes the activity, so the caller
		// receives it.
		extrabundle.putParcelableArrayList(getPackageName()+"channels", cbla.mChannelList);
		extrabundle.putBoolean("flg_save", flg_save);
		extrabundle.putBoolean("flg_change", cbla.flg_change);
		data.putExtras(extrabundle);
		setResult(RESULT, data);		
		super.onBackPressed();
	}		

	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		if (mSearchcodeThread != null)
		{
			// The handler of the instance being destroyed is cleared before the thread is handed
			// over, and the next onCreate sets the new one.
			mSearchcodeThread.HandlerOfCaller = null;
			return mSearchcodeThread;
		}
		return super.onRetainCustomNonConfigurationInstance();
	}	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreate; "index" is written here but onCreate
		// does not read it.
		outState.putParcelableArrayList("rez_list", cbla.mChannelList);
		outState.putInt("index", index);
		outState.putBoolean("flg_save", flg_save);
		outState.putBoolean("flg_change", cbla.flg_change);
		outState.putString("search_txt", search_editTxt.getText().toString());
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}	
	@Override
	public void onClickBackButton(int position) 
	{
		// The position is kept for onInputNewValue, which applies the dialog's answer to this row.
		current_index=position;
		DialogInputNumber m= new DialogInputNumber();
		Bundle b=new Bundle();
		cbla.db.getindex(((SetupChannel) cbla.getItem(current_index)).id);
		b.putInt("value", 0);
		b.putInt("key", CHANGE_INDEX);
		b.putInt("input_type", InputType.TYPE_CLASS_NUMBER);
		b.putString("title", getString(R.string.input_index_channel));
		m.setArguments(b);
		m.setOnClickListener(this);
		m.show(getSupportFragmentManager(), "mDialogInputNumber");
	}
	@Override
	public void onOffsetButton(int position) 
	{
		current_index=position;
		// The dialog opens with the offset stored in DataHelper, and signed input allows negative
		// offsets.
		int offset=cbla.db.getZoneOffset(((SetupChannel) cbla.getItem(current_index)).id);
		DialogInputNumber m= new DialogInputNumber();
		Bundle ba=new Bundle();
		ba.putInt("value", offset);
		ba.putInt("key", CHANGE_OFFSETZONE);
		ba.putInt("input_type", InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);
		ba.putString("title", getString(R.string.zoneoffset));
		m.setArguments(ba);
		m.setOnClickListener(this);
		m.show(getSupportFragmentManager(), "mDialogInputNumber");
	}
	@Override
	public void onInputNewValue(int key, String new_index) 
	{
		if (key==CHANGE_INDEX)
		{
			// A non-empty answer sets the index, marks the channel checked and stores it. The list
			// is then re-sorted so its order follows the indexes, which also changes which channel
			// current_index points to. Text that is out of int range makes Integer.valueOf throw
			// NumberFormatException.
			if (new_index.length()!=0)
			{
				int code = Integer.valueOf(new_index);
				cbla.mChannelList.get(current_index).index=code;
				cbla.mChannelList.get(current_index).checked=true;
				cbla.db.insert_index(((SetupChannel) cbla.getItem(current_index)).id, code);	
			
        	  Collections.sort(cbla.mChannelList, SetupChannel.indexComparator);
        	  cbla.notifyDataSetChanged();
      		String[] ss= new String[channels.size()];
      		for (int i=0; i< cbla.mChannelList.size();i++) ss[i]= cbla.mChannelList.get(i).name;
      		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,ss);
      		adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
      		search_editTxt.setAdapter(adapter);
			}
			else
			{
				// Clearing the index stores MAXNUMBERCHANNEL, which puts the channel after those with
				// lower indexes when sorted by index.
				cbla.mChannelList.get(current_index).index=DataHelper.MAXNUMBERCHANNEL;
				// The stored index is removed from the database as well.
				cbla.db.deleteIndex(cbla.mChannelList.get(current_index).id);
	        	  Collections.sort(cbla.mChannelList, SetupChannel.indexComparator);
	        	  cbla.notifyDataSetChanged();
				  String[] ss= new String[channels.size()];
				  for (int i=0; i< cbla.mChannelList.size();i++) ss[i]= cbla.mChannelList.get(i).name;
				  ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,ss);
				  adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
				  search_editTxt.setAdapter(adapter);				
			}
			flg_save=true;
		}
		else if (key==CHANGE_OFFSETZONE)
		{
			if (new_index.length()!=0)
			{
				// An offset edit does not change the sort order, so the list is only refreshed,
				// not re-sorted.
				int code = Integer.valueOf(new_index);
				cbla.mChannelList.get(current_index).checked=true;
				cbla.db.insert_zoneoffset(((SetupChannel)cbla.getItem(current_index)).id, code);	
				cbla.notifyDataSetChanged();				
			
      		String[] ss= new String[channels.size()];
      		for (int i=0; i< cbla.mChannelList.size();i++) ss[i]= cbla.mChannelList.get(i).name;
      		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,ss);
      		adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
      		search_editTxt.setAdapter(adapter);
			}
			else
			{
				// An empty answer deletes the stored offset. Here the channel id is parsed as an
				// int.
				cbla.db.deleteZoneOffset(Integer.parseInt(((SetupChannel)cbla.getItem(current_index)).id));
				cbla.notifyDataSetChanged();				
			
				String[] ss= new String[channels.size()];
				for (int i=0; i< cbla.mChannelList.size();i++) ss[i]= cbla.mChannelList.get(i).name;
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,ss);
				adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
				search_editTxt.setAdapter(adapter);				
			}
			flg_save=true;
		}
		else if (key==CHANGE_OFFSETZONE_ALL)
		{
			if (new_index.length()!=0)
			{
				int code = Integer.valueOf(new_index);
				// Only checked channels get the offset. An empty answer skips the loop but the
				// list is still refreshed.
				for (int i=0; i<cbla.mChannelList.size(); i++)
					if (cbla.mChannelList.get(i).checked) 
					{
							cbla.db.add_zoneoffset(cbla.mChannelList.get(i).id, code);	
					}
			}
			cbla.notifyDataSetChanged();				
					
		}
		
	}
}
