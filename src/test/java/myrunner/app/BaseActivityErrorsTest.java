/*
 * Drives BaseActivity's reactions through a freshly built MainActivity. The first test covers an
 * unreachable server, including retry, and a reply that ends the session. The next two cover an
 * HTTP 500 reply and connectivity broadcasts that open and close the network dialog. The last
 * checks that an activity result reaches the fragment that asked for it and that reformatDate
 * handles a date in the wrong pattern. Each home() builds the activity and waits until its start
 * requests finish, so assertions see the screen after the replies.
 */
package myrunner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.toxsl.volley.toolbox.m;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;

import myrunner.app.activity.LogInSignUpActivity;
import myrunner.app.activity.MainActivity;
import myrunner.app.fragment.BookingsFragment;
import stub.api.ApiServer;

/** BaseActivity's request error branches and network dialog. */
public class BaseActivityErrorsTest extends AppTest {

    /**
     * Each call builds a new MainActivity, so requests sent on start run again with the current
     * server and auth code.
     */
    private MainActivity home() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return home;
    }

    private static List<String> dialogTexts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }

    /** A stand-in that is down gives the retry dialog; an expired token sends the user to login. */
    @Test
    public void downStandInAsksToRetryAndExpiredTokenOpensLogin() {
        // The port is kept so the server can restart where the base URL property still points.
        int port = URI.create(server.baseUrl()).getPort();
        // The server stops before home is built, so the requests sent on start cannot connect and
        // the retry dialog appears.
        server.stop();
        MainActivity home = home();
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        assertTrue(dialogTexts(retry).contains(home.getString(R.string.request_timeout_slow_connection)));

        // The restarted server listens on the same port, so the retry click below resends to a
        // working server.
        server = ApiServer.start(port);
        ((AlertDialog) retry).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        home.findViewById(R.id.fromTV).performClick();
        ListView cities = ShadowDialog.getLatestDialog().findViewById(R.id.cityList);
        // A first city row of "Bulawayo, Zimbabwe" shows that the data came from the restarted
        // server after the retry.
        assertEquals("Bulawayo, Zimbabwe", texts(cities.getAdapter().getView(0, null, cities)).get(0));

        // With the auth code "expired-code", the bookings request opened from drawer row 1 gets a
        // reply that the app treats as an ended session.
        m.a(home).setAuthCode("expired-code");
        home = home();
        ListView drawer = home.findViewById(R.id.drawerLV);
        drawer.performItemClick(null, 1, 1);
        settle();
        // The bookings fragment is still shown when the redirect happens. The redirect then shows
        // the toast, clears the token, starts LogInSignUpActivity and finishes home.
        assertTrue(shown(home) instanceof BookingsFragment);
        assertEquals(home.getString(R.string.session_timeout_redirecting), ShadowToast.getTextOfLatestToast());
        assertNull(m.a(home).getToken());
        assertEquals(LogInSignUpActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    /** An HTTP 5xx reply only tells the user: no dialog, the screen stays. */
    @Test
    public void serverErrorShowsToast() throws Exception {
        // Port 0 lets the system choose a free port, and every path answers 500.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            // A length of 2 matches the two bytes of "{}".
            exchange.sendResponseHeaders(500, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        failing.start();
        // This overrides the URL that startServer set, for this test only; the next test's
        // startServer sets it again.
        System.setProperty(m.BASE_URL_PROPERTY, "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
        try {
            MainActivity home = home();
            assertEquals(home.getString(R.string.problem_connecting_to_the_server), ShadowToast.getTextOfLatestToast());
            // A 5xx reply must not leave a dialog open, unlike the unreachable server case above.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(home.isFinishing());
        } finally {
            // The server stops in finally, so a failed assertion does not leave its port bound.
            failing.stop(0);
        }
    }

    /** A connectivity change to offline shows one network dialog, RETRY while offline keeps it; online closes it. */
    @Test
    public void networkDialogFollowsConnectivity() {
        MainActivity home = home();
        ConnectivityManager manager = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // The online NetworkInfo is kept so it can be restored later.
        NetworkInfo online = manager.getActiveNetworkInfo();
        // A null active network counts as offline, which makes ConnectivityUtils return the
        // not-connected message.
        connectivity.setActiveNetworkInfo(null);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog network = ShadowDialog.getLatestDialog();
        assertTrue(network.isShowing());
        assertTrue(dialogTexts(network).contains(home.getString(R.string.not_connected_to_internet)));
        // A second offline broadcast must keep the same dialog rather than stack a second one.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(network, ShadowDialog.getLatestDialog());

        ((android.support.v7.app.AlertDialog) network).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(network, again);
        assertTrue(again.isShowing());

        // Restoring the online network and broadcasting again must close the dialog that RETRY
        // opened.
        connectivity.setActiveNetworkInfo(online);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isShowing());
    }

    /** Takes the result of the activity it starts. */
    public static class ResultFragment extends Fragment {
        /**
         * Keeps the data of the last result delivered to this fragment.
         */
        Intent result;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            result = data;
        }
    }

    /** A fragment's activity result reaches the fragment; a date in another pattern converts to no date. */
    @Test
    public void fragmentGetsItsResultAndBadDateGivesNone() {
        MainActivity home = home();
        ResultFragment fragment = new ResultFragment();
        home.getSupportFragmentManager().beginTransaction().add(fragment, "result").commitNow();
        // The support library routes a fragment's request through its activity, with the
        // fragment's index packed into the request code. The result below must therefore pass
        // through home's result handling to reach the fragment.
        fragment.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT), 7);
        Intent data = new Intent();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        assertSame(data, fragment.result);

        // "17/05/1996" does not match the pattern "yyyy-MM-dd", so reformatDate returns "" instead
        // of a date.
        assertEquals("", home.reformatDate("17/05/1996", "yyyy-MM-dd", "dd MMM yyyy"));
    }
}
