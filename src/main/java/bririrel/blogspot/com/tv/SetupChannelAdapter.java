/*
 * Binds each channel in the list to one row holding a checkbox, an index button and an offset
 * button, and reads the row's index and time offset from DataHelper on every bind. Unchecking a
 * channel that has an index deletes that index from the database, re-sorts the shared list with
 * SetupChannel.indexComparator and redraws it. Taps on the two buttons are passed by position to
 * listeners registered through the two setters, which must be set before a row button is tapped.
 */
package bririrel.blogspot.com.tv;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.Collections;

public class SetupChannelAdapter extends BaseAdapter {
	private Context mContext;
	public ArrayList<SetupChannel> mChannelList;
	public DataHelper db;
    private OnClickBackButton onClickBackButton;
    private OffsetClick onOffsetButton;
    /**
     * Set to true by any checkbox click and never reset in this class.
     */
    public boolean flg_change;

	public SetupChannelAdapter(Context context, ArrayList<SetupChannel> channelList, DataHelper db) {
		mContext = context;
		mChannelList = channelList;
		this.db = db;
	}

	public int getCount() {
		return mChannelList.size();
	}

	public Object getItem(int position) {
		return mChannelList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder viewHolder;
        final int type = getItemViewType(position);
        
        // A recycled row carries its ViewHolder in its tag, so the findViewById lookups run once
        // per inflated row, not on every scroll.
        if (convertView != null) {
        	view = convertView;
            viewHolder = (ViewHolder)convertView.getTag();
        } else {
			view = newView(parent);
            viewHolder = new ViewHolder();
            viewHolder.selected = (CheckBox)view.findViewById(R.id.selected_cBx);
            viewHolder.setIndexButton = (Button)view.findViewById(R.id.index_btn);
            viewHolder.offsetButton = (Button)view.findViewById(R.id.offset_btn);
            view.setTag(viewHolder);
        }

        bindView(position, view, type, viewHolder);

        // Listeners are attached again on every bind so that a recycled row's callbacks use the
        // position it now shows rather than the one it was first built for.
        viewHolder.selected.setOnClickListener(new View.OnClickListener() {
        	 @Override 
        	 public void onClick(View v) {
        		 boolean isChecked = ((CheckBox)v).isChecked();
        		 mChannelList.get(position).checked = isChecked;
        		 flg_change = true;
        		 // MAXNUMBERCHANNEL marks a channel without an assigned index
        		 if(isChecked == false && db.getindex(mChannelList.get(position).id)!= DataHelper.MAXNUMBERCHANNEL){
        			 // Only unchecking a channel that has a stored index gets here: the model and
        			 // database entries are cleared, and re-sorting may move the row, so the list
        			 // is redrawn. Checking a box only flips the flag.
        			 mChannelList.get(position).index = DataHelper.MAXNUMBERCHANNEL;
        			 db.deleteIndex(mChannelList.get(position).id);
        			 Collections.sort(mChannelList, SetupChannel.indexComparator);
        			 notifyDataSetChanged();
        		 }
        	 }
        });
        
        viewHolder.setIndexButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// The position is passed to the listener, which the owner resolves against the
        		// adapter's current list order.
        		onClickBackButton.onClickBackButton(position);
        	}
        });
        
        viewHolder.offsetButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		onOffsetButton.onOffsetButton(position);
        	}
        });
        
        return view;
    }

    private View newView(ViewGroup parent) {
    	return LayoutInflater.from(mContext).inflate(R.layout.setupchannel_row, parent, false);
    }
    
	private void bindView(int index, View row, int type, ViewHolder viewHolder) {
        viewHolder.selected.setText(mChannelList.get(index).name);
        viewHolder.selected.setChecked(mChannelList.get(index).checked);
        SpannableString text = null; 
        int temp = db.getindex(mChannelList.get(index).id);
        // MAXNUMBERCHANNEL from getindex means no index, so the button shows the notindex text instead
        // of the number.
        if( temp == DataHelper.MAXNUMBERCHANNEL){
        	text = new SpannableString(mContext.getString(R.string.notindex));
        } else {
        	text = new SpannableString(String.valueOf(temp));
        }
        viewHolder.setIndexButton.setText(text);
        int zoneoffset = db.getZoneOffset(mChannelList.get(index).id);
        // A stored offset of 10000 is shown as 0. "%+d" always prints a sign, so 3 becomes "+3", 0
        // becomes "+0" and -2 becomes "-2".
        if (zoneoffset == 10000 ) zoneoffset = 0;
        viewHolder.offsetButton.setText(String.format("%+d", zoneoffset));
    }
    
    /**
     * Changes only the model flags and does not call notifyDataSetChanged, so visible checkboxes
     * change on the next redraw.
     */
    public void selectAll() {
		int k = mChannelList.size();
		for(int i = 0; i < k; i++) {
			mChannelList.get(i).checked = true;
		}
	}
	
	public void deselectAll(){
		int k = mChannelList.size();
		for(int i = 0; i < k; i++) {
			mChannelList.get(i).checked = false;
		}
	}
	
	private static class ViewHolder {
        CheckBox selected;
	    Button setIndexButton;
	    Button offsetButton;
	}
	
	public void setOnClickBackButtonListener(OnClickBackButton l) {
        onClickBackButton = l;
    }
	
	public void setOnClickOffsetButtonListener(OffsetClick l) {
		onOffsetButton = l;
    }
}
