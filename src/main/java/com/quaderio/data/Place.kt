package com.quaderio.data

import com.google.android.gms.maps.model.LatLng

/**
 * A destination picked in the taximeter's search: its text and its point.
 */
data class Place(val primaryText: String, val point: LatLng)
