/*
 * Drives the profile screen of MainActivity for seeded users, each test logging in by giving the m
 * helper a session code from the test server and opening the profile from the drawer header. The
 * first test edits name and state, supplies a photo through the chooser dialog and a simulated
 * gallery result, updates, then reopens the profile in a new activity and downloads the saved
 * image to compare its bytes. The second signs a user up over HTTP without a country code and
 * checks that the profile loads and no dialog stays open.
 */
package myrunner.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.toxsl.volley.toolbox.m;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import myrunner.app.activity.MainActivity;
import myrunner.app.fragment.ProfileFragment;

/** The customer profile from the drawer header: view, edit, a photo from the image picker, update. */
public class CustomerProfileTest extends AppTest {

    /**
     * The auth code is set before the activity is built so that it starts with this user's
     * session. The assertion fails at once if the header click did not open ProfileFragment.
     */
    private MainActivity openProfile(String email) {
        m.a(RuntimeEnvironment.getApplication()).setAuthCode(server.session(email));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.headLL).performClick();
        settle();
        assertTrue(shown(main) instanceof ProfileFragment);
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void updatesProfileWithPickedPhoto() throws Exception {
        // These are the seeded values for this user. The name field starts disabled and only
        // becomes editable through the edit menu item.
        MainActivity main = openProfile("tendai@example.com");
        EditText name = main.findViewById(R.id.nameET);
        assertEquals("Tendai Moyo", name.getText().toString());
        assertEquals("771234567", text(main, R.id.phoneET));
        Spinner code = main.findViewById(R.id.codeSP);
        assertEquals("+263", ((TextView) code.getSelectedView().findViewById(R.id.itemtextTV)).getText().toString());
        assertFalse(name.isEnabled());

        shadowOf(main).clickMenuItem(R.id.edit_profile);
        assertTrue(name.isEnabled());
        // A name of a single space counts as empty, so the update is refused with a toast.
        name.setText(" ");
        shadowOf(main).clickMenuItem(R.id.update);
        assertEquals("Please enter the name", ShadowToast.getTextOfLatestToast());
        name.setText("Tendai Rufaro Moyo");
        ((EditText) main.findViewById(R.id.stateET)).setText("Bulawayo");

        // The photo: the picker's gallery choice, answered by the gallery with a content Uri.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        main.findViewById(R.id.userImageCV).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // With both permissions granted, the photo click shows a chooser, and item 1 is the
        // gallery choice. Idling the main looper lets its start run, so the next intent started
        // for a result is GET_CONTENT.
        chooser.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 26, '\n', 1, 2, 3, 4};
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Registering the bytes for the Uri makes the screen read exactly this array.
        // receiveResult then answers the pending request with RESULT_OK and the Uri as data.
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(photo));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

        shadowOf(main).clickMenuItem(R.id.update);
        settle();
        assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
        assertFalse(name.isEnabled());

        // A fresh activity shows values loaded again from the server rather than the first
        // screen's fields.
        MainActivity again = openProfile("tendai@example.com");
        assertEquals("Tendai Rufaro Moyo", text(again, R.id.nameET));
        assertEquals("Bulawayo", text(again, R.id.stateET));
        String image = again.session.getString("user_profile");
        assertTrue(image, image.startsWith(server.baseUrl() + "image/"));
        try (InputStream in = new URL(image).openStream()) {
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            // The image is read byte by byte until read() returns -1. Equality shows that the
            // upload kept the picked bytes unchanged.
            for (int b; (b = in.read()) != -1; ) {
                got.write(b);
            }
            assertArrayEquals(photo, got.toByteArray());
        }
    }

    /** A customer who signed up by email with no country code: the profile loads and the screen is not left blocked. */
    @Test
    public void profileWithoutCountryCodeOpens() throws Exception {
        // A form POST with no phone or country code fields. setDoOutput makes it a POST, and
        // getResponseCode sends it.
        HttpURLConnection signUp = (HttpURLConnection) new URL(server.baseUrl() + "api/user/signup").openConnection();
        signUp.setDoOutput(true);
        signUp.getOutputStream().write(("User[full_name]=Rudo+Chari&User[email]=rudo@example.com"
                + "&User[password]=rudo2024&User[confirm_password]=rudo2024").getBytes());
        assertEquals(200, signUp.getResponseCode());
        MainActivity main = openProfile("rudo@example.com");
        assertEquals("Rudo Chari", text(main, R.id.nameET));
        // Every dialog shown while the profile loaded must be closed by now.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }
}
