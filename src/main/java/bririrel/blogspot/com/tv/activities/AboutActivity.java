/*
 * Shows the about screen: inflates its layout, renders its text at 16sp with links made clickable
 * by Linkify.ALL, and puts the app name followed by the installed version name in the action bar
 * title.
 */
package bririrel.blogspot.com.tv.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.widget.TextView;

import bririrel.blogspot.com.tv.R;
import bririrel.blogspot.com.tv.util;

public class AboutActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so whatever it sets is in place before
        // the layout is inflated.
        util.applySharedTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutactivity);
        TextView tv = (TextView)findViewById(R.id.textView1);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setClickable(true);
		Linkify.addLinks(tv, Linkify.ALL);
		try 
		{
			// Looks up this app's own package; if that lookup throws NameNotFoundException, the
			// exception is swallowed and the title stays unchanged.
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        getSupportActionBar().setTitle(getString(R.string.app_name)+" "+pinfo.versionName);
		} 
		catch (PackageManager.NameNotFoundException ignored) {}
	}
}
