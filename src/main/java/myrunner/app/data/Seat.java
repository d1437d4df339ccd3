package myrunner.app.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One cell of a bus seat layout. isAvailable is 1 for a free seat and 2 once the user selects it;
 * isSet is false for a cell that is not a seat.
 */
public class Seat implements Parcelable {

    public int id;
    public int seatNo;
    public int isAvailable;
    public String isBooked;
    public String isOnline;
    public boolean isSet;
    public BookingInfo bookingInfo;

    public Seat(Parcel in) {
        id = in.readInt();
        seatNo = in.readInt();
        isAvailable = in.readInt();
        isBooked = in.readString();
        isOnline = in.readString();
        isSet = in.readByte() != 0;
        bookingInfo = in.readParcelable(BookingInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(seatNo);
        dest.writeInt(isAvailable);
        dest.writeString(isBooked);
        dest.writeString(isOnline);
        dest.writeByte((byte) (isSet ? 1 : 0));
        dest.writeParcelable(bookingInfo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Seat> CREATOR = new Creator<Seat>() {
        @Override
        public Seat createFromParcel(Parcel in) {
            return new Seat(in);
        }

        @Override
        public Seat[] newArray(int size) {
            return new Seat[size];
        }
    };
}
