/*
 * Shows a contact form (name, email, phone, message), pre-fills it from the session when a request
 * token exists, and sends it to the contact endpoint when submit is tapped. onCreateView inflates
 * or reuses the layout, and onViewCreated stores it as rootView and binds the inputs, so
 * submitContact and fillUserDetails depend on that having run first. The server reply arrives in
 * onResponse, which shows the server's text and goes back on success.
 */
package myrunner.app.bus.search;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.toxsl.volley.toolbox.RequestParams;

import myrunner.app.R;
import myrunner.app.fragment.BaseFragment;

import org.json.JSONObject;

/**
 * Contact us fragment
 */
public class ContactUsFragment extends BaseFragment {

    // declare all the views here
    EditText nameInput, emailInput, phoneInput, messageInput;
    Button submitButton;

    private View rootView;

    /**
     * Fill the user details if logged in
     */
    private void fillUserDetails() {
        nameInput.setText(activity.session.getString("fullname"));
        emailInput.setText(activity.session.getString("email"));
        phoneInput.setText(activity.session.getString("contact"));
    }

    /**
     * Binds the fields with layout
     */
    private void bindViews() {

        // Every lookup reads rootView, so this must run only after onViewCreated has stored the
        // inflated view.
        nameInput = (EditText) rootView.findViewById(R.id.nameET);
        emailInput = (EditText) rootView.findViewById(R.id.emailET);
        phoneInput = (EditText) rootView.findViewById(R.id.phoneET);
        messageInput = (EditText) rootView.findViewById(R.id.messageET);
        submitButton = (Button) rootView.findViewById(R.id.submitBT);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitContact();
            }
        });

    }

    /**
     * Validate the data
     * If valid, sends the contact request
     */
    private void submitContact() {
        String name = nameInput.getText().toString();
        String email = emailInput.getText().toString();
        String contact = phoneInput.getText().toString();
        // Only the message is trimmed, so a name or phone made only of spaces passes the empty
        // checks below, while a message of only spaces is rejected.
        String message = messageInput.getText().toString().trim();

        // Check validations
        if (name.isEmpty())
            showToast(getString(R.string.please_enter_the_name));
        else if (!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches())
            showToast(getString(R.string.please_enter_valid_email));
        else if (contact.isEmpty())
            showToast(getString(R.string.please_enter_the_phone_no));
        else if (message.isEmpty() || message.length() <= 0)
            showToast(getString(R.string.please_enter_the_message));
        else {

            RequestParams contactParams = new RequestParams();
            contactParams.a("User[full_name]", name);
            contactParams.a("User[email]", email);
            contactParams.a("User[contact_no]", contact);
            contactParams.a("User[message]", message);
            // This fragment is passed as the callback, so the reply is handled in onResponse
            // below.
            requestManager.sendRequest("api/user/contact", contactParams, this);

        }
    }

    @Override
    public void onResponse(String route, String action, boolean success, JSONObject data) {
        super.onResponse(route, action, success, data);

        // Only the user/contact reply is acted on here; any other reply gets just the base class
        // handling above.
        if (route.equals("user") && action.equals("contact")) {
            if (success) {
                showToast("" + data.optString("details"));
                activity.onBackPressed();
            } else
                showToast("" + data.optString("error"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity.setupActionBar("Contact Us", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view kept from an earlier pass is returned as is, so the form keeps what was typed
        // instead of being inflated again.
        if (rootView != null)
            return rootView;

        return inflater.inflate(R.layout.fragment_contact_us, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        bindViews();
        // Pre-filling happens only when a token is present; otherwise all fields start empty.
        if (requestManager.getToken() != null)
            fillUserDetails();
    }
}
