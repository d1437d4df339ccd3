/*
 * Hosts the signed-in operator's screens in a navigation drawer, swapping fragments into
 * R.id.container. The home screen depends on the role_id saved at login. Role 3 gets
 * BusSearchFragment; other roles get BusDetailsFragment for the bus id stored under
 * operatorBusIdKey, and once fine-location permission is granted under request code 111 they also
 * start LocationUpdateService. Drawer picks clear the back stack and show a single fragment.
 * onBackPressed walks back toward the home screen before asking to exit, and logout returns the
 * app to MainActivity in the customer role.
 */
package myrunner.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.adapter.DrawerAdapter;
import myrunner.app.data.BusData;
import myrunner.app.data.DrawerItem;
import myrunner.app.fragment.AboutUsFragment;
import myrunner.app.fragment.BusTrackFragment;
import myrunner.app.fragment.PaymentFragment;
import myrunner.app.bus.search.BusAmenitiesFragment;
import myrunner.app.bus.search.BusDetailsFragment;
import myrunner.app.bus.search.BusPassengersFragment;
import myrunner.app.bus.search.BusReviewFragment;
import myrunner.app.bus.search.BusSearchFragment;
import myrunner.app.bus.search.ContactUsFragment;
import myrunner.app.bus.search.FareHistoryFragment;
import myrunner.app.bus.search.OperatorProfileFragment;
import myrunner.app.bus.search.PassengerInfoFragment;
import myrunner.app.utils.AppConstants;
import myrunner.app.utils.LocationUpdateService;
import myrunner.app.utils.PermissionUtils;

public class OperatorMainActivity extends BaseActivity implements LocationListener, BaseActivity.PermissionCallback, PermissionUtils.PermissionListener {

    private DrawerLayout drawerLayout;
    private LinearLayout headerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private TextView profileGoTextView, nameTextView;
    private ListView drawerListView;
    private ImageView profileImageView;

    private ArrayList<DrawerItem> drawerItems = new ArrayList<>();
    /**
     * Bus id passed to fragments and to LocationUpdateService; onCreate first takes it from the
     * bus_id extra, then overwrites it with the value stored under operatorBusIdKey.
     */
    String busId;


    BusData busInfo = new BusData(Parcel.obtain());

    private DrawerAdapter drawerAdapter;

    /**
     * Drawer positions follow the order of the icon array and the operator_drawer_items labels
     * built in setupDrawerItems, so reordering either means changing these cases.
     */
    AdapterView.OnItemClickListener drawerItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Fragment fragment = null;


