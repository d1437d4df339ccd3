// Stand-in for Google Maps (com.google.android.gms.maps, a map renderer that needs Play services):
// what SupportMapFragment.getMapAsync hands the map to.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
