package bririrel.blogspot.com.tv;

import android.util.Log;

/**
 * The app's log, written through android.util.Log.
 */
public class Logout {
	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable t) {
		Log.w(tag, msg, t);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
