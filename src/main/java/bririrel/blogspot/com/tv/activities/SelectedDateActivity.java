/*
 * Applies the shared theme and shows the date list layout, then calls Program.GetListOfEnableProg
 * with the base context while the activity is created.
 */
package bririrel.blogspot.com.tv.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import bririrel.blogspot.com.tv.Program;
import bririrel.blogspot.com.tv.R;
import bririrel.blogspot.com.tv.util;

public class SelectedDateActivity extends Activity 
{

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate so that it is in effect when the layout is
		// inflated.
		util.applySharedTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectdateactivity);
		final ListView ListOfProgramOnDate=(ListView)findViewById(R.id.programondate_listV);
		Program.GetListOfEnableProg(getBaseContext());
	}
	
}
