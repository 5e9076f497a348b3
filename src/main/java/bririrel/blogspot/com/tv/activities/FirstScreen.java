/*
 * First-run screen that shows the app name with its version in the action bar and opens Settings
 * when the button is pressed. Whatever result Settings returns, with its intent, becomes this
 * screen's result, and the screen then closes. Leaving without opening Settings returns the preset
 * code -23.
 */
package bririrel.blogspot.com.tv.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import bririrel.blogspot.com.tv.R;
import bririrel.blogspot.com.tv.util;

public class FirstScreen extends AppCompatActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        util.applySharedTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firstscreen);
        Button bt = ((Button)findViewById(R.id.firststart_btn));
        bt.setOnClickListener(this);

        // Default result, kept if the user backs out before Settings returns.
        setResult(-23);

        try {
            String versionName = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
            String title = getString(R.string.app_name) + " " + versionName;
            // If the package lookup fails, the exception is swallowed and the layout's default
            // title stays.
            getSupportActionBar().setTitle(title);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(FirstScreen.this, Settings.class);
        startActivityForResult(intent, 55);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Forwards any returned result, for any request code.
        setResult(resultCode, intent);
        finish();
    }
}
