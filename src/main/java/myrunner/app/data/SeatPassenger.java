/*
 * Carries one chosen seat and the passenger details entered for it between screens as a
 * Parcelable. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them: seatNo, price, name, age, genderId, contactNo, passportNo, identificationNo. A new field
 * must go at the same position in both methods, or every later field is read from the wrong bytes.
 */
package myrunner.app.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A selected seat and the passenger details entered for it. price is this seat's fare.
 */
public class SeatPassenger implements Parcelable {

    public int seatNo;
    public String price;
    public String name;
    public String age;
    public int genderId;
    public String contactNo;
    public String passportNo;
    public String identificationNo;

    public SeatPassenger(Parcel in) {
        seatNo = in.readInt();
        price = in.readString();
        name = in.readString();
        age = in.readString();
        // genderId is stored as an int rather than text, so it is read with readInt. The string
        // fields around it may be null, because writeString accepts null.
        genderId = in.readInt();
        contactNo = in.readString();
        passportNo = in.readString();
        identificationNo = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(seatNo);
        dest.writeString(price);
        dest.writeString(name);
        dest.writeString(age);
        dest.writeInt(genderId);
        dest.writeString(contactNo);
        dest.writeString(passportNo);
        dest.writeString(identificationNo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel and Intent extras use this to rebuild SeatPassenger objects and arrays of them.
     */
    public static final Creator<SeatPassenger> CREATOR = new Creator<SeatPassenger>() {
        @Override
        public SeatPassenger createFromParcel(Parcel in) {
            return new SeatPassenger(in);
        }

        @Override
        public SeatPassenger[] newArray(int size) {
            return new SeatPassenger[size];
        }
    };
}
