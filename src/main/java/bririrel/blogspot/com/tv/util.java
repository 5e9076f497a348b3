/*
 * Application subclass with static helpers over the private "themes_preferences" store. It
 * resolves the activity theme from a stored base theme and text size, applies the stored screen
 * orientation, and reads and writes the remember-format strings. It also holds process-wide static
 * state: a current channel index, channel data and program lists. To resolve a theme, it first
 * maps platform Theme_Black or Theme_Light to the app's size-14 styles. getThemesID then swaps
 * that size-14 style for the variant matching the text size.
 */
package bririrel.blogspot.com.tv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class util extends Application {


	public static final String CLOSE_BANNERS = "program_close_banners";

	public static final String TEXT_SIZE = "text_size";

	public static final String SCREEN_ORIENTATION_MODE = "screen_oriebtation_mode";

	public static final String THEME_RESID_ID = "theme_resid";

	public static final String SHARED_PREFERENCES_NAME = "themes_preferences";

	/**
	 * Sets the resolved theme, then the stored orientation, and returns the style id. As with any
	 * Activity.setTheme call, it must run before the content view is created to affect it.
	 */
	public final static int applySharedTheme(Activity context) {
		SharedPreferences tp = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		int resid = getThemeID(context);
		context.setTheme(resid);
		SetScreenOrientationMod(context);
		return resid;
	}
	
	/**
	 * Static state that any class may read or change. It is not stored in preferences and starts
	 * at 0 in each new process.
	 */
	public static int current_index_channel=0;

	public static int getThemeID(Activity context) {
		int textsize = getTextSize(context);
		SharedPreferences tp = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		// Without a stored value the base theme is Theme_Light. Stored platform themes become
		// Theme_Black14 or Theme_Light14 so that getThemesID can match them. A stored app style
		// such as DarkTheme14 passes through unchanged.
		int resid = tp.getInt(THEME_RESID_ID, android.R.style.Theme_Light);
		if (resid == android.R.style.Theme_Black)
			resid = R.style.Theme_Black14;
		else if (resid == android.R.style.Theme_Light)
			resid = R.style.Theme_Light14;
		return getThemesID(textsize, resid);
	}

	public static int getTextSize(Activity context) {
		// A missing size reads as 14, which keeps each theme at its size-14 style.
		return context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				MODE_PRIVATE).getInt(TEXT_SIZE, 14);
	}
	
	public static void SetScreenOrientationMod(Activity context){
		SharedPreferences tp = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		// Defaults to SCREEN_ORIENTATION_SENSOR, so device rotation decides the orientation until
		// another mode is saved.
		int ScreenOrientationMod=tp.getInt(SCREEN_ORIENTATION_MODE,
				android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		context.setRequestedOrientation(ScreenOrientationMod);
	}
	public static int GetScreenOrientationMod(Activity context){
		SharedPreferences tp = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		int ScreenOrientationMod=tp.getInt(SCREEN_ORIENTATION_MODE,
				android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		return ScreenOrientationMod;
	}

	public static boolean getSaveState(Activity context) {
		SharedPreferences tp = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		// False when the "savestate" flag was never stored.
		return tp.getBoolean("savestate", false);
	}
	
	public static String getFormatRememberTitle(Context context){
		SharedPreferences tp = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		// The default title format is the tv string resource followed by " %ch %pn"; the
		// description and location formats default to "%ch". Each setter uses commit, which writes
		// synchronously before returning.
		return tp.getString("formatremembertitle",context.getString(R.string.tv)+" %ch %pn");
	}
	public static void setFormatRememberTitle(Activity context,String formatremembertitle){
		SharedPreferences tp = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		tp.edit().putString("formatremembertitle",formatremembertitle).commit();
	}
	public static String getFormatRememberDesc(Activity context){
		SharedPreferences tp = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		return tp.getString("formatrememberdescription","%ch");
	}
	public static void setFormatRememberDesc(Activity context,String formatremembertitle){
		SharedPreferences tp = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		tp.edit().putString("formatrememberdescription",formatremembertitle).commit();
	}
	public static String getFormatRememberLocation(Activity context){
		SharedPreferences tp = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		return tp.getString("formatrememberlocation","%ch");
	}
	public static void setFormatRememberLocation(Activity context,String formatremembertitle){
		SharedPreferences tp = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		tp.edit().putString("formatrememberlocation",formatremembertitle).commit();
	}
	
	/**
	 * Shared channel list; programData beside it holds lists of program maps and is replaced as a
	 * whole by addPrograms.
	 */
	public static List<Map<String, Object>> channelData = new ArrayList<Map<String, Object>>();

	public static List<List<Map<String, Object>>> programData = new ArrayList<List<Map<String, Object>>>();

	/**
	 * Same resolution as the Activity overload, for callers holding only a Context. Its
	 * getTextSize call binds to the private Context overload below.
	 */
	public static int getThemeID(Context context) {
		int textsize = getTextSize(context);
		SharedPreferences tp = context.getSharedPreferences(
				SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		int resid = tp.getInt(THEME_RESID_ID, android.R.style.Theme_Light);
		if (resid == android.R.style.Theme_Black)
			resid = R.style.Theme_Black14;
		else if (resid == android.R.style.Theme_Light)
			resid = R.style.Theme_Light14;
		return getThemesID(textsize, resid);
	}

	private static int getTextSize(Context context) {
		return context.getSharedPreferences(SHARED_PREFERENCES_NAME,
				MODE_PRIVATE).getInt(TEXT_SIZE, 14);
	}

	/**
	 * Maps a size-14 style to its variant for textsize. Sizes 10 to 20 and 30 have their own
	 * branches. Any other size falls to the default branch and gets the size-10 variant. A theme
	 * id that is none of the four size-14 styles gives Theme_Black14 in every branch. Example:
	 * Theme_Light14 with size 16 gives Theme_Light16, and with size 25 gives Theme_Light10.
	 */
	private static int getThemesID(int textsize, int themeID) {
		switch (textsize) {
		case 10:
			if (themeID == R.style.Theme_Black14)
				return R.style.Theme_Black10;
			if (themeID == R.style.Theme_Light14)
				return R.style.Theme_Light10;
			if (themeID == R.style.DarkTheme14)
				return R.style.DarkTheme10;
			if (themeID == R.style.LightTheme14)
				return R.style.LightTheme10;
			else
				return R.style.Theme_Black14;
		case 11:
			if (themeID == R.style.Theme_Black14)
				return R.style.Theme_Black11;
			if (themeID == R.style.Theme_Light14)
				return R.style.Theme_Light11;
			if (themeID == R.style.DarkTheme14)
				return R.style.DarkTheme11;
			if (themeID == R.style.LightTheme14)
				return R.style.LightTheme11;
			else
				return R.style.Theme_Black14;
		case 12:
			if (themeID == R.style.Theme_Black14)
				return R.style.Theme_Black12;
			if (themeID == R.style.Theme_Light14)
				return R.style.Theme_Light12;
			if (themeID == R.style.DarkTheme14)
				return R.style.DarkTheme12;
			if (themeID == R.style.LightTheme14)
				return R.style.LightTheme12;
			else
				return R.style.Theme_Black14;
		case 13:
			if (themeID == R.style.Theme_Black14)
				return R.style.Theme_Black13;
			if (themeID == R.style.Theme_Light14)
				return R.style.Theme_Light13;
			if (themeID == R.style.DarkTheme14)
				return R.style.DarkTheme13;
			if (themeID == R.style.LightTheme14)
				return R.style.LightTheme13;
			else
				return R.style.Theme_Black14;
		// At size 14 the four known styles come back unchanged.
		case 14:
			if (themeID == R.style.Theme_Black14)
				return R.style.Theme_Black14;
			if (themeID == R.style.Theme_Light14)
				return R.style.Theme_Light14;
			if (themeID == R.style.DarkTheme14)
				return R.style.DarkTheme14;
			if (themeID == R.style.LightTheme14)
				return R.style.LightTheme14;
			else
				return R.style.Theme_Black14;
		case 15:
			if (themeID == R.style.Theme_Black14)
				return R.style.Theme_Black15;
			if (themeID == R.style.Theme_Light14)
				return R.style.Theme_Light15;
			if (themeID == R.style.DarkTheme14)
				return R.style.DarkTheme15;
			if (themeID == R.style.LightTheme14)
				return R.style.LightTheme15;
			else
				return R.style.Theme_Black14;
		case 16:
			if (themeID == R.style.Theme_Black14)
				return R.style.Theme_Black16;
			if (themeID == R.style.Theme_Light14)
				return R.style.Theme_Light16;
			if (themeID == R.style.DarkTheme14)
				return R.style.DarkTheme16;
			if (themeID == R.style.LightTheme14)
				return R.style.LightTheme16;
			else
				return R.style.Theme_Black14;
		case 17:
			if (themeID == R.style.Theme_Black14)
				return R.style.Theme_Black17;
			if (themeID == R.style.Theme_Light14)
				return R.style.Theme_Light17;
			if (themeID == R.style.DarkTheme14)
				return R.style.DarkTheme17;
			if (themeID == R.style.LightTheme14)
				return R.style.LightTheme17;
			else
				return R.style.Theme_Black14;
		case 18:
			if (themeID == R.style.Theme_Black14)
				return R.style.Theme_Black18;
			if (themeID == R.style.Theme_Light14)
				return R.style.Theme_Light18;
			if (themeID == R.style.DarkTheme14)
				return R.style.DarkTheme18;
			if (themeID == R.style.LightTheme14)
				return R.style.LightTheme18;
			else
				return R.style.Theme_Black14;
		case 19:
			if (themeID == R.style.Theme_Black14)
				return R.style.Theme_Black19;
			if (themeID == R.style.Theme_Light14)
				return R.style.Theme_Light19;
			if (themeID == R.style.DarkTheme14)
				return R.style.DarkTheme19;
			if (themeID == R.style.LightTheme14)
				return R.style.LightTheme19;
			else
				return R.style.Theme_Black14;
		case 20:
			if (themeID == R.style.Theme_Black14)
				return R.style.Theme_Black20;
			if (themeID == R.style.Theme_Light14)
				return R.style.Theme_Light20;
			if (themeID == R.style.DarkTheme14)
				return R.style.DarkTheme20;
			if (themeID == R.style.LightTheme14)
				return R.style.LightTheme20;
			else
				return R.style.Theme_Black14;
		case 30:
			if (themeID == R.style.Theme_Black14)
				return R.style.Theme_Black30;
			if (themeID == R.style.Theme_Light14)
				return R.style.Theme_Light30;
			if (themeID == R.style.DarkTheme14)
				return R.style.DarkTheme30;
			if (themeID == R.style.LightTheme14)
				return R.style.LightTheme30;
			else
				return R.style.Theme_Black14;
		default:
			if (themeID == R.style.Theme_Black14)
				return R.style.Theme_Black10;
			if (themeID == R.style.Theme_Light14)
				return R.style.Theme_Light10;
			if (themeID == R.style.DarkTheme14)
				return R.style.DarkTheme10;
			if (themeID == R.style.LightTheme14)
				return R.style.LightTheme10;
			else
				return R.style.Theme_Black14;
		}
	}

	public static void addPrograms(List<List<Map<String, Object>>> list) {
		// Clearing first also empties the old list object, so code still holding that reference
		// sees an empty list.
		util.programData.clear();
		util.programData = new ArrayList<List<Map<String, Object>>>(list.size());
		for (int j = 0, n = list.size(); j < n; j++) {
			List<Map<String, Object>> copy = new ArrayList<Map<String, Object>>(
					list.get(j).size());
			for (int i = 0, m = list.get(j).size(); i < m; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				// Each inner map is copied into a new HashMap, so later adds or removals in the
				// caller's lists and maps do not reach programData. The value objects themselves
				// are shared.
				map.putAll(list.get(j).get(i));
				copy.add(map);
			}
			programData.add(copy);
		}
	}

}
