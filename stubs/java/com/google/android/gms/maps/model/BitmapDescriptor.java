// Stand-in for Google Maps (com.google.android.gms.maps, a map renderer that needs Play services):
// a marker icon; nothing is drawn, so it keeps nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
