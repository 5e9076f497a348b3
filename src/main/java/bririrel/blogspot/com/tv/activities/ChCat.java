/*
 * Lets the user pick categories from a list passed in the launching intent (extras "cat" and
 * "imgcat") and returns the edited list as its result. Tapping a row toggles that category's
 * checked flag and its checkbox. The adapter's back-button callback leaves only the tapped row
 * checked. The OK button returns the current choice, and select-all checks every row first. Each
 * of these three exits shows a toast naming the checked categories, puts the list in the result
 * intent under "cat" with RESULT_OK, and finishes.
 */
package bririrel.blogspot.com.tv.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import bririrel.blogspot.com.tv.Category;
import bririrel.blogspot.com.tv.DataHelper;
import bririrel.blogspot.com.tv.OnClickBackButton;
import bririrel.blogspot.com.tv.R;
import bririrel.blogspot.com.tv.catadapter;

public class ChCat extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	public static final int CAT = 345;
	public static DataHelper db;
	/**
	 * Every handler changes the checked flags on this list in place, and the same list is sent
	 * back in the result.
	 */
	private ArrayList<Category> cat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chcat);

		Intent intent = getIntent();
		cat = intent.getParcelableArrayListExtra("cat");
		ArrayList<Bitmap> imgcat = intent.getParcelableArrayListExtra("imgcat");
		ListView lv = (ListView) findViewById(R.id.listView1);
		catadapter catadapter = new catadapter(this, imgcat,cat);
		lv.setAdapter(catadapter);
		lv.setOnItemClickListener(this);
		catadapter.setOnClickBackButtonListener(new OnClickBackButton(){
			@Override
			public void onClickBackButton(int position) {
				int size = cat.size();
				for (int i = 0; i < size; i++)
					if (i != position)
						cat.get(i).checked = false;
					else
						cat.get(i).checked = true;
				showToast();
				Intent intent = new Intent();
				intent.putExtra("cat", cat);
				setResult(RESULT_OK,intent);
				finish();
			}
		});
		Button ok_btn = (Button) findViewById(R.id.button1);
		ok_btn.setOnClickListener(this);
		Button all_btn = (Button) findViewById(R.id.selectall_btn);
		all_btn.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		cat.get(position).checked = !cat.get(position).checked;
		// Sets the tapped row's checkbox straight from the new flag, so what the row shows matches
		// the list.
		CheckBox chb = (CheckBox)v.findViewById(R.id.checkBox1);
		chb.setChecked(cat.get(position).checked);		
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.selectall_btn ){
			int size = cat.size();
			for (int i = 0; i < size; i++)
				cat.get(i).checked = true;
		}
		showToast();
		Intent intent = new Intent();
		intent.putExtra("cat", cat);
		setResult(RESULT_OK,intent);
		finish();
	}
	private void showToast() {
		StringBuilder sb = new StringBuilder();
		int size = cat.size();
		for (int i = 0; i < size; i++)
			if (cat.get(i).checked) {
				// A category with id 0 is shown with the withoutcat string rather than its name.
				if (cat.get(i).id == 0)
				sb.append(getString(R.string.withoutcat));
				else
				sb.append(cat.get(i).name);
				sb.append(", ");
			}
		// Trims the trailing separator, so "A, B, " becomes "A, B". With nothing checked the
		// builder is empty, lastIndexOf returns -1 against -2, nothing is deleted, and the toast
		// is empty.
		if (sb.lastIndexOf(", ") == sb.length() - 2)
			sb.delete(sb.length() - 2, sb.length());
		Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
	}
}
