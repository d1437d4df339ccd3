/*
 * Shows an HTML description fetched from the server under an action bar titled "About Us".
 * onCreateView sends the page request before it returns the layout, and onViewCreated binds the
 * text view. onResponse then renders the reply's "details.description" as HTML, or shows "Error"
 * on failure. The reply writes into the view stored by onViewCreated, so it has to arrive after
 * that binding.
 */
package myrunner.app.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import myrunner.app.R;

import org.json.JSONObject;

public class AboutUsFragment extends BaseFragment {

    TextView descriptionText;

    private void loadAboutPage() {
        requestManager.sendRequest("api/page/get?type_id=1", null, this);
    }

    @Override
    public void onResponse(String tag, String endPoint, boolean requestStatus, JSONObject jsonResponse) {
        // The base handler runs first. Only replies tagged "page" with endpoint "get" are handled
        // here; any other reply is ignored.
        super.onResponse(tag, endPoint, requestStatus, jsonResponse);
        if (tag.equals("page") && endPoint.equals("get")) {
            if (requestStatus) {
                JSONObject pageInfo = jsonResponse.optJSONObject("details");
                String description = pageInfo.optString("description");
                // Html.fromHtml turns the server's markup into styled text, so tags in the
                // description show as formatting rather than literal text.
                descriptionText.setText(Html.fromHtml(description));
            } else {
                showToast("Error");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity.setupActionBar("About Us", false);
        activity.getSupportActionBar().show();
        loadAboutPage();
        return inflater.inflate(R.layout.fragment_about_us, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        descriptionText = (TextView) view.findViewById(R.id.text);
    }
}
