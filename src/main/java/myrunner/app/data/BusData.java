/*
 * Carries one bus, or one of its stops, between screens as a Parcelable. Ints and strings are
 * mixed, so the constructor and writeToParcel must use the same read or write call at each
 * position. Stops nest as BusData through CREATOR, and the two City values are written with their
 * class, so each can be null.
 */
package myrunner.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A bus from the search, bus and bus-list replies. Its stops (pick-up points) are BusData objects
 * that fill only the stop fields. fromCityInfo, toCityInfo, date and selectedStopId are set by the
 * app on the way from the results to the booking screens.
 */
public class BusData implements Parcelable {

    public int id;
    public int fromCityId;
    public int toCityId;
    public String fromCity;
    public String toCity;
    public String title;
    public int fare;
    public String busType;
    public String estimatedTime;
    public String startTime;
    public String endTime;
    public int seatLeft;
    public String isNearDepartureTime;
    /**
     * Created with the object so that readTypedList can fill it in place. A bus without stops
     * carries an empty list, not null.
     */
    public ArrayList<BusData> stoppages = new ArrayList<>();
    public String date;
    public City fromCityInfo;
    public City toCityInfo;
    public String selectedStopId;

    // stop fields
    public String stopId;
    public String location;
    public String lat;
    public String longitude;
    public String stayTime;
    public String bus;

    /**
     * Order and type of each read must match writeToParcel. Reading an int where a string was
     * written, or the reverse, misreads every later field.
     */
    public BusData(Parcel in) {
        id = in.readInt();
        fromCityId = in.readInt();
        toCityId = in.readInt();
        fromCity = in.readString();
        toCity = in.readString();
        title = in.readString();
        fare = in.readInt();
        busType = in.readString();
        estimatedTime = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        seatLeft = in.readInt();
        isNearDepartureTime = in.readString();
        // Each stop is rebuilt through CREATOR as a full BusData, which then reads its own stop
        // list in turn.
        in.readTypedList(stoppages, CREATOR);
        date = in.readString();
        // City's class loader is passed so the City type named in the parcel can be found when the
        // parcel is read back.
        fromCityInfo = in.readParcelable(City.class.getClassLoader());
        toCityInfo = in.readParcelable(City.class.getClassLoader());
        selectedStopId = in.readString();
        stopId = in.readString();
        location = in.readString();
        lat = in.readString();
        longitude = in.readString();
        stayTime = in.readString();
        bus = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(fromCityId);
        dest.writeInt(toCityId);
        dest.writeString(fromCity);
        dest.writeString(toCity);
        dest.writeString(title);
        dest.writeInt(fare);
        dest.writeString(busType);
        dest.writeString(estimatedTime);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeInt(seatLeft);
        dest.writeString(isNearDepartureTime);
        dest.writeTypedList(stoppages);
        dest.writeString(date);
        // writeParcelable also handles a null value, which readParcelable then returns as null, so
        // the city info may be unset when passed on.
        dest.writeParcelable(fromCityInfo, flags);
        dest.writeParcelable(toCityInfo, flags);
        dest.writeString(selectedStopId);
        dest.writeString(stopId);
        dest.writeString(location);
        dest.writeString(lat);
        dest.writeString(longitude);
        dest.writeString(stayTime);
        dest.writeString(bus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by the system to recreate a BusData from an Intent or Bundle, and by readTypedList for
     * stops.
     */
    public static final Creator<BusData> CREATOR = new Creator<BusData>() {
        @Override
        public BusData createFromParcel(Parcel in) {
            return new BusData(in);
        }

        @Override
        public BusData[] newArray(int size) {
            return new BusData[size];
        }
    };
}
