package com.quaderio.services

import android.annotation.SuppressLint
import android.os.Build
import android.util.Log
import com.quaderio.core.TlsSocketFactory
import com.quaderio.data.Bank
import d.c.d.z.c_2
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import m.t
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

object RetrofitClient {
    private const val TAG = "RetrofitClient"

    fun createMobAppsService(): MobAppsService {
        val client: OkHttpClient.Builder = createClientBuilder()
        return t
            .b()
            .c("https://server.example/parse/".replace("/parse", ""))
            .b(m.w.a.a.f())
            .i(client.build())
            .e()
            .g(MobAppsService::class.java)
    }

    // On API 16 to 21 the client is set up explicitly for TLS 1.2
    @SuppressLint("LongLogTag")
    private fun enableTls12(client: OkHttpClient.Builder): OkHttpClient.Builder {
        // Only API 16 to 21 get the TLS 1.2 setup. On any other level the builder is returned
        // unchanged.
        if (Build.VERSION.SDK_INT in 16..21) {
            try {
                val sc: SSLContext = SSLContext.getInstance("TLSv1.2")
                // Null key managers, trust managers and random source make the context use the
                // platform defaults.
                sc.init(null, null, null)
                client.sslSocketFactory(TlsSocketFactory(sc.socketFactory))

                val cs: ConnectionSpec =
                    ConnectionSpec.Builder(ConnectionSpec.h).tlsVersions(
                        TlsVersion.TLS_1_2
                    ).build()

                // The TLS 1.2-only spec is listed ahead of the two stock specs.
                val specs: MutableList<ConnectionSpec> = arrayListOf()
                specs.add(cs)
                specs.add(ConnectionSpec.i)
                specs.add(ConnectionSpec.j)
                client.connectionSpecs(specs)
            } catch (exc: Exception) {
                // A failure is only logged, and the builder keeps the settings it had before.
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
                .r(true)
                .s(true)
                .E(true)
                .e(null)
                .i(
                    13L, TimeUnit.SECONDS
                )
                .J(
                    13L, TimeUnit.SECONDS
                )
                .C(
                    13L, TimeUnit.SECONDS
                )
        )
    }

    class BankList {
        @c_2("banks")
        var banks: List<Bank>? = null
    }
}
