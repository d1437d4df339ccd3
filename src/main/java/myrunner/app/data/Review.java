/*
 * Holds one bus review's fields as plain public values that other code fills and reads directly.
 */
package myrunner.app.data;

/**
 * A bus review from "api/bus/reviews".
 */
public class Review {

    public String id;
    public String rate;
    public double rateValue;
    public String review;
    public String busId;
    public String createTime;
    public String createUserName;
    public String imageFile;
}
