package myrunner.app.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A city from "api/bus/cities", handed from the search screen to the results and on with the bus.
 */
public class City implements Parcelable {

    public int id;
    public String title;

    public City(Parcel in) {
        id = in.readInt();
        title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<City> CREATOR = new Creator<City>() {
        @Override
        public City createFromParcel(Parcel in) {
            return new City(in);
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };
}
