/*
 * Shows the incoming intent's "error" string extra as a long toast in the given context.
 */
package bririrel.blogspot.com.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class ErrorReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
	   Toast.makeText(context, intent.getStringExtra("error"),Toast.LENGTH_LONG).show();
	}
}
