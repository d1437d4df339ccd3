package myrunner.app.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Location helpers for the map screens: the device's last known position, the address of a
 * position and a route line between two points.
 */
public class LocationHelper {

    private static LocationHelper instance;

    public static LocationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    /**
     * The last known position of the GPS or network provider (GPS first); the listener gets one
     * fresh update from each enabled provider. The caller must hold a location permission.
     */
    public Location getLastKnownLocation(Context context, LocationListener listener) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.isProviderEnabled(provider)) {
                manager.requestSingleUpdate(provider, listener, null);
                if (location == null) {
                    location = manager.getLastKnownLocation(provider);
                }
            }
        }
        return location;
    }

    /**
     * The first address line the Geocoder finds for the position, or "" when it finds none.
     */
    public String getAddress(Context context, LatLng latLng) {
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void drawRoute(LatLng from, LatLng to, GoogleMap map) {
        map.addPolyline(new PolylineOptions().add(from, to));
    }
}
