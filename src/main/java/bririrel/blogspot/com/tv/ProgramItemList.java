package bririrel.blogspot.com.tv;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A list of programs that can be passed through a Parcel, each item in ProgramItem's own form.
 */
public class ProgramItemList extends ArrayList<ProgramItem> implements Parcelable {
	private static final long serialVersionUID = 1L;

	public ProgramItemList() {
	}

	public static final Parcelable.Creator<ProgramItemList> CREATOR = new Parcelable.Creator<ProgramItemList>() {
		public ProgramItemList createFromParcel(Parcel in) {
			ProgramItemList list = new ProgramItemList();
			in.readTypedList(list, ProgramItem.CREATOR);
			return list;
		}

		public ProgramItemList[] newArray(int size) {
			return new ProgramItemList[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(this);
	}
}
