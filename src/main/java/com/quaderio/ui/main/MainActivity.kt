/*
 * Keeps in the main container the one fragment the ride state calls for. It chooses again when the
 * intent changes or a child fragment reports that a request or ride moved on. The choice waits on
 * RideManager inside the activity's MainScope, so it runs on the main thread and stops when the
 * activity is destroyed. It also owns the request alert's MediaPlayer, the map that child
 * fragments draw on, the foreground service switch, and the result of the place search the
 * taximeter opens.
 */
package com.quaderio.ui.main

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.mobapps.driver.gocar.R
import com.quaderio.core.LocationService
import com.quaderio.core.RideManager
import com.quaderio.data.ParseRide
import com.quaderio.services.ForegroundService
import com.quaderio.ui.home.HomeFragment
import com.quaderio.ui.request.RideRequestFragment
import com.quaderio.ui.ridecancel.RideCancelFragment
import com.quaderio.ui.ridecancel.RideCanceledFragment
import com.quaderio.ui.rideinprogress.RideInProgressFragment
import com.quaderio.ui.search.SimpleSearchActivity
import com.quaderio.ui.taximeter.TaximeterFragment
import com.quaderio.utils.locationToLatLng
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The screen signed-in drivers live on: it shows the pending request, the ride in progress, the
 * taximeter or the home, and keeps the foreground service on while a ride is on.
 */
