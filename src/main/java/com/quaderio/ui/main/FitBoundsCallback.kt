/*
 * After the map loads, fits the activity's map camera around the builder's points in a
 * window-wide, 400 dp tall area with 200 px padding; a null map skips this.
 */
package com.quaderio.ui.main

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLngBounds
import com.quaderio.utils.dpInPx

class FitBoundsCallback(private val builder: LatLngBounds.Builder, private val activity: MainActivity) : GoogleMap.OnMapLoadedCallback {
    
    override fun onMapLoaded() {
        val map = activity.map
        if (map != null) {
            // build() throws when no point was included.
            val bounds = builder.build()
            val view = activity.window.decorView
            val height = dpInPx(400)

            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, view.width, height, 200))
        }
    }
}
