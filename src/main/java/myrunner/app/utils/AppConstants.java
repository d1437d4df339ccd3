package myrunner.app.utils;

public class AppConstants {

    /** Session key of the bus an operator runs or picked. */
    public static final String operatorBusIdKey = "bus_id";
    /** Device type sent with login and sign-up: 1 for Android. */
    public static final int DEVICE_TYPE = 1;
    /** Payment method of a booking paid later. */
    public static final String PAYMENT_METHOD = "pay_later";
}
