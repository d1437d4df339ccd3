/*
 * Reports the bus's position to "api/bus/location" while the service runs. onStartCommand keeps
 * the bus id from the start intent. It then registers this service for updates from whichever of
 * the GPS and network providers the device has. Each update sends the position and that id through
 * sendRequest. onDestroy unregisters the listener. The reply and error callbacks are empty, so a
 * failed report is dropped and the next update sends a fresh one.
 */
package myrunner.app.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.toxsl.volley.toolbox.RequestParams;
import com.toxsl.volley.toolbox.l;
import com.toxsl.volley.toolbox.m;

import org.json.JSONObject;

/**
 * Sends the bus's position to the API (api/bus/location) on every location update while the
 * operator app runs. Started by the operator home once the location permission is held.
 */
public class LocationUpdateService extends Service implements LocationListener, l {

    private String busId;

    /**
     * The extra key "bus_id" must match the one that onStartCommand reads.
     */
    public static void start(Context context, String busId) {
        Intent intent = new Intent(context, LocationUpdateService.class);
        intent.putExtra("bus_id", busId);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start replaces the id, so later reports carry the bus of the latest start.
        busId = intent.getStringExtra("bus_id");
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.getAllProviders().contains(provider)) {
                // An update comes at most every 10000 ms and only after at least 10 m of movement.
                // With both providers registered, one interval can bring two reports.
                manager.requestLocationUpdates(provider, 10000, 10, this);
            }
        }
        // With START_NOT_STICKY, the system does not recreate a killed service with a null intent,
        // which getStringExtra above depends on.
        return START_NOT_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        RequestParams params = new RequestParams();
        params.a("Bus[lat]", String.valueOf(location.getLatitude()));
        params.a("Bus[long]", String.valueOf(location.getLongitude()));
        params.a("bus_id", busId);
        m.a(this).sendRequest("api/bus/location", params, this);
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Server replies are not read, so the result of a report never changes what is sent next.
     */
    @Override
    public void onResponse(String controller, String action, boolean success, JSONObject reply) {
    }

    @Override
    public void a(VolleyError error, Request request) {
    }

    @Override
    public void f_() {
    }

    @Override
    public void g_() {
    }
}
