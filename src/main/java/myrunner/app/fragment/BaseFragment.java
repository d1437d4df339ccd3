/*
 * Base class for the app's fragments. In onCreate it gives each fragment the hosting BaseActivity,
 * a request object and a reusable toast. It also supplies empty listener methods for subclasses to
 * override. Network replies arrive in onResponse, which does nothing here, while request errors
 * and the f_/g_ calls are passed on to the activity. It also builds City and BusData objects from
 * server JSON and formats day ordinals. Subclasses must call super.onCreate before they use
 * activity, requestManager or showToast.
 */
package myrunner.app.fragment;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.toxsl.volley.toolbox.l;
import com.toxsl.volley.toolbox.m;

import myrunner.app.activity.BaseActivity;
import myrunner.app.data.BusData;
import myrunner.app.data.City;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, l {

    /**
     * Assigned in onCreate from getActivity() and null before then.
     */
    public BaseActivity activity;
    public m requestManager;

    /**
     * A single toast is reused by showToast, so a new message replaces the visible text instead of
     * queuing a second toast.
     */
    private Toast toast;

    /**
     * This empty default lets fragments that send no requests skip overriding it. Subclasses call
     * super and then filter by tag and endpoint.
     */
    @Override
    public void onResponse(String tag, String endPoint, boolean requestStatus, JSONObject jsonResponse) {

    }

    public City parseCity(JSONObject cityJson) throws JSONException {
        // The City is built from a fresh Parcel and its fields are then set from JSON. getInt and
        // getString throw JSONException if "id" or "title" is missing.
        City city = new City(Parcel.obtain());
        city.id = cityJson.getInt("id");
        city.title = cityJson.getString("title");
        return city;
    }

    @Override
    public void a(VolleyError error, Request request) {
        activity.handleRequestError(error, request);
    }

    public BusData parseBus(JSONObject busJson) throws JSONException {
        BusData data = new BusData(Parcel.obtain());
        data.id = busJson.getInt("id");
        data.fromCityId = busJson.getInt("from_city_id");
        data.toCityId = busJson.getInt("to_city_id");
        data.fromCity = busJson.getString("from_city");
        data.toCity = busJson.getString("to_city");
        data.title = busJson.getString("title");
        // An empty "fare" string becomes 0; otherwise getInt parses it, so "450" gives 450.
        data.fare = busJson.getString("fare").isEmpty() ? 0 : busJson.getInt("fare");
        data.busType = busJson.getString("bus_type");
        data.estimatedTime = busJson.getString("estimated_time");
        data.startTime = busJson.getString("start_time");
        data.seatLeft = busJson.getInt("seat_left");
        data.endTime = busJson.getString("end_time");
        // Unlike the required fields above, which throw when missing, optString gives "" when this
        // key is absent.
        data.isNearDepartureTime = busJson.optString("isNearDepartureTime");
        JSONArray stoppageArray = busJson.optJSONArray("stoppage");
        // Each stop becomes its own BusData that holds only stop fields. Stops are appended to
        // data.stoppages in the server's order.
        for (int index = 0; index < stoppageArray.length(); index++) {
            JSONObject stoppage = stoppageArray.optJSONObject(index);
            BusData stoppageData = new BusData(Parcel.obtain());
            stoppageData.stopId = stoppage.optString("id");
            stoppageData.location = stoppage.optString("location");
            stoppageData.lat = stoppage.optString("lat");
            stoppageData.longitude = stoppage.optString("long");
            stoppageData.stayTime = stoppage.optString("stay_time");
            stoppageData.bus = stoppage.optString("bus");
            data.stoppages.add(stoppageData);
        }
        return data;
    }

    public void showToast(String message) {
        toast.setText(message);
        toast.show();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    public void setActionBarTitle(String title) {
        activity.setupActionBar(title, false);
    }

    /**
     * Day-of-month suffix: 1, 21 and 31 get "st"; 2 and 22 get "nd"; 3 and 23 get "rd"; everything
     * else gets "th". So 11, 12 and 13 give "11th", "12th" and "13th", and a value outside 1 to 31
     * falls to "th" unless it matches a case above.
     */
    public CharSequence ordinalSuffix(int number) {
        String ordinal;
        if (number == 1 || number == 21 || number == 31) {
            ordinal = number + "st";
        } else if (number == 2 || number == 22) {
            ordinal = number + "nd";
        } else if (number == 3 || number == 23) {
            ordinal = number + "rd";
        } else {
            ordinal = number + "th";
        }
        return ordinal;
    }


    public void showInfoMessage(String message) {
        activity.logStatus(message);
    }

    @Override
    public void f_() {
        activity.f_();
    }

    @Override
    public void g_() {
        activity.g_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (BaseActivity) getActivity();
        requestManager = m.a(activity);
        toast = Toast.makeText(activity, "", Toast.LENGTH_SHORT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity rebuilds its options menu each time any fragment resumes, so menu items can
        // follow the fragment on screen.
        getActivity().invalidateOptionsMenu();
    }
}
