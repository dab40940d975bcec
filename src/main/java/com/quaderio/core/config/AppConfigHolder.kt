/*
 * Caches the app config after the first blocking fetch of the first Config row. A failing fetch
 * throws and caches nothing, so the next call retries; config() runs the same lookup on the IO
 * dispatcher.
 */
package com.quaderio.core.config

import com.parse.ParseObject
import com.parse.ParseQuery
import com.quaderio.data.AppConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app config, built once from the back end's `Config` row. */
object AppConfigHolder {

    private var config: AppConfig? = null

    fun getConfig(): AppConfig =
        config ?: AppConfig(ParseQuery.getQuery<ParseObject>("Config").first).also { config = it }

    suspend fun config(): AppConfig = withContext(Dispatchers.IO) { getConfig() }
}
