/*
 * After the map loads, centres the activity's map camera on the given location at zoom level 15,
 * converting it to a LatLng first; nothing moves while the activity's map is null.
 */
package com.quaderio.ui.main

import android.location.Location
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.quaderio.utils.locationToLatLng

class MoveToLocationCallback(private val location: Location, private val activity: MainActivity) : GoogleMap.OnMapLoadedCallback {
    
    override fun onMapLoaded() {
        val map = activity.map
        if (map != null) {
            val latLng = locationToLatLng(location)
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0f))
        }
    }
}
