/*
 * Hosts ListProgramFragment in R.id.items with the action bar hidden, passing the intent's extras
 * as its arguments. When request code 90 returns RESULT_OK, it redraws the fragment's views.
 */
package bririrel.blogspot.com.tv.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import bririrel.blogspot.com.tv.ListProgramFragment;
import bririrel.blogspot.com.tv.R;

public class ListProgramActivity extends BaseSherlockFragmentActivity 
{

	@Override
	public void onCreating(Bundle savedInstanceState) 
	{
		getSupportActionBar().hide();
		setContentView(R.layout.listprogram_activity);
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it, so adding it again would duplicate it.
		if (savedInstanceState==null)
		{
			final ListProgramFragment portfolioFragment=new ListProgramFragment();
			final Intent i=new Intent(getIntent());
			portfolioFragment.setArguments(i.getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.items, portfolioFragment, "listprogram").commit();
		}
	}
	@Override
	public void onActivityResulted(int requestCode, int resultCode, Intent data) 
	{
		if (requestCode==90  && resultCode==Activity.RESULT_OK)
		{
			final ListProgramFragment ListProgram=(ListProgramFragment)getSupportFragmentManager().findFragmentById(R.id.items);
			ListProgram.invalidateViews();
		}
		
	}
}
