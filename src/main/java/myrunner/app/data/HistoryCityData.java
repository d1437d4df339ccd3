package myrunner.app.data;

/**
 * A recently picked city, kept in the saved recent-city list.
 */
public class HistoryCityData {

    public int id;
    public String name;
}
