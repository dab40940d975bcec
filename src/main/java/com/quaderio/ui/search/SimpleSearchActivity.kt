package com.quaderio.ui.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.model.LatLng
import com.mobapps.driver.gocar.R
import com.quaderio.core.RideManager
import com.quaderio.data.Place
import com.quaderio.utils.setGone
import com.quaderio.utils.setVisible
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The taximeter's destination search: the typed address is looked up on the server
 * (RideManager.geocode, cloud function geocodeSimpleSearch) and handed back as a [Place] in the
 * RESULT_OK intent; going back cancels.
 */
class SimpleSearchActivity : AppCompatActivity() {

    interface SearchListener {
        fun onPlaceSelected(place: Place)
        fun onSearchCancelled()
    }

    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_search)
        findViewById<EditText>(R.id.searchInput).setOnEditorActionListener { _, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_SEARCH).also { if (it) search() }
        }
        findViewById<View>(R.id.searchBt).setOnClickListener { search() }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun search() {
        val text = findViewById<EditText>(R.id.searchInput).text.toString().trim()
        if (text.isEmpty()) return
        val progress = findViewById<ProgressBar>(R.id.searchProgress)
        val message = findViewById<TextView>(R.id.searchMessage)
        progress.setVisible()
        message.setGone()
        scope.launch {
            val point = try {
                RideManager.geocode(text)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            progress.setGone()
            if (point == null) {
                message.setVisible()
                return@launch
            }
            setResult(
                RESULT_OK,
                Intent().putExtra(EXTRA_TEXT, text).putExtra(EXTRA_LATITUDE, point.latitude)
                    .putExtra(EXTRA_LONGITUDE, point.longitude)
            )
            finish()
        }
    }

    companion object {
        private const val EXTRA_TEXT = "placeText"
        private const val EXTRA_LATITUDE = "placeLatitude"
        private const val EXTRA_LONGITUDE = "placeLongitude"

        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, SimpleSearchActivity::class.java)

        /** The place chosen, from the RESULT_OK intent. */
        @JvmStatic
        fun placeFrom(data: Intent?): Place? {
            val text = data?.getStringExtra(EXTRA_TEXT) ?: return null
            return Place(
                text,
                LatLng(data.getDoubleExtra(EXTRA_LATITUDE, 0.0), data.getDoubleExtra(EXTRA_LONGITUDE, 0.0))
            )
        }
    }
}
