/*
 * Carries one country's id, codes and name between screens as a Parcelable. The constructor and
 * writeToParcel move the four strings in the same order.
 */
package myrunner.app.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A country from "api/country/index", offered for the phone code.
 */
public class Country implements Parcelable {

    public String id;
    public String countryCode;
    public String countryName;
    public String phoneCode;

    /**
     * Reads in the order writeToParcel writes. Swapping two lines here would swap those fields,
     * because all four are strings.
     */
    public Country(Parcel in) {
        id = in.readString();
        countryCode = in.readString();
        countryName = in.readString();
        phoneCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(countryCode);
        dest.writeString(countryName);
        dest.writeString(phoneCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
