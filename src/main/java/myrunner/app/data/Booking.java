/*
 * Holds one booking as strings and passes it between screens as a Parcelable. The Parcel
 * constructor and writeToParcel move the same 30 strings and one list in the same order, with the
 * co-passenger list nested after seatNumbers. CREATOR rebuilds both the outer booking and each
 * nested co-passenger.
 */
package myrunner.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A booking from "api/booking/my" or "api/booking/history". Its co-passengers are Bookings that
 * fill only the passenger fields.
 */
public class Booking implements Parcelable {

    public String id;
    public String date;
    public String price;
    public String busId;
    public String title;
    public String fromCity;
    public String toCity;
    public String fare;
    public String startTime;
    public String endTime;
    public String estimatedTime;
    public String busType;
    public String type;
    public String reason;
    public String totalSeatsBooked;
    public String createUserName;
    public String bookingType;
    public String createTime;
    public String ticket;
    public String viewTicket;
    public String state;
    public String isReview;
    public String stoppageTitle;
    public String seatNumbers;
    /**
     * Created together with the object, so the Parcel constructor can fill it in place and a
     * booking without co-passengers carries an empty list rather than null.
     */
    public ArrayList<Booking> coPassengers = new ArrayList<>();

    // co-passenger fields
    public String passengerName;
    public String age;
    public String seatNo;
    public String contactNo;
    public String genderId;
    public String gender;

    /**
     * Reads in exactly the order writeToParcel writes. A field added to only one of them, or moved
     * in one, shifts every later value into the wrong field.
     */
    public Booking(Parcel in) {
        id = in.readString();
        date = in.readString();
        price = in.readString();
        busId = in.readString();
        title = in.readString();
        fromCity = in.readString();
        toCity = in.readString();
        fare = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        estimatedTime = in.readString();
        busType = in.readString();
        type = in.readString();
        reason = in.readString();
        totalSeatsBooked = in.readString();
        createUserName = in.readString();
        bookingType = in.readString();
        createTime = in.readString();
        ticket = in.readString();
        viewTicket = in.readString();
        state = in.readString();
        isReview = in.readString();
        stoppageTitle = in.readString();
        seatNumbers = in.readString();
        // Each entry is built through CREATOR, so a co-passenger is itself a full Booking that
        // reads its own nested list in turn.
        in.readTypedList(coPassengers, CREATOR);
        passengerName = in.readString();
        age = in.readString();
        seatNo = in.readString();
        contactNo = in.readString();
        genderId = in.readString();
        gender = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(date);
        dest.writeString(price);
        dest.writeString(busId);
        dest.writeString(title);
        dest.writeString(fromCity);
        dest.writeString(toCity);
        dest.writeString(fare);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(estimatedTime);
        dest.writeString(busType);
        dest.writeString(type);
        dest.writeString(reason);
        dest.writeString(totalSeatsBooked);
        dest.writeString(createUserName);
        dest.writeString(bookingType);
        dest.writeString(createTime);
        dest.writeString(ticket);
        dest.writeString(viewTicket);
        dest.writeString(state);
        dest.writeString(isReview);
        dest.writeString(stoppageTitle);
        dest.writeString(seatNumbers);
        // Must stay at this position, matching readTypedList in the constructor. Each entry writes
        // all its own fields, including its own co-passenger list.
        dest.writeTypedList(coPassengers);
        dest.writeString(passengerName);
        dest.writeString(age);
        dest.writeString(seatNo);
        dest.writeString(contactNo);
        dest.writeString(genderId);
        dest.writeString(gender);
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The system uses this to rebuild a Booking from an Intent or Bundle, and readTypedList uses
     * it for co-passengers. newArray returns an array of the requested size with null slots.
     */
    public static final Creator<Booking> CREATOR = new Creator<Booking>() {
        @Override
        public Booking createFromParcel(Parcel in) {
            return new Booking(in);
        }

        @Override
        public Booking[] newArray(int size) {
            return new Booking[size];
        }
    };
}
