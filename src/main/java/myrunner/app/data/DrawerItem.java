package myrunner.app.data;

/**
 * One row of the navigation drawer.
 */
public class DrawerItem {

    public int icon;
    public String title;
}
