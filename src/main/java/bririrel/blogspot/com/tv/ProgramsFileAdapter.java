/*
 * Shows a list of ProgramFileItem entries as checkboxes, each labelled with the item's name, and
 * keeps the checked state in the items themselves. A click copies the checkbox state into the item
 * at that position, so recycled rows, which are re-bound from the items, show the stored state.
 * selectedall and getCheckedCount work on the same list.
 */
package bririrel.blogspot.com.tv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;

public class ProgramsFileAdapter extends BaseAdapter {
	
	/**
	 * Public, so the caller can read the checked flags directly.
	 */
	public ArrayList<ProgramFileItem> mPrograms;
	private Context mContext;
	
	
		public ProgramsFileAdapter(Context context, ArrayList<ProgramFileItem> Program){
        this.mPrograms = Program;
		this.mContext = context;
		
		}
		
		@Override
		public int getCount() {
		    return mPrograms.size();
		}

		@Override
		public Object getItem(int position) {
		    return mPrograms.get(position);
		}

		@Override
		public long getItemId(int position) {
		    return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			int rowType = getItemViewType(position);
			ViewHolder viewHolder;
		
		        if (convertView != null) {
		            viewHolder = (ViewHolder) convertView.getTag();
		        } else {
		        	convertView = newView( parent);  
		              viewHolder = new ViewHolder();
		              viewHolder.selected = (CheckBox) convertView.findViewById(R.id.selected_cBx);           
		              convertView.setTag(viewHolder);
		          }
		        
		      
		        viewHolder.selected.setText(mPrograms.get(position).name);
		        viewHolder.selected.setChecked(mPrograms.get(position).checked);
		        // The listener is replaced on each bind so it captures the row's current position.
		        viewHolder.selected.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean isChecked = ((CheckBox) v).isChecked();
						mPrograms.get(position).checked=isChecked;
						
					}
				});
		        
		      return convertView;

		}

		 private static class ViewHolder {
			 CheckBox selected;
		 }
		 
		
		    private View newView(ViewGroup parent) {
		        LayoutInflater inflater = LayoutInflater.from(mContext);
		        View view = inflater.inflate(R.layout.programfilesitem_row, parent, false);
		        return view;
		      }

			public void selectedall() {
				for (ProgramFileItem item : mPrograms)
					item.checked=true;
				// The refresh is needed because visible checkboxes only pick up item state when
				// they are re-bound.
				notifyDataSetChanged();
            }
		    
			/**
			 * Returns 0 for an empty list.
			 */
			public int getCheckedCount() {
				int res = 0;
				for (ProgramFileItem item : mPrograms)
					if (item.checked)
						res++;
			
				return res;
            }

}
