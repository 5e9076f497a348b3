/*
 * Builds a list of days from a start date given in the intent up to the following Sunday and lets
 * the user check them. It returns the chosen days' millisecond times as a long array under
 * "dates", together with the two flags it was given. Days whose names appear in the array from
 * Program.GetListOfEnableProg start unchecked. OK and select-all return through onClick; the back
 * key either cancels or returns only the start day, depending on the cache flag.
 */
package bririrel.blogspot.com.tv.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import bririrel.blogspot.com.tv.Program;
import bririrel.blogspot.com.tv.ProgramFileItem;
import bririrel.blogspot.com.tv.ProgramsFileAdapter;
import bririrel.blogspot.com.tv.R;

public class ChDates extends Activity implements View.OnClickListener{

	public final static int DAT = 632;
	private ProgramsFileAdapter programsFileAdapter;
	/**
	 * Read from the extras "cach_load" (default true) and "flgRestart" (default false), and handed
	 * back unchanged in every RESULT_OK intent.
	 */
	private boolean flg_first_selected_for_cach, flgRestart;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chcat);
        final Button ok_btn = (Button) findViewById(R.id.button1);
        ok_btn.setOnClickListener(this);
        final Button all_btn = (Button) findViewById(R.id.selectall_btn);
        all_btn.setOnClickListener(this);
        Calendar cal = Calendar.getInstance();
        long date = getIntent().getLongExtra("date",new Date().getTime());
        flg_first_selected_for_cach = getIntent().getBooleanExtra("cach_load",true);
        flgRestart = getIntent().getBooleanExtra("flgRestart",false);        
        Date dt = new Date(date);
        cal.setTime(dt);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        ArrayList<ProgramFileItem> Programs = new ArrayList<ProgramFileItem>();
        // The start date always comes first, so index 0 is the start day that the fallback paths
        // send back.
        Programs.add(new ProgramFileItem(dt,true));
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so 8 - dayOfWeek days are added.
        // Starting on Thursday (5), three passes add Friday, Saturday and Sunday, giving four
        // items. A Sunday start adds seven days.
        for (; dayOfWeek <= 7; dayOfWeek++)
        {
            cal.add(Calendar.DAY_OF_WEEK, 1);
            Programs.add(new ProgramFileItem(cal.getTime(),true));
        }
        final String[] dis = Program.GetListOfEnableProg(this);
        if (dis!=null)
        {    
        	int ses = Programs.size();
        	// binarySearch needs dis sorted. An item is checked only when its name is not found in
        	// dis.
        	for (int i=0; i < ses ; i++)
        		Programs.get(i).checked = Arrays.binarySearch(dis, Programs.get(i).name) < 0;
        }
		ListView lv = (ListView) findViewById(R.id.listView1);
		programsFileAdapter = new ProgramsFileAdapter(this,Programs);
		lv.setAdapter(programsFileAdapter);
    }
	@Override
	public void onClick(View v) {
		// Selecting before counting makes the count cover every item.
		if (v.getId() == R.id.selectall_btn )
			programsFileAdapter.selectedall();
		int checked=programsFileAdapter.getCheckedCount();
		
		// With nothing checked and the cache flag set, the array still gets one slot, which then
		// holds the start day.
		long dates[] = new long[ checked == 0 && flg_first_selected_for_cach ? checked+1 : checked] ;
    	int j=0;
    	int cs =  programsFileAdapter.mPrograms.size();
        // Copies checked dates in list order. j ends as the number copied, which equals checked.
        for (int i=0;i<cs;i++)
    		if (programsFileAdapter.mPrograms.get(i).checked)
            	dates[j++]=programsFileAdapter.mPrograms.get(i).date.getTime();
        if (j == 0 && dates.length > 0) dates[0]=programsFileAdapter.mPrograms.get(0).date.getTime();
		
		Intent intent = new Intent();
		intent.putExtra("dates", dates);
		intent.putExtra("flg_first_selected_for_cach", flg_first_selected_for_cach);
		intent.putExtra("flgRestart", flgRestart);
		setResult(Activity.RESULT_OK,intent);
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode)
		{
			// Without the cache flag, back cancels with no data. With it, back returns an array
			// holding only the start day, as if that day alone were chosen.
			case KeyEvent.KEYCODE_BACK:
	        {
        		if (!flg_first_selected_for_cach)
        		{
        			setResult(Activity.RESULT_CANCELED);
        			finish();
        			return true;
        		}
        		long dates[] = new long[] { programsFileAdapter.mPrograms.get(0).date.getTime()};
        		Intent intent = new Intent();
        		intent.putExtra("dates", dates);
        		intent.putExtra("flg_first_selected_for_cach", flg_first_selected_for_cach);
        		intent.putExtra("flgRestart", flgRestart);
        		setResult(Activity.RESULT_OK,intent);
        		finish();
	        }	
		}
		// Keys other than back are reported as not handled here.
		return false;
	}	
}
