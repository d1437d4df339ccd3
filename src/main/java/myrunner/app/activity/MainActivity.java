/*
 * Hosts the app's screens as fragments in the container view, under a navigation drawer whose rows
 * depend on whether an auth token is set. onCreate wires the drawer views and toggle and shows bus
 * search. onResume, through loadDrawer, rebuilds the drawer rows and click listener for the
 * logged-in or logged-out state. Drawer clicks, the header and back presses all swap fragments in
 * the container, and onCreateOptionsMenu checks the showing fragment again whenever the menu is
 * invalidated. Back on the passenger and payment screens goes through a confirmation dialog first.
 */
package myrunner.app.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.toxsl.imageview.CircularImageView;

import java.util.ArrayList;

import myrunner.app.R;
import myrunner.app.adapter.DrawerAdapter;
import myrunner.app.data.DrawerItem;
import myrunner.app.fragment.AboutUsFragment;
import myrunner.app.fragment.BaseFragment;
import myrunner.app.fragment.BookingDetailFragment;
import myrunner.app.fragment.BookingHistoryFragment;
import myrunner.app.fragment.BookingsFragment;
import myrunner.app.fragment.BusDetailsFragment;
import myrunner.app.fragment.BusResultFragment;
import myrunner.app.fragment.BusSearchFragment;
import myrunner.app.fragment.BusTrackFragment;
import myrunner.app.fragment.ContactUsFragment;
import myrunner.app.fragment.PassengerDetailsFragment;
import myrunner.app.fragment.PaymentFragment;
import myrunner.app.fragment.ProfileFragment;
import myrunner.app.fragment.TicketViewFragment;

public class MainActivity extends BaseActivity {

    public Toolbar toolbar;
    private CircularImageView profileImage;
    private TextView nameText;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private DrawerAdapter drawerAdapter;
    private LinearLayout headerLayout;
    /**
     * Backing list shared by every DrawerAdapter built here. Its order must match the position
     * switches in the two click listeners.
     */
    private ArrayList<DrawerItem> drawerItems = new ArrayList<>();

