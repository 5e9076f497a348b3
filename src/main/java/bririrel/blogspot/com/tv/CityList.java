package bririrel.blogspot.com.tv;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of cities that can be passed through a Parcel: the count, then name, id and parent id of
 * each city.
 */
public class CityList extends ArrayList<City> implements Parcelable {
	private static final long serialVersionUID = 1L;

	public CityList() {
	}

	public List<String> getNames() {
		return City.CityNameFact(this);
	}

	public static final Parcelable.Creator<CityList> CREATOR = new Parcelable.Creator<CityList>() {
		public CityList createFromParcel(Parcel in) {
			CityList list = new CityList();
			for (int i = 0, n = in.readInt(); i < n; i++)
				list.add(new City(in.readString(), in.readInt(), in.readInt()));
			return list;
		}

		public CityList[] newArray(int size) {
			return new CityList[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(size());
		for (City city : this) {
			dest.writeString(city.name);
			dest.writeInt(city.id);
			dest.writeInt(city.parentid);
		}
	}
}
