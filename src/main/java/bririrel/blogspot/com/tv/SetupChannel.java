/*
 * Holds one channel entry: an id, a name, a checked flag, and an index. It can be passed between
 * Android components as a Parcelable, and indexComparator orders entries by index.
 */
package bririrel.blogspot.com.tv;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;

public class SetupChannel implements Parcelable{
	
	public String id;
	public String name;
	public boolean checked;
	public int index;
	
	public static Comparator<? super SetupChannel> indexComparator =new Comparator<SetupChannel>() {
		
		@Override
		public int compare(SetupChannel first, SetupChannel second) {
			  // Returns 1, 0 or -1 by comparing index values, so sorting puts lower indexes first.
			  return (first.index>second.index?1:first.index==second.index?0:-1);
		}
	};

	public SetupChannel(String channelid, String channelname, boolean ch, int index) {
		id=channelid;
		name=channelname;
		checked=ch;
		this.index=index;
	}
	
	/**
	 * Fields are read in the same order writeToParcel writes them; changing one order without the
	 * other corrupts the data.
	 */
	public SetupChannel(Parcel parcel) {
	id = parcel.readString();
	name = parcel.readString();
	checked = parcel.readInt()==1;
	index = parcel.readInt();
	}

	public static final Parcelable.Creator<SetupChannel> CREATOR = new Parcelable.Creator<SetupChannel>() {
		public SetupChannel createFromParcel(Parcel in) {
			return new SetupChannel(in);
		}

		public SetupChannel[] newArray(int size) {
			return new SetupChannel[size];
		}
	};
	
	@Override
	   public int describeContents() {
	      return 0;
	   }

	   @Override
	   public void writeToParcel(Parcel dest, int flags) {
	        dest.writeString(id);
	        dest.writeString(name);
	        // The boolean is stored as 1 or 0, and the parcel constructor reads any value other
	        // than 1 as false.
	        dest.writeInt(checked?1:0);
	        dest.writeInt(index);
	    }
	    
}
