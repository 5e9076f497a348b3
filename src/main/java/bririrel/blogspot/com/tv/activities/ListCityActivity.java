/*
 * Shows a single-choice list of city names taken from a CityList in the intent extras, with a
 * starting row checked from a position extra. A search intent filters that list by text, and Back
 * returns the chosen city's id with RESULT_OK.
 */
package bririrel.blogspot.com.tv.activities;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import bririrel.blogspot.com.tv.City;
import bririrel.blogspot.com.tv.CityList;
import bririrel.blogspot.com.tv.util;

public class ListCityActivity extends ListActivity
{
	private CityList citylist;
	/**
	 * With the package name as prefix, these names are the extra keys for the input. The plain
	 * POSITION is the key for the returned id.
	 */
	public static final String 				CITYLIST = "citylist";
	public static final String 				POSITION="position";
	/**
	 * Row to check, read from the extras in handleIntent and used in onStart.
	 */
	int position;

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		util.applySharedTheme(this);
		super.onCreate(savedInstanceState);
		handleIntent(getIntent()); 	
	}	
	
	@Override
	protected void onStart()
	{
		// This runs every time the activity becomes visible, so the starting row is checked again
		// on each start.
		super.onStart();
		final ListView listView = getListView();

		// Positions outside the list fall back to the first row.
		if (position >=0 && position<listView.getCount())
		{
				listView.setSelection(position);
				listView.setItemChecked(position, true);
		}
		else
		{
			listView.setSelection(0);
			listView.setItemChecked(0, true);
		}
	}	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Only Back is handled here. It returns the id of the checked city under POSITION and
		// finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			final Intent i=new Intent();
			final ListView listView=getListView();
			// The checked row may belong to a filtered list, so its name is looked up in the full
			// city list.
			i.putExtra(POSITION, ((City) citylist.get(citylist.getNames().indexOf(listView.getItemAtPosition(listView.getCheckedItemPosition())))).id);
			setResult(RESULT_OK, i);
			finish();		
		}
		return false;
	}
	@Override
	protected void onNewIntent(Intent intent) 
	{
	    // The new intent is stored first because handleIntent reads its extras through
	    // getIntent().
	    setIntent(intent);
	    handleIntent(intent);
	}
	private void handleIntent(Intent intent) 
	{
	    if (Intent.ACTION_SEARCH.equals(intent.getAction()))             
	    {
	        doMySearch(intent.getStringExtra(SearchManager.QUERY));
	    }
	    else
	    {
			Bundle extrabundle =getIntent().getExtras();
			citylist=(extrabundle.getParcelable(getPackageName()+CITYLIST));
			setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,  citylist.getNames()));
			final ListView listView=getListView();
			listView.setItemsCanFocus(false);
			listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE);
			position=extrabundle.getInt(getPackageName()+POSITION);
			listView.setTextFilterEnabled(true);
	    }
	}		
	private void doMySearch(String query) 
	{
		final ListView listView=getListView();
        // The text filter enabled in handleIntent narrows the adapter's names to the query.
        listView.setFilterText(query);
	}
}
