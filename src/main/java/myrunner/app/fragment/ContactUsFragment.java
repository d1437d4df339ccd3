/*
 * A contact form that checks the user's input and posts it to api/user/contact. onViewCreated
 * binds the fields and, when the request manager holds a token, pre-fills name, email and phone
 * from the session. The submit button runs the checks in a fixed order and shows the message for
 * the first one that fails. The request is sent only when every check passes, and a user/contact
 * success toasts the server's details and leaves the screen.
 */
package myrunner.app.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.toxsl.volley.toolbox.RequestParams;

import myrunner.app.R;

import org.json.JSONObject;

public class ContactUsFragment extends BaseFragment {
    EditText nameEdit,emailEdit,phoneEdit,messageEdit;
    Button submitButton;
    private View rootView;

    private void fillUserData(){
        nameEdit.setText(activity.session.getString("fullname"));
        emailEdit.setText(activity.session.getString("email"));
        phoneEdit.setText(activity.session.getString("contact"));
    }

    private void bindViews() {
        nameEdit= ((EditText) rootView.findViewById(R.id.nameET));
        emailEdit= ((EditText) rootView.findViewById(R.id.emailET));
        phoneEdit= ((EditText) rootView.findViewById(R.id.phoneET));
        messageEdit= ((EditText) rootView.findViewById(R.id.messageET));
        submitButton= ((Button) rootView.findViewById(R.id.submitBT));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitContact();
            }
        });
    }

    private void submitContact() {
        String name=nameEdit.getText().toString();
        String email=emailEdit.getText().toString();
        String phone=phoneEdit.getText().toString();
        // Only the message is trimmed, so a name or phone made only of spaces passes the empty
        // checks.
        String message=messageEdit.getText().toString().trim();
        if(name.isEmpty()){
            showToast(getString(R.string.plz_enter_name));
        }else if(!email.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()){
            showToast(getString(R.string.plz_eneter_valid_email));
        }else if(phone.isEmpty()){
            showToast(getString(R.string.plz_enter_phone));
        }else if(message.isEmpty() || message.length()<=0){
            showToast(getString(R.string.plz_enter_message));
        }else {
            RequestParams params=new RequestParams();
            // Field keys use the User[...] form.
            params.a("User[full_name]",name);
            params.a("User[email]",email);
            params.a("User[contact_no]",phone);
            params.a("User[message]",message);
            requestManager.sendRequest("api/user/contact",params,this);
        }
    }

    @Override
    public void onResponse(String tag, String method, boolean successful, JSONObject data) {
        super.onResponse(tag, method, successful, data);
        if (tag.equals("user") && method.equals("contact")) {
            if (successful) {
                showToast(""+data.optString("details"));
                // The back press closes the form once the message is accepted.
                activity.onBackPressed();
            } else {
                // On failure the form stays open with its input, so the user can retry.
                showToast("" + data.optString("error"));
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity.setupActionBar("Contact Us",false);
        View view=inflater.inflate(R.layout.fg_contact_us,null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView=view;
        bindViews();
        // bindViews must run first, because fillUserData writes into the bound fields; without a
        // token the fields stay empty.
        if(requestManager.getToken()!=null)
            fillUserData();
    }
}
