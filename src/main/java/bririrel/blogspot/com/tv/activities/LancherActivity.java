/*
 * Routing screen that reads the saved start mode and opens the matching main activity, then closes
 * itself. It reuses the first-run layout with its button hidden, so only the background shows
 * briefly.
 */
package bririrel.blogspot.com.tv.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import bririrel.blogspot.com.tv.R;
import bririrel.blogspot.com.tv.util;

public class LancherActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        util.applySharedTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.firstscreen);
        Button bt=((Button)findViewById(R.id.firststart_btn));
        bt.setVisibility(View.GONE);

        int starttype = getmode(this);

        Intent jump = new Intent();
        // Mode 0 opens ProgramActivity, 1 opens NowActivity and 2 opens ChannelBoardActivity; only
        // these three values set a target class.
        if (starttype == 0) {
            jump.setClass(this, ProgramActivity.class);
        } else if (starttype == 1) {
            jump.setClass(this, NowActivity.class);
        } else if (starttype == 2) {
            jump.setClass(this, ChannelBoardActivity.class);
        }
        // launch the Activity
        jump.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(jump);
        finish();
    }

    /**
     * Reads the int "startactivity" from the private "themes_preferences" file and returns 0 when
     * it is not set. Being static and public, it can be called by any code holding an Activity.
     */
    public static int getmode(Activity activity) {
        // Restore preferences
        SharedPreferences setup = activity.getSharedPreferences("themes_preferences", MODE_PRIVATE);
        return setup.getInt("startactivity", 0);
    }
}
