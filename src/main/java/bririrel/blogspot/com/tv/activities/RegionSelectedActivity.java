/*
 * Lets the user choose one region name from a "regions" string list extra, with the
 * "current_index" row checked and scrolled to. A search field filters the list by substring,
 * case-insensitive. The inner adapter keeps its own copy of every name, and its NameFilter
 * rebuilds the shown rows from that copy. A click maps the shown name back to its position in the
 * original list and returns it as "current_index" with RESULT_OK. The search text is kept across
 * recreation in saved state.
 */
package bririrel.blogspot.com.tv.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import bririrel.blogspot.com.tv.R;
import bririrel.blogspot.com.tv.util;

public class RegionSelectedActivity extends Activity implements AdapterView.OnItemClickListener
{
	private boolean										flg_save	= false;
	private static final int							CHANGE_INDEX= 2;
	private static final int							CHANGE_OFFSETZONE= 4;
	private AutoCompleteTextView						search_editTxt;
	private int 										current_index;
	private ArrayList<String>							regions;
	private ListView 									listview;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		util.SetScreenOrientationMod(this);
		// A stored Theme_Light, or no stored theme, is replaced by R.style.ActivityTheme. This is
		// set before super.onCreate so that it applies to the views.
		final SharedPreferences themes = getSharedPreferences("themes_preferences", Activity.MODE_PRIVATE);
		final int theme = themes.getInt("theme_resid",android.R.style.Theme_Light);
		if (theme==android.R.style.Theme_Light)
			setTheme(R.style.ActivityTheme);
		else
			setTheme(theme);
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
		setContentView(R.layout.listregionactivity);
		listview = (ListView) findViewById(R.id.channels_listView);
		boolean flg_change=false;
		String search_str=null;
		
		regions=getIntent().getStringArrayListExtra("regions");
		current_index=getIntent().getIntExtra("current_index", -1);
		
		
		if (savedInstanceState != null)
        {
			flg_change=savedInstanceState.getBoolean("flg_change");
			search_str=savedInstanceState.getString("search_txt");
        }
        
        search_editTxt=(AutoCompleteTextView)findViewById(R.id.search_editTxt);
		
		// ArrayAdapter works on the list it is given, and publishResults clears and refills it.
		// Passing a copy keeps regions complete for the indexOf lookup in onItemClick.
		ArrayList<String> _t= new ArrayList<String>(regions.size());
		for (int i=0;i<regions.size();i++) _t.add(regions.get(i));
		cityAdapter adapter=new cityAdapter(this,android.R.layout.simple_list_item_single_choice,android.R.id.text1,_t);
		listview.setItemsCanFocus(true); 
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);
        listview.setChoiceMode( ListView.CHOICE_MODE_SINGLE );  
        listview.setItemChecked(current_index, true);  
        listview.setTextFilterEnabled(true);
		
		search_editTxt.addTextChangedListener(new TextWatcher() 
		{
			private String oldvalue;
			@Override
			public void afterTextChanged(Editable s) 
			{
				if (regions.size()==0) return;
				// The list ignores an empty filter text, so an emptied field clears the filter.
				if (s.length()==0) listview.clearTextFilter();
				else listview.setFilterText(s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {	}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {	}
		});		
		
		// Setting the text fires the watcher, and the filter is also set directly. Scrolling to
		// current_index happens only when no search text was restored.
		if (search_str!=null)
		{
			search_editTxt.setText(search_str);
			listview.setFilterText(search_str);
		}
		else
		{
			listview.setSelection(current_index);
		}
	}
	private class cityAdapter extends ArrayAdapter<String> implements Filterable
	{
		private List<String> ss;
		private NameFilter filter;
		public cityAdapter(Context context, int resource, int textViewResourceId,List<String> objects)
		{
			super(context, resource, textViewResourceId, objects);
			
			// This is a second copy holding the unfiltered names, which every filter pass
			// searches.
			ss = new ArrayList<String>(objects.size());
			ss.addAll(objects);
			filter = new NameFilter();
		}
		
		@Override
		public Filter getFilter()
		{
			if (filter == null)
				filter = new NameFilter();
		return filter;
		}	
		
		private class NameFilter extends Filter
		{
	
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				// The query and each name are lowercased, so "ORT" matches "North". An empty
				// constraint shows every name.
				String prefix = constraint.toString().toLowerCase();
				FilterResults result = new FilterResults();
				if (constraint != null && constraint.toString().length() > 0)
				{
					List<String> filteredItems = new ArrayList<String>();
					for (int i = 0, l = ss.size(); i < l; i++)
					{
						String new_str = ss.get(i);
						if (new_str.toLowerCase().contains(prefix))
							filteredItems.add(ss.get(i));
					}
					
					result.values = filteredItems;
					result.count = filteredItems.size();
				}
				else
				{
					result.values = ss;
					result.count = ss.size();
				}
				return result;
				
			}
			@Override
			protected void publishResults(CharSequence constraint,	FilterResults results) {
				notifyDataSetChanged();
				// The adapter's items are replaced by the filtered names.
				clear();
				for (String c : (List<String>) results.values)
				add(c);
				notifyDataSetChanged();
				}
		}
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putString("search_txt", search_editTxt.getText().toString());
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) 
	{
		// The position is within the filtered rows, so the name is mapped back with indexOf. If a
		// name appears more than once, the first match wins.
		String city=(String) listview.getAdapter().getItem(position);
		Intent intent=new Intent();
		intent.putExtra("current_index", regions.indexOf(city));
		setResult(RESULT_OK, intent);
		finish();
	}
}
