/*
 * Carries the booking details of one taken seat between screens as a Parcelable. The Parcel
 * constructor and writeToParcel move the same 11 strings in the same order, and CREATOR rebuilds
 * the object from a Parcel.
 */
package myrunner.app.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The booking on a taken seat: the first entry of the seat's "info" array.
 */
public class BookingInfo implements Parcelable {

    public String id;
    public String name;
    public String age;
    public String date;
    public String seatNo;
    public String contactNo;
    public String genderId;
    public String gender;
    public String bookingState;
    public String busId;
    public String bookingId;

    /**
     * Reads in exactly the order writeToParcel writes. Any field moved or added on one side only
     * shifts all later values.
     */
    public BookingInfo(Parcel in) {
        id = in.readString();
        name = in.readString();
        age = in.readString();
        date = in.readString();
        seatNo = in.readString();
        contactNo = in.readString();
        genderId = in.readString();
        gender = in.readString();
        bookingState = in.readString();
        busId = in.readString();
        bookingId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(age);
        dest.writeString(date);
        dest.writeString(seatNo);
        dest.writeString(contactNo);
        dest.writeString(genderId);
        dest.writeString(gender);
        dest.writeString(bookingState);
        dest.writeString(busId);
        dest.writeString(bookingId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by the system to recreate a BookingInfo from an Intent or Bundle. newArray returns an
     * array of null slots.
     */
    public static final Creator<BookingInfo> CREATOR = new Creator<BookingInfo>() {
        @Override
        public BookingInfo createFromParcel(Parcel in) {
            return new BookingInfo(in);
        }

        @Override
        public BookingInfo[] newArray(int size) {
            return new BookingInfo[size];
        }
    };
}
