/*
 * Edits three text templates (title, description and location), each read from and written through
 * util helpers. The fields are filled from the stored values when the screen opens. Pressing the
 * button saves all three and closes the screen; leaving any other way keeps the stored values
 * unchanged. The layout's button reuses the id firststart_btn.
 */
package bririrel.blogspot.com.tv.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import bririrel.blogspot.com.tv.R;
import bririrel.blogspot.com.tv.util;

public class FormatRememberActivity extends Activity {

    private EditText title_editText;
    private EditText desc_editText;
    private EditText loc_editText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.formatremember_activity);

        title_editText = (EditText) findViewById(R.id.title_editText);
        desc_editText = (EditText) findViewById(R.id.desc_editText);
        loc_editText = (EditText) findViewById(R.id.loc_editText);

        title_editText.setText(util.getFormatRememberTitle(this));
        desc_editText.setText(util.getFormatRememberDesc(this));
        loc_editText.setText(util.getFormatRememberLocation(this));

        ((Button) findViewById(R.id.firststart_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three values are written before finish, in the order title, location,
                // description.
                util.setFormatRememberTitle(FormatRememberActivity.this, title_editText.getText().toString());
                util.setFormatRememberLocation(FormatRememberActivity.this, loc_editText.getText().toString());
                util.setFormatRememberDesc(FormatRememberActivity.this, desc_editText.getText().toString());
                finish();
            }
        });
    }
}
