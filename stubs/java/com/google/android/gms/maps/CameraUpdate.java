// Stand-in for Google Maps (com.google.android.gms.maps, a map renderer that needs Play services):
// a camera move, here simply the camera position the map takes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
