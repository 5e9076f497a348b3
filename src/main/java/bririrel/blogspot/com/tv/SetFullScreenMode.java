package bririrel.blogspot.com.tv;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Puts an activity's window in full screen (API 14 and up).
 */
public class SetFullScreenMode {
	public static void setmod(Activity activity) {
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