            switch (position) {
                case 0:

                    // Position 0 rebuilds the role-dependent home screen the way showHome does,
                    // but passes the field busId instead of the session value.
                    Bundle args = new Bundle();
                    if (session.getInt("role_id") == 3) {
                        fragment = new BusSearchFragment();
                        args.putString("bus_id", busId);
                    } else {
                        fragment = new BusDetailsFragment();

                        args.putString("bus_id", busId);
                    }
                    fragment.setArguments(args);

                    break;


                case 1:
                    fragment = new FareHistoryFragment();
                    break;


                case 2:
                    fragment = new BusReviewFragment();
                    break;
                case 3:
                    fragment = new BusPassengersFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("bus_id", busId);
                    fragment.setArguments(bundle);
                    break;

                case 4:
                    fragment = new ContactUsFragment();
                    break;
                case 5:
                    fragment = new AboutUsFragment();
                    break;
                // Logout leaves fragment null, so after it only the drawer is closed.
                case 6:
                    logout();
                    break;


            }
            if (fragment != null) {


                // Popping everything first and then replacing without addToBackStack leaves the
                // back stack empty. Back on a drawer screen therefore reaches onBackPressed's
                // showHome or confirmExit branch instead of popping.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();

            }
            drawerLayout.closeDrawers();
        }
    };

    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        headerLayout = (LinearLayout) findViewById(R.id.headLL);
        profileImageView = (ImageView) findViewById(R.id.profilePicCIV);
        nameTextView = (TextView) findViewById(R.id.nameTV);
        profileGoTextView = (TextView) findViewById(R.id.profile_go_TV);
        headerLayout.requestLayout();


        headerLayout.setOnClickListener(this);
        profileGoTextView.setOnClickListener(this);
        drawerListView = (ListView) findViewById(R.id.drawerLV);

        //Initialise the toggle button.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Shows the stored name and profile picture in the drawer header.
     */
    private void refreshDrawerHeader() {
        String fullName = session.getString("fullname");
        String userProfile = session.getString("user_profile");
        // The picture is loaded only when a URL was stored; otherwise the view keeps whatever
        // image it already shows.
        if (userProfile != null && !userProfile.isEmpty()) {
            Picasso.with(this)
                    .load(userProfile)
                    .placeholder(R.drawable.user_placeholder)
                    .into(profileImageView);

        }
        nameTextView.setText(fullName);
    }


    private void showHome() {
        // Replaces the container without adding to the back stack, and takes the bus id from the
        // session rather than from busId.
        Fragment fragment = session.getInt("role_id") == 3 ? new BusSearchFragment() : new BusDetailsFragment();
        Bundle args = new Bundle();
        args.putString("bus_id", session.getString(AppConstants.operatorBusIdKey));
        fragment.setArguments(args);

        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    private void showCancelBookingDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.cancel_booking);
        alertDialog.setMessage(R.string.are_you_sure_want_cancel_ckng);
        alertDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes pops the back stack to leave the passenger form; No only closes the dialog.
                getSupportFragmentManager().popBackStack();
            }
        });
        alertDialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Sets up the drawer items.
     */
    private void setupDrawerItems() {
        // There are seven icons, and the label array needs at least as many entries or the loop
        // throws ArrayIndexOutOfBoundsException.
        Integer[] drawericons = {R.mipmap.ic_home_draweer, R.mipmap.ic_booking_draweer, R.mipmap.ic_history, R.mipmap.ic_booking_draweer, R.mipmap.ic_contact, R.mipmap.ic_about_us, R.mipmap.ic_logout};
        String[] drawerlabels = getResources().getStringArray(R.array.operator_drawer_items);

        for (int i = 0; i < drawericons.length; i++) {
            DrawerItem drawerItem = new DrawerItem();
            drawerItem.icon = drawericons[i];
            drawerItem.title = drawerlabels[i];
            drawerItems.add(drawerItem);
        }
        drawerAdapter = new DrawerAdapter(this, 0, drawerItems);
        drawerListView.setAdapter(drawerAdapter);
        drawerListView.setOnItemClickListener(drawerItemClickListener);
    }

    private void logout() {
        // The logout request is sent before the auth code is cleared.
        volleyHelper.sendRequest("api/user/logout", null, this);
        volleyHelper.setAuthCode(null);
        // The operator's account leaves the session, the app goes back to the customer's role and
        // the bus stops reporting its position.
        session.putString("userid", "");
        session.putString("fullname", "");
        session.putInt("role_id", 6);
        stopService(new Intent(this, LocationUpdateService.class));
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Request code 111 is the one onCreate uses for fine location; a grant under any other
        // code only shows a toast.
        if (requestCode == 111) {
            startLocationUpdates();

        } else {
            showToast(getString(R.string.after_permisiion));
        }
    }

    @Override
    public void onPermissionRejected(String permission, int requestCode) {

    }

    @Override
    public void onPermissionDenied(int requestCode) {

    }

    @Override
    public void onBackPressed() {
        // The order of checks matters: the passenger form always asks before leaving, then a
        // deeper back stack is popped, then a home screen asks to exit, and any other screen
        // returns home. The first home fragment sits alone on the back stack (count 1), so Back on
        // it reaches confirmExit.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof PassengerInfoFragment) {
            showCancelBookingDialog();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else if (fragment instanceof BusDetailsFragment || fragment instanceof BusSearchFragment) {
            confirmExit();
        } else {
            showHome();
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the profile link is handled here; it opens OperatorProfileFragment as a fresh root,
        // the same way drawer picks do.
        if (v == profileGoTextView) {
            Fragment fragment = new OperatorProfileFragment();
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            drawerLayout.closeDrawers();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operatar_main);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initDrawer();
        setupDrawerItems();

        // startLocationUpdates below receives the busId from this extra, because it runs before
        // busId is reloaded from the session.
        if (getIntent().hasExtra("bus_id"))
            busId = getIntent().getStringExtra("bus_id");
        // Location updates are only started for roles other than 3
        if (session.getInt("role_id") != 3)
            if (checkAndRequestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                    111, OperatorMainActivity.this)) {
                startLocationUpdates();
            }
        // The stored bus id overrides the extra, and writing it back keeps the key set for
        // showHome.
        busId = session.getString(AppConstants.operatorBusIdKey);
        session.putString(AppConstants.operatorBusIdKey, busId);


        Fragment fragment = null;
        Bundle args = new Bundle();
        // Role 3's search screen gets no bus id here.
        if (session.getInt("role_id") == 3) {
            fragment = new BusSearchFragment();

        } else {
            fragment = new BusDetailsFragment();
            args.putString("bus_id", busId);


        }

        fragment.setArguments(args);

        // Unlike drawer picks, this first fragment is added to the back stack, which gives the
        // count of 1 that onBackPressed checks.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.container);
        // These screens show the Up arrow instead of the drawer icon; any other fragment,
        // including both home screens, gets the drawer icon.
        if (frag instanceof OperatorProfileFragment ||
                frag instanceof AboutUsFragment ||
                frag instanceof BusAmenitiesFragment ||
                frag instanceof ContactUsFragment ||
                frag instanceof PassengerInfoFragment ||
                frag instanceof FareHistoryFragment ||
                frag instanceof PaymentFragment ||
                frag instanceof BusReviewFragment ||
                frag instanceof BusTrackFragment
                ) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // While the drawer icon is shown, the toggle consumes the home tap to open or close the
        // drawer, and the header is refreshed from the session. While the Up arrow is shown, the
        // tap falls through to onBackPressed.
        if (drawerToggle.onOptionsItemSelected(item)) {
            refreshDrawerHeader();
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Calling syncState after the activity is restored brings the toggle icon into step with
        // the drawer's open state.
        drawerToggle.syncState();
    }


    void startLocationUpdates() {
        // The service is started with busId as it stands at call time.
        LocationUpdateService.start(this, busId);

    }

    @Override
    public void onLocationChanged(final Location location) {
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }
}
