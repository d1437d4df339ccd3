package myrunner.app.data;

/**
 * A passenger of a bus ("api/booking/passengers") or of a ticket ("api/booking/view-ticket").
 */
public class Passenger {

    public int id;
    public String name;
    public String age;
    public String seatNo;
    public String gender;
    public String contactNo;
    public String paymentMethod;
    public String bookingState;
    public String passportNo;
    public String identificationNo;
    public String stoppage;
    public String price;
    public String busCompany;
    public String timeDuration;
}