class MainActivity : AppCompatActivity(),
    RideRequestFragment.RideRequestListener,
    RideInProgressFragment.Listener,
    TaximeterFragment.TaximeterListener {

    /** Stays null where Google Play services (and so the map) are missing. */
    var map: GoogleMap? = null
    /**
     * At most one player at a time; setAlertPlayer and onAlertStopped stop and release it.
     */
    private var alertPlayer: MediaPlayer? = null
    /**
     * The taximeter's listener, held only until the search screen returns.
     */
    private var searchListener: SimpleSearchActivity.SearchListener? = null
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // A check that throws counts as unavailable.
        if (runCatching { GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) }.getOrNull() == ConnectionResult.SUCCESS) {
            val mapFragment = SupportMapFragment.newInstance()
            supportFragmentManager.beginTransaction().replace(R.id.mainMap, mapFragment).commit()
            // The map arrives asynchronously; until then map is null and the callers that need it
            // do nothing.
            mapFragment.getMapAsync { map = it }
        }
        val missing = PERMISSIONS.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // Only missing permissions are requested; the screen is chosen whether or not any are
        // asked for.
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), REQUEST_PERMISSIONS)
        showCurrentScreen()
    }

    /** Once the location is allowed, the updates that the listeners wait for start. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Checks the permission itself rather than grantResults or the request code, so any result
        // with fine location granted starts the updates.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            LocationService.startUpdates()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Set first so showCurrentScreen reads the new intent's extras.
        setIntent(intent)
        showCurrentScreen()
    }

    override fun onDestroy() {
        // The alert player is released before the scope is cancelled.
        onAlertStopped()
        scope.cancel()
        super.onDestroy()
    }

    /** Shows what the ride state asks for: the request, the ride, the taximeter or the home. */
    fun showCurrentScreen() {
        val canceled = intent.getBooleanExtra(EXTRA_RIDE_CANCELED, false)
        // Removed at once so later calls on the same intent don't show the canceled screen again.
        intent.removeExtra(EXTRA_RIDE_CANCELED)
        scope.launch {
            val rideManager = try {
                // If RideManager can't be had, the home shows and the service stops.
                RideManager.awaitInstance()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            val ride = rideManager?.currentRide
            // The first match wins, so a pending request shows even while a ride is on.
            val fragment = when {
                canceled -> RideCanceledFragment()
                rideManager?.isRequestPending() == true -> RideRequestFragment.createFragment()
                ride != null && ride.isTaximeter() -> TaximeterFragment.create()
                ride != null -> RideInProgressFragment.newInstance()
                else -> HomeFragment()
            }
            // The service runs while there is a ride or a request, even under the canceled screen.
            setForegroundService(ride != null || rideManager?.currentRequest != null)
            val current = supportFragmentManager.findFragmentById(R.id.mainContainer)
            // Only a change of fragment class replaces the screen, so repeating the call keeps the
            // current fragment and its state.
            if (current?.javaClass != fragment.javaClass) show(fragment)
        }
    }

    private fun show(fragment: Fragment, addToBackStack: Boolean = false) {
        // A commit after state is saved would throw, so the change is dropped until the next
        // showCurrentScreen.
        if (isFinishing || supportFragmentManager.isStateSaved) return
        // A screen shown without the back stack first clears any pushed screen, such as the cancel
        // screen.
        if (!addToBackStack) supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.mainContainer, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }

    private fun setForegroundService(on: Boolean) {
        val service = Intent(this, ForegroundService::class.java)
        if (on) ContextCompat.startForegroundService(this, service) else stopService(service)
    }

    fun showTaximeter() {
        // Shown directly, without reading the ride state.
        setForegroundService(true)
        show(TaximeterFragment.create())
    }

    // RideRequestFragment.RideRequestListener
    override fun onAlertStopped() {
        alertPlayer?.run {
            // Stops only while playing and releases in any case. The field is then cleared, so a
            // second call does nothing.
            if (isPlaying) stop()
            release()
        }
        alertPlayer = null
    }

    override fun setAlertPlayer(player: MediaPlayer?) {
        // The earlier player is released before the new one starts looping.
        onAlertStopped()
        alertPlayer = player
        player?.isLooping = true
        player?.start()
    }

    /** The request is done with (rejected or timed out). */
    override fun onRideRejected() = showCurrentScreen()

    /** The request was accepted and the ride is this driver's. */
    override fun onRideConfirmed() = showCurrentScreen()

    /**
     * Goes home directly, without reading the ride state.
     */
    override fun onAcceptError(errorCode: ParseRide.SaveResult) = show(HomeFragment())

    // RideInProgressFragment.Listener
    override fun onMoreInfoRequested() {
        // The cancel screen is pushed on the back stack so back returns to the ride.
        AlertDialog.Builder(this)
            .setTitle(R.string.main_ride_options_title)
            .setItems(arrayOf(getString(R.string.main_ride_option_cancel))) { _, _ ->
                show(RideCancelFragment(), true)
            }
            .setNegativeButton(R.string.main_close, null)
            .show()
    }

    override fun onLocationSelected(latLng: LatLng?) {
        val map = map ?: return
        val builder = LatLngBounds.Builder()
        latLng?.let(builder::include)
        LocationService.getLastLocation()?.let { builder.include(locationToLatLng(it)) }
        // Nothing moves for a null point, even when the last location is known.
        if (latLng != null) map.setOnMapLoadedCallback(FitBoundsCallback(builder, this))
    }

    override fun onRideFinished() = showCurrentScreen()

    override fun onBackRequested() {
        // Back sends the app to the background instead of finishing this screen.
        moveTaskToBack(true)
    }

    // TaximeterFragment.TaximeterListener
    override fun openSearchScreen(listener: SimpleSearchActivity.SearchListener) {
        searchListener = listener
        startActivityForResult(SimpleSearchActivity.newIntent(this), REQUEST_SEARCH)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_SEARCH) return
        // Any result other than OK, or OK without a place, counts as cancelled.
        val place = if (resultCode == RESULT_OK) SimpleSearchActivity.placeFrom(data) else null
        if (place != null) searchListener?.onPlaceSelected(place) else searchListener?.onSearchCancelled()
        // Cleared so each search reports to its listener only once.
        searchListener = null
    }

    override fun onFabClicked() {
        // Without a known location the button does nothing.
        val location = LocationService.getLastLocation() ?: return
        map?.setOnMapLoadedCallback(MoveToLocationCallback(location, this))
    }

    override fun onCloseRequested() = showCurrentScreen()

    companion object {
        private const val REQUEST_SEARCH = 7
        private const val REQUEST_PERMISSIONS = 8
        // The notifications permission is requested only from TIRAMISU on.
        private val PERMISSIONS = listOf(Manifest.permission.ACCESS_FINE_LOCATION) +
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
        // Set by rideCanceledIntent and removed by showCurrentScreen when it reads it.
        private const val EXTRA_RIDE_CANCELED = "rideCanceled"

        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, MainActivity::class.java)

        /** Opened from the push service, so it starts a task of its own. */
        @JvmStatic
        fun newRequestIntent(context: Context): Intent = newIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        @JvmStatic
        fun rideCanceledIntent(context: Context): Intent = newRequestIntent(context).putExtra(EXTRA_RIDE_CANCELED, true)

        /** The home reads the version and intensity the push stored, and shows the dialog. */
        @JvmStatic
        fun forceUpdateIntent(context: Context): Intent = newRequestIntent(context)
    }
}
