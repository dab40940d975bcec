package com.quaderio

import android.app.Application
import com.mobapps.driver.gocar.BuildConfig
import com.parse.Parse
import com.parse.ParseQuery
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The build's server setting reaches the stand-in back end from a Robolectric run. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StandInBackEndTest {
    @Test
    fun parseQueryReadsTheSeededConfigRow() {
        Parse.initialize(
            Parse.Configuration.Builder(RuntimeEnvironment.getApplication())
                .applicationId(BuildConfig.PARSE_APPLICATION_ID)
                .clientKey(BuildConfig.PARSE_CLIENT_KEY)
                .server(BuildConfig.SERVER_URL)
                .build()
        )
        val config = ParseQuery.getQuery<com.parse.ParseObject>("Config").get("appconfig01")
        assertEquals("appconfig01", config.objectId)
    }
}
