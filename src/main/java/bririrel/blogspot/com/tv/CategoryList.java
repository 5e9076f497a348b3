/*
 * An ArrayList of Category that can pass through an Android Parcel, plus static helpers that work
 * on any Category list: taking names and checked flags out as arrays, testing for a checked entry
 * with a given id, and saving or restoring the checked flags as a string of '1' and '0'.
 * readFromParcel must read in the order writeToParcel writes: the count first, then for each entry
 * the id, two strings and the checked byte.
 */
package bririrel.blogspot.com.tv;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CategoryList extends ArrayList<Category> implements Parcelable {
	private static final long serialVersionUID = 663585476779879096L;

	public CategoryList() {
	}

	public CategoryList(Parcel in) {
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		// Clearing first means the parcel replaces the list's contents instead of adding to them.
		this.clear();
		int len = in.readInt();
		for (int i = 0; i < len; i++) {
			this.add(new Category(in.readInt(), in.readString(), in.readString(),
					in.readByte() != 0));
		}
	}
	
	public static final Parcelable.Creator<CategoryList> CREATOR = new Parcelable.Creator<CategoryList>() {
		public CategoryList createFromParcel(Parcel in) {
			return new CategoryList(in);
		}

		public CategoryList[] newArray(int size) {
			return new CategoryList[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		int len = this.size();
		dest.writeInt(len);
		Category cat = null;
		for (int i = 0; i < len; i++) {
			cat = this.get(i);
			dest.writeInt(cat.id);
			dest.writeString(cat.imgpath);
			dest.writeString(cat.name);
			// A boolean is written as one byte, 1 or 0; on reading, any non-zero byte counts as
			// true.
			dest.writeByte((byte) (cat.checked ? 1 : 0));
		}
	}

	public static String[] getNames(ArrayList<Category> cat) {
		String[] names = new String[cat.size()];
		for (int i = 0, count = names.length; i < count; i++) {
			names[i] = cat.get(i).name;
		}
		return names;
	}

	public static boolean[] getChecked(ArrayList<Category> cat) {
		boolean[] checked = new boolean[cat.size()];
		for (int i = 0, count = checked.length; i < count; i++) {
			checked[i] = cat.get(i).checked;
		}
		return checked;
	}

	/**
	 * target is parsed only when a checked entry is reached, so a non-numeric target throws
	 * NumberFormatException only then. The unboxed Integer is compared by value.
	 */
	public static boolean containandchecked(ArrayList<Category> cat, String target){
		for(int i = 0, c = cat.size(); i < c; i++){
			if (cat.get(i).checked)
			if (cat.get(i).id == Integer.valueOf(target)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each character sets the entry at the same position; '1' checks it and any other character
	 * unchecks it. "101" checks entries 0 and 2. A string longer than the list throws
	 * IndexOutOfBoundsException, and a shorter one leaves the remaining entries unchanged.
	 */
	public static void setsel(ArrayList<Category> cat, String vals) {
		char[] c = vals.toCharArray();
		for (int i = 0, len = c.length; i < len; i++) {
			cat.get(i).checked = c[i] == '1';
		}
	}

	/**
	 * The inverse of setsel: it yields one character per entry, in list order.
	 */
	public static String getsel(ArrayList<Category> cat) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0, len = cat.size(); i < len; i++) {
			sb.append(cat.get(i).checked ? '1' : '0');
		}
		return sb.toString();
	}
}
