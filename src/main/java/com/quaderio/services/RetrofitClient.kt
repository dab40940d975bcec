/*
 * Builds the Retrofit service the app uses to call its backend. The service runs on an OkHttp
 * builder that follows redirects, retries failed connections, keeps no cache and uses 13-second
 * connect, write and read timeouts. createClientBuilder always passes that builder through
 * enableTls12 before returning it, so every builder from here gets the older-Android TLS setup.
 * BankList is a Gson model whose banks field stays null when the JSON has no "banks" key.
 */
package com.quaderio.services

import android.annotation.SuppressLint
import android.os.Build
import android.util.Log
import com.mobapps.driver.gocar.BuildConfig
import com.quaderio.core.TlsSocketFactory
import com.quaderio.data.Bank
import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

object RetrofitClient {
    private const val TAG = "RetrofitClient"

    fun createMobAppsService(): MobAppsService {
        val client: OkHttpClient.Builder = createClientBuilder()
        return Retrofit
            .Builder()
            .baseUrl(BuildConfig.SERVER_URL.replace("/parse", ""))
            .addConverterFactory(GsonConverterFactory.create())
            .client(client.build())
            .build()
            .create(MobAppsService::class.java)
    }

    // On API 16 to 21 the client is set up explicitly for TLS 1.2
    @SuppressLint("LongLogTag")
    private fun enableTls12(client: OkHttpClient.Builder): OkHttpClient.Builder {
        // The range is inclusive, API 16 through 21; other versions get the builder back
        // unchanged.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.JELLY_BEAN..Build.VERSION_CODES.LOLLIPOP) {
            try {
                val sc: SSLContext = SSLContext.getInstance("TLSv1.2")
                // Null arguments make the context use the default key managers, trust managers and
                // random source.
                sc.init(null, null, null)
                client.sslSocketFactory(TlsSocketFactory(sc.socketFactory))

                val cs: ConnectionSpec =
                    ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(
                        TlsVersion.TLS_1_2
                    ).build()

                // The TLS 1.2-only spec is listed first so it is preferred, with COMPATIBLE_TLS as
                // a fallback; CLEARTEXT permits plain http URLs.
                val specs: MutableList<ConnectionSpec> = arrayListOf()
                specs.add(cs)
                specs.add(ConnectionSpec.COMPATIBLE_TLS)
                specs.add(ConnectionSpec.CLEARTEXT)
                client.connectionSpecs(specs)
            } catch (exc: Exception) {
                // Steps that ran before the exception stay applied, and the builder is still
                // returned.
                Log.e(TAG, "Error while setting TLS 1.2", exc)
            }
        }
        return client
    }

    @SuppressLint("LongLogTag")
    fun createClientBuilder(): OkHttpClient.Builder {
        return enableTls12(
            OkHttpClient
                .Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cache(null)
                .connectTimeout(
                    13L, TimeUnit.SECONDS
                )
                .writeTimeout(
                    13L, TimeUnit.SECONDS
                )
                .readTimeout(
                    13L, TimeUnit.SECONDS
                )
        )
    }

    class BankList {
        @SerializedName("banks")
        var banks: List<Bank>? = null
    }
}
