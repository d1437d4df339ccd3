/*
 * Polls a server for one bus's position and shows it on a Google map, together with markers for
 * the trip's start and end and a route between them. onCreateView inflates the layout and sets up
 * the share button, and initMap asks for the map asynchronously, so the map arrives later in
 * onMapReady. onViewCreated starts polling: refreshTask sends the track request and then
 * reschedules itself on the handler. onResponse stores the returned coordinate strings and redraws
 * the map through updateMapMarkers. The paused flag and the handler field are shared between the
 * lifecycle callbacks and refreshTask, which is how polling is stopped and restarted.
 */
package myrunner.app.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import myrunner.app.R;
import myrunner.app.activity.BaseActivity;
import myrunner.app.utils.LocationHelper;

import org.json.JSONObject;

/**
 * Shows one bus on a map and polls its position. Polling starts in onViewCreated, stops in
 * onPause and starts again in onResume. From, to and current coordinates arrive as strings from
 * the "bus"/"track" API response.
 */
public class BusTrackFragment extends BaseFragment implements LocationListener, OnMapReadyCallback,
        BaseActivity.PermissionCallback {

    private View rootView;

    /**
     * Set in onPause and cleared in onResume and onViewCreated. refreshTask checks it before each
     * request, and onResume uses it to tell a resume after a pause from the first resume.
     */
    private boolean paused;
    /**
     * Ensures the route is drawn and the camera moved only once per view, even though
     * updateMapMarkers runs on every response; onCreateView resets it.
     */
    private boolean routeDrawn;

    /**
     * Null until onMapReady. A response that arrives before then only produces a toast, and its
     * coordinates are not drawn.
     */
    GoogleMap map;

    /**
     * Created on the first response that carries current coordinates and moved with setPosition
     * after that, so the bus keeps a single marker.
     */
    private Marker busMarker;

    /**
     * Filled by onResponse through optString, which yields an empty string for an absent key;
     * updateMapMarkers treats an empty string as a missing coordinate.
     */
    String fromLat, fromLong, toLat, toLong, currentLat, currentLong;
    LatLng busPosition = null;
    String busId;
    /**
     * Delay between polls in milliseconds, as taken by postDelayed; onViewCreated sets it to
     * 20000, that is 20 seconds.
     */
    long refreshInterval;

    LocationHelper locationHelper = new LocationHelper();

    /**
     * A Handler built with no arguments binds to the looper of the creating thread, here the main
     * thread, so refreshTask and the map updates run on the UI thread.
     */
    Handler handler = new Handler();
    // Polls the bus position until the fragment is paused
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (!paused) {
                requestBusTrack();
                // Each run schedules the next one, so the chain ends only when paused is true at
                // run time or when onPause removes the pending callback.
                handler.postDelayed(refreshTask, refreshInterval);
            }
        }
    };

    private void updateMapMarkers() {
        if (map != null) {
            LatLng from = null, to = null;
            MarkerOptions userMarkerOptions;
            // Double.parseDouble throws NumberFormatException for non-numeric text such as "abc";
            // nothing in this method catches it.
            if (!fromLat.isEmpty() && !fromLong.isEmpty()) {
                from = new LatLng(Double.parseDouble(fromLat), Double.parseDouble(fromLong));

                userMarkerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_destination));
                map.addMarker(userMarkerOptions.position(from).title("From"));
            }

            if (!toLat.isEmpty() && !toLong.isEmpty()) {
                to = new LatLng(Double.parseDouble(toLat), Double.parseDouble(toLong));

                userMarkerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_destination));
                map.addMarker(userMarkerOptions.position(to).title("To"));
            }

            if (!currentLat.isEmpty() && !currentLong.isEmpty()) {
                // The share button reads this field, so sharing becomes possible from the first
                // response that has current coordinates.
                busPosition = new LatLng(Double.parseDouble(currentLat), Double.parseDouble(currentLong));

                if (busMarker != null) {
                    busMarker.setPosition(busPosition);
                } else {
                    userMarkerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_bus_location));
                    busMarker = map.addMarker(userMarkerOptions.position(busPosition).title("Bus"));

                }
            }

            // The route needs both endpoints; if either is missing, this toast appears again on
            // every poll.
            if (from != null && to != null) {
                if (!routeDrawn) {
                    routeDrawn = true;
                    locationHelper.drawRoute(from, to, map);

                    // Until a response carries the bus's current coordinates, the camera looks at
                    // the start of the route.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(busPosition != null ? busPosition : from, 15));
                }
            } else {
                showToast("Location not found");
            }
        } else {
            showToast("Google Map unavailable, Please check your internet connection");
        }
    }

    /**
     * Must run after rootView has been inflated, because it looks up the button in that view.
     */
    private void setupViews() {
        Button shareLoc = (Button) rootView.findViewById(R.id.shareLocBT);

        shareLoc.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // busPosition is null until a response has carried current coordinates, so there is
                // nothing to share before then.
                if (busPosition == null) {
                    showToast("Location not found");
                    return;
                }
                Double lat = busPosition.latitude;
                Double lng = busPosition.longitude;

                // For a bus at (12.5, 77.25) the concatenation gives the path place/12.5,77.25,
                // with each double in Double.toString form.
                String uri = "http://maps.google.com/maps/place/" + lat + ","
                        + lng;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                String shareBody = getString(R.string.here_is_my_bus);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
                shareIntent.putExtra(Intent.EXTRA_TITLE, shareBody);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody + "\n\n" + uri);
                // createChooser makes the system show an app picker instead of using a default
                // share target.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
            }
        });

        initMap();
    }

    /**
     * The first branch ends in onMapReady, which calls setupMapLocation itself, so
     * setupMapLocation runs here directly only when a map already exists.
     */
    private void initMap() {
        if (map == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        } else {
            setupMapLocation();
        }
    }

    /**
     * Requires a non-null map. It is called from onMapReady, from onPermissionGranted, and from
     * initMap when a map already exists.
     */
    private void setupMapLocation() {
        map.getUiSettings().setAllGesturesEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);

        // Either location permission is enough; setMyLocationEnabled needs one of them.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {


            map.setMyLocationEnabled(true);

            // This fragment is passed as the LocationListener, but its listener methods are empty,
            // so later fixes change nothing here.
            Location location = locationHelper.getLastKnownLocation(activity, BusTrackFragment.this);
            if (location != null) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                LatLng destLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                // Shows the street address for the device's own position, not for the bus.
                showInfoMessage(locationHelper.getAddress(activity, destLatLng));

            } else {
                showToast(getString(R.string.check_your_gps));
            }
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        setupMapLocation();
    }

    @Override
    public void onPermissionDenied(int requestCode) {

    }


    public void startTracking(long refreshInterval) {
        this.refreshInterval = refreshInterval;

        if (handler == null){
            handler = new Handler();
        }

        handler.sendEmptyMessage(1);
        // post runs refreshTask with no delay, so the first request goes out at once and later
        // ones follow every refreshInterval.
        handler.post(refreshTask);
    }

    @Override
    public void f_() {
    }

    @Override
    public void onResponse(String method, String api, boolean success, JSONObject response) {
        super.onResponse(method, api, success, response);

        if (method.equals("bus") && api.equals("track")) {
            if (success) {
                // Only the "bus"/"track" pair is handled here; other responses are left to
                // super.onResponse.
                JSONObject details = response.optJSONObject("details");
                fromLat = details.optString("from_city_lat");
                fromLong = details.optString("from_city_long");
                toLat = details.optString("to_city_lat");
                toLong = details.optString("to_city_long");
                currentLat = details.optString("current_lat");
                currentLong = details.optString("current_longt");

                updateMapMarkers();
            } else {
                // The empty-string prefix makes the toast text a String.
                showToast(""+response.optString("error"));
            }
        }
    }

    public void requestBusTrack() {
        // Passes this fragment as the callback, so the reply is handled in onResponse.
        requestManager.sendRequest("api/bus/track?bus_id=" + busId, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The fragment must have been created with arguments holding a "bus_id" string, because it
        // is read without a null check.
        busId = getArguments().getString("bus_id");

        if (rootView != null) {
            // rootView survives view recreation; it is detached from its old parent before a new
            // view is inflated.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            // The map and its markers belong to the old view; the new view gets its own.
            map = null;
            busMarker = null;
            routeDrawn = false;
        }
        try {
            rootView = inflater.inflate(R.layout.fragment_track_bus,
                    container, false);
        } catch (InflateException e) {
            // If inflation fails, rootView keeps its earlier value, which is null the first time.
            e.printStackTrace();
        }

        activity.setupActionBar("Bus Track", false);

        // map is null for each new view, so its share button and map are set up here.
        if (map == null) {
            setupViews();
        }

        return rootView;
    }

    @Override
    public void onLocationChanged(Location location) {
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

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first, because setupMapLocation and both listeners read the field.
        map = googleMap;

        String[] perms = new String[1];

        perms[0] = Manifest.permission.ACCESS_FINE_LOCATION;

        // When permission is already held, setupMapLocation runs now. Otherwise this fragment is
        // registered as the PermissionCallback, and its onPermissionGranted runs setupMapLocation
        // later.
        if (activity.checkAndRequestPermissions(perms, 0, this)) {
            setupMapLocation();
        }

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                LatLng latLng = map.getCameraPosition().target;
            }
        });

        //get callback when camera movement has started
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Set before the callback is removed, so a run already in progress does not reschedule
        // itself.
        paused = true;

        if (handler != null) {
            handler.removeCallbacks(refreshTask);
            // The handler is nulled so startTracking builds a fresh one; onResume resets the
            // paused flag and polls again.
            handler = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (paused) {
            paused = false;
            // Restarts with the last interval, 20000 unless startTracking was called with another
            // value.
            startTracking(refreshInterval);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new view polls from here, so onResume does not start a second chain.
        paused = false;
        // 20000 ms gives a poll every 20 seconds.
        startTracking(20000);
    }
}
