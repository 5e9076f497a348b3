/*
 * Holds the user's TV region, favourites string, calendar name and id, and a fixed list of program
 * categories with checked flags, and moves them between default SharedPreferences and a Parcel.
 * LoadFromPrefs and SaveFromPrefs use the same keys. Each category's flag is stored under
 * "category_checked" plus its list index, so both depend on the order the no-argument constructor
 * builds. writeToParcel and the Parcel constructor must handle fields in the same order. The
 * favourite accessors parse entries shaped %name%id and joined by ".".
 */
package bririrel.blogspot.com.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class WorkData implements Parcelable {
	public static final String WORKDATA="workdata";
	public static final String CATEGORYLIST="category_";
	public static final String CHANNELS = "favorite_";
	public static final String CHANNELSNAME = "favorite_name";
	public static final String ZONE = "s=geo";
	public static final String ZONEPARENT = "parentid";
	public static final String MAIN = "main";
	public static final String CALENDARNAME = "calendarname";
	public static final String CALENDARID = "calendarid";

	public String mCalendarName;
	public String mCalendarID;

	public ArrayList<Category> mCategoryList;
	
	public String favorites;

	private int tvregion = 5506;
	private int tvparentid = 70;
	private SimpleDateFormat sdf = new SimpleDateFormat(
			"EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.ENGLISH);

	/**
	 * Reads fields in order and returns false at the first missing region, missing parent or
	 * favorites string without a '%'. Fields read before that point keep their loaded values, so a
	 * false result can leave the region as Integer.MIN_VALUE.
	 */
	public boolean LoadFromPrefs(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		tvregion = preferences.getInt(ZONE, Integer.MIN_VALUE);
		if (tvregion == Integer.MIN_VALUE)
			return false; // region_id
		tvparentid = preferences.getInt(ZONEPARENT, Integer.MIN_VALUE);
		if (tvparentid == Integer.MIN_VALUE)
			return false; // regionparentid
		favorites = preferences.getString(CHANNELS, null); // favorite
		if (favorites == null || favorites.indexOf('%') == -1)
			return false;
		mCalendarName = preferences.getString(CALENDARNAME, null);
		mCalendarID = preferences.getString(CALENDARID, null);
		for (int i = 0; i < mCategoryList.size(); i++)
			mCategoryList.get(i).checked = preferences.getBoolean("category_checked"+i, false);
		return true;
	}

	public void setNewRegion(City city) {
		tvregion = city.id;
		tvparentid = city.parentid;
	}

	public int getRegion() {
		return tvregion;
	}

	public int getParentRegion() {
		return tvparentid;
	}

	public boolean SaveFromPrefs(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putInt(ZONE, tvregion);
		ed.putInt(ZONEPARENT, tvparentid);
		ed.putString(CHANNELS, favorites);
		ed.putString(CALENDARNAME, mCalendarName);
		ed.putString(CALENDARID, mCalendarID);
		for (int i = 0, n = mCategoryList.size(); i < n; i++)
			ed.putBoolean("category_checked"+i, mCategoryList.get(i).checked);
		return ed.commit();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(tvregion);
		dest.writeInt(tvparentid);
		dest.writeString(favorites);
		dest.writeString(mCalendarID);
		dest.writeString(mCalendarName);
		dest.writeList(mCategoryList);
	}

	public static final Parcelable.Creator<WorkData> CREATOR = new Parcelable.Creator<WorkData>() {
		public WorkData createFromParcel(Parcel in) {
			return new WorkData(in);
		}

		public WorkData[] newArray(int size) {
			return new WorkData[size];
		}
	};

	public WorkData(Parcel in) {
		// this() runs first to set the formatter's time zone and the defaults. Its default
		// category list is then replaced by the list read from the parcel.
		this();
		tvregion = in.readInt();
		tvparentid = in.readInt();
		favorites = in.readString();
		mCalendarID = in.readString();
		mCalendarName = in.readString();
		mCategoryList = new ArrayList<Category>();
		in.readList(mCategoryList, Category.class.getClassLoader());
	}

	public WorkData() {
		sdf.setTimeZone(TimeZone.getTimeZone("Europe/London"));
		favorites = "";
		mCategoryList = new ArrayList<Category>();
		// Every category starts checked. Each entry's position is its preference key suffix, so
		// inserting or reordering entries changes which saved flag each one loads.
		mCategoryList.add(new Category(0,null,"Без категории",true));
		mCategoryList.add(new Category(138,null,"Фильмы",true));
		mCategoryList.add(new Category(139,null,"Сериалы",true));
		mCategoryList.add(new Category(170,null,"Спорт",true));
		mCategoryList.add(new Category(143,null,"Детские",true));
		mCategoryList.add(new Category(140,null,"Развлекательные",true));
		mCategoryList.add(new Category(141,null,"Информационные",true));
		mCategoryList.add(new Category(142,null,"Познавательные",true));
		mCategoryList.add(new Category(171,null,"Для взрослых",true));
		mCategoryList.add(new Category(237,null,"Новый год",true));
	}

	/**
	 * Removes every key in the default preferences, not only the keys this class writes.
	 */
	public static void ClearWorkData(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = preferences.edit();
		ed.clear();
		ed.commit();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getFavChannel() {
		StringBuilder sb = new StringBuilder();
		String a[] = getFavChannelsArray();
		for (int i = 0; i < a.length; i++) {
			sb.append(a[i]);
			sb.append('.');
		}
		String result = sb.toString();
		if (result.endsWith("."))
			result = result.substring(0, result.length() - 1);
		return result;
	}

	public int getFavChannelCount() {
		return getFavChannelsArray().length;
	}

	public String[] getFavChannelsArray() {
		// Splitting on ".%" leaves a leading '%' only on the first piece, so taking the text after
		// the last '%' works for every piece. For example, "%One%1.%Two%2" splits to "%One%1" and
		// "Two%2", giving "1" and "2". An empty string yields one empty element, so the count is
		// 1.
		String a[] = favorites.split("\\.%");
		for (int i = 0, n = a.length; i < n; i++)
			a[i] = a[i].substring(a[i].lastIndexOf('%') + 1, a[i].length());
		return a;
	}

	/**
	 * Favorites are stored as entries of the form %name%id joined by '.';
	 * returns the id that follows the given name.
	 */
	public String getIdByName(String name) {
		// Trace with "%One%1.%Two%2" and "Two": the match is at 7, so ch is 8. No ".%" follows
		// from 11, so end is 13, and the id is the substring from 12, which is "2".
		int ch = favorites.indexOf("%" + name + "%") + 1;
		int end = favorites.indexOf(".%", ch + name.length());
		if (end == -1)
			end = favorites.length();
		return favorites.substring(ch + name.length() + 1, end);
	}
}
