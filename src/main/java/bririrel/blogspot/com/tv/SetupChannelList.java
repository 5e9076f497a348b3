/*
 * A list of setup channels that can be passed in a Parcel. Each channel is written as id, name,
 * checked flag (1 or 0) and index, after a leading count, and the Parcel constructor reads them
 * back in that order. It also gives the channel names as an array and compares two lists by the
 * checked state of the channels they share by id.
 */
package bririrel.blogspot.com.tv;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;

public class SetupChannelList extends ArrayList<SetupChannel> implements Parcelable {
	private static final long serialVersionUID = 663585476779879096L;
	
	public static final Parcelable.Creator<SetupChannelList> CREATOR =  
	        new Parcelable.Creator<SetupChannelList>() {  
	            public SetupChannelList createFromParcel(Parcel in) {  
	                return new SetupChannelList(in);  
	            }  
	  
	            public SetupChannelList[] newArray(int size) {  
	                return null;
	            }  
	};

	public SetupChannelList() {
		super();
	}
    
	public SetupChannelList(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Reads a count and then, per record, id, name, checked as an int where 1 means true, and
	 * index, exactly mirroring writeToParcel; changing one side without the other misaligns every
	 * later field.
	 */
	private void readFromParcel(Parcel in) {
        this.clear();
		final int size = in.readInt();
		
	    for (int i = 0; i < size; i++) {
	        String id = in.readString();
	        String name = in.readString();
	        boolean checked = (in.readInt() == 1) ? true: false;
	        int index = in.readInt();
            this.add(new SetupChannel(id, name, checked, index));
	    }
	}
	
	 public int describeContents() {  
		return 0;  
	 }  
	
	public void writeToParcel(Parcel parcel, int flags) {
		final int size = this.size();
		parcel.writeInt(size);
        for (int i = 0; i < size; i++) {
        	final SetupChannel ch = this.get(i);
        	parcel.writeString(ch.id);
        	parcel.writeString(ch.name);
        	parcel.writeInt(ch.checked ? 1 : 0);
        	parcel.writeInt(ch.index);
        }
	}
	
	public String[] getNames() {
        final int size = this.size();
        String[] names = new String[size];
        for (int i = 0; i < size; i++) {
        	SetupChannel ch = this.get(i);
        	names[i] = ch.name;
        }
        return names;
    }
	
	/**
	 * The argument must be a SetupChannelList, since it is cast. Sizes must be equal, then each
	 * channel of the other list found here by id must have the same checked flag; ids missing here
	 * are skipped, so [a, b] against [a, c] with matching flags on a returns true.
	 */
	@Override
	public boolean containsAll(Collection<?> collection) {
		if(collection.size() != this.size()) {
			return false;
		}
        final SetupChannelList other = (SetupChannelList)collection;
		final int size = other.size();
        for (int i = 0; i < size; i++) {
            int index = index(other.get(i));
            if (index != -1) {
                if (other.get(i).checked != this.get(index).checked) {
                    return false;
                }
            }
        }
		return true;
	}
	
	/**
	 * Linear search by id using null-safe equality; returns the first matching position or -1.
	 */
	private int index(final SetupChannel val) {
        int size = this.size();
        for (int i = 0; i < size; i++) {
            final SetupChannel lval = this.get(i);
            if(val.id == null ? lval.id == null : val.id.equals(lval.id)) {
            	return i;
            }
        }
        return -1;
    }
}
