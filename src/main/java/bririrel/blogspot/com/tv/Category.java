package bririrel.blogspot.com.tv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A program category: its id, image path, name and whether the filter shows it. Parceled in the
 * same field order as CategoryList.
 */
public class Category implements Parcelable {
	public int id;
	public String imgpath;
	public String name;
	public boolean checked;

	public Category(int id, String imgpath, String name, boolean checked) {
		this.id = id;
		this.imgpath = imgpath;
		this.name = name;
		this.checked = checked;
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			return new Category(in.readInt(), in.readString(), in.readString(), in.readByte() != 0);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(imgpath);
		dest.writeString(name);
		dest.writeByte((byte) (checked ? 1 : 0));
	}
}
