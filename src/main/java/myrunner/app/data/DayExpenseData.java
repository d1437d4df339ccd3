/*
 * Carries one day's expense total, with its date and day label, between Android components as a
 * Parcelable. The Parcel constructor must read expenses, date and day in the same order that
 * writeToParcel writes them, because a Parcel is read back by position.
 */
package myrunner.app.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One day's expense total of a bus, from "api/expense/weekly".
 */
public class DayExpenseData implements Parcelable {

    public int expenses;
    public String date;
    public String day;

    public DayExpenseData(Parcel in) {
        expenses = in.readInt();
        date = in.readString();
        day = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(expenses);
        dest.writeString(date);
        dest.writeString(day);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Parcel and Intent extras rebuild instances. newArray gives the typed array that
     * Parcelable arrays need.
     */
    public static final Creator<DayExpenseData> CREATOR = new Creator<DayExpenseData>() {
        @Override
        public DayExpenseData createFromParcel(Parcel in) {
            return new DayExpenseData(in);
        }

        @Override
        public DayExpenseData[] newArray(int size) {
            return new DayExpenseData[size];
        }
    };
}