    /**
     * Puts a new BusSearchFragment in the container. Used at startup and when back is pressed on
     * any other root screen.
     */
    private void showBusSearch() {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new BusSearchFragment()).commit();
    }

    /**
     * Must run before onResume, because it creates the first drawerAdapter that loadDrawer
     * clears. Header clicks go to this activity's onClick.
     */
    private void initDrawer() {
        drawerAdapter = new DrawerAdapter(this, 0, drawerItems);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        headerLayout = (LinearLayout) findViewById(R.id.headLL);
        profileImage = (CircularImageView) findViewById(R.id.profilePicCIV);
        nameText = (TextView) findViewById(R.id.nameTV);
        headerLayout.requestLayout();
        headerLayout.setOnClickListener(this);
        drawerList = (ListView) findViewById(R.id.drawerLV);
        // Both callbacks invalidate the options menu, which re-runs onCreateOptionsMenu and resets
        // the value passed to the toggle.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Refreshes the header from the session's fullname and user_profile values. The image load is
     * skipped for a null or empty URL, so the view keeps whatever it already shows.
     */
    private void refreshDrawerHeader() {
        String fullName = session.getString("fullname");
        String imageUrl = session.getString("user_profile");

        if (imageUrl != null && !imageUrl.isEmpty())
            Picasso.with(this).load(imageUrl).placeholder(R.drawable.user_placeholder).into(profileImage);

        nameText.setText(fullName);
    }

    private void loadNonLoginDrawer() {
        drawerAdapter.clear();
        Integer[] imageId = {R.mipmap.ic_logout, R.mipmap.ic_contact, R.mipmap.ic_about_us};
        String[] items = getResources().getStringArray(R.array.non_login_drawer_items);
        // The loop length comes from imageId, so non_login_drawer_items needs at least three
        // entries. Entry i must match case i in nonLoginItemClickListener.
        for (int i = 0; i < imageId.length; i++) {
            DrawerItem item = new DrawerItem();
            item.icon = imageId[i];
            item.title = items[i];
            drawerItems.add(item);
        }

        // Each time, a new adapter over the same list is set, together with the listener whose
        // positions fit these three rows.
        drawerAdapter = new DrawerAdapter(this, 0, drawerItems);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(nonLoginItemClickListener);

    }

    AdapterView.OnItemClickListener nonLoginItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Stays null for the login row, so only the contact and about rows change the
            // container. drawerLayout.closeDrawers() below runs for all three rows.
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    startActivity(new Intent(MainActivity.this, LogInSignUpActivity.class));
                    break;
                case 1:
                    fragment = new ContactUsFragment();
                    break;
                case 2:
                    fragment = new AboutUsFragment();
                    break;
            }

            if (fragment != null) {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            }
            drawerLayout.closeDrawers();
        }
    };

    private void loadLoggedInDrawer() {
        drawerAdapter.clear();
        // Six icons, matched by index to the drawer_items titles and to cases 0 to 5 of
        // loggedInItemClickListener.
        Integer[] imageId = {R.mipmap.ic_home_draweer, R.mipmap.ic_booking_draweer, R.mipmap.ic_history, R.mipmap.ic_contact, R.mipmap.ic_about_us, R.mipmap.ic_logout};
        String[] items = getResources().getStringArray(R.array.drawer_items);
        for (int i = 0; i < imageId.length; i++) {
            DrawerItem item = new DrawerItem();
            item.icon = imageId[i];
            item.title = items[i];

            drawerItems.add(item);
        }

        // Same header refresh as refreshDrawerHeader. It is done here because the header is
        // only visible when logged in.
        String fullName = session.getString("fullname");
        String imageUrl = session.getString("user_profile");

        if (imageUrl != null && !imageUrl.isEmpty())
            Picasso.with(this).load(imageUrl).placeholder(R.drawable.user_placeholder).into(profileImage);
        nameText.setText(fullName);

        drawerAdapter = new DrawerAdapter(this, 0, drawerItems);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(loggedInItemClickListener);
    }

    AdapterView.OnItemClickListener loggedInItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new BusSearchFragment();
                    break;
                case 1:
                    fragment = new BookingsFragment();
                    break;
                case 2:
                    fragment = new BookingHistoryFragment();
                    break;
                case 3:
                    fragment = new ContactUsFragment();
                    break;
                case 4:
                    fragment = new AboutUsFragment();
                    break;
                // Logout adds no fragment, because logout itself starts a new MainActivity.
                case 5:
                    logout();
                    break;
            }
            if (fragment != null) {
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            }
            drawerLayout.closeDrawers();
        }
    };

    /**
     * Sends the logout request with no params and clears the token at once, without waiting for
     * the reply. The new MainActivity's loadDrawer then finds no token and shows the non-login
     * drawer.
     */
    private void logout() {
        volleyHelper.sendRequest("api/user/logout", null, this);
        volleyHelper.setAuthCode(null);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Yes runs getSupportFragmentManager().popBackStack(), the same call onBackPressed makes when the back
     * stack is not empty. No only closes the dialog.
     */
    private void confirmCancelBooking() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.cancel_booking);
        dialog.setMessage(R.string.are_you_sure_want_cancel_ckng);
        dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getSupportFragmentManager().popBackStack();
            }
        });
        dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Same as confirmCancelBooking, but with inline title and message text for the payment screen.
     */
    private void confirmCancelPayment() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Cancel Payment");
        dialog.setMessage("Are you sure cancel the payment process ?");
        dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getSupportFragmentManager().popBackStack();
            }
        });
        dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Runs on every back press, before any of the branches below.
        getSupportActionBar().setElevation(4.0F);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // The confirmation screens are checked before the back stack, so back never leaves them
        // without a Yes. Otherwise, with an empty back stack, back on bus search asks to exit and
        // back on any other screen returns to bus search.
        if (fragment instanceof PassengerDetailsFragment) {
            confirmCancelBooking();
        } else if (fragment instanceof PaymentFragment) {
            confirmCancelPayment();
        }
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            if (fragment instanceof BusSearchFragment) {
                confirmExit();
            } else {
                showBusSearch();
            }
        }
    }

    /**
     * Only the drawer header is handled. It runs drawerLayout.closeDrawers() and shows ProfileFragment in the
     * container.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.headLL:
                drawerLayout.closeDrawers();
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new ProfileFragment()).commit();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The drawer rows are not built here but in onResume, which always follows onCreate.
        initDrawer();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        showBusSearch();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // Runs on each invalidateOptionsMenu. Every fragment in this list gets false on the
        // toggle, and all others, bus search included, get true.
        if (fragment instanceof ProfileFragment || fragment instanceof BusResultFragment ||
                fragment instanceof PassengerDetailsFragment || fragment instanceof BookingsFragment ||
                fragment instanceof AboutUsFragment || fragment instanceof BookingDetailFragment ||
                fragment instanceof BookingHistoryFragment || fragment instanceof ContactUsFragment ||
                fragment instanceof TicketViewFragment || fragment instanceof PaymentFragment||
                fragment instanceof PaymentFragment||fragment instanceof BusTrackFragment||
                fragment instanceof BusDetailsFragment) {
            drawerToggle.setDrawerIndicatorEnabled(false);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // When the toggle consumes the item, the header is refreshed from the session and true is
        // returned. Otherwise home goes through onBackPressed, and the item still reaches super.
        if (drawerToggle.onOptionsItemSelected(item)) {
            refreshDrawerHeader();
            handled = true;
        } else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    onBackPressed();
                    break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has built drawerToggle.
        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here lets a login or logout done in another activity show up when this one
        // returns.
        loadDrawer();
    }

    /**
     * Chooses the drawer by auth token. A null token hides the header and loads the three
     * non-login rows. Any other token shows the header and loads the six logged-in rows with the
     * name and photo.
     */
    public void loadDrawer() {
        drawerAdapter.clear();
        if (volleyHelper.getToken() == null) {
            headerLayout.setVisibility(View.GONE);
            loadNonLoginDrawer();
        } else {
            headerLayout.setVisibility(View.VISIBLE);
            loadLoggedInDrawer();
        }
    }
}
