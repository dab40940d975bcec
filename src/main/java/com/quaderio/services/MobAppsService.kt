package com.quaderio.services

import retrofit2.Call
import retrofit2.http.GET

/**
 * Retrofit interface of the product server's own addresses (outside /parse).
 */
interface MobAppsService {

    /**
     * GET {server}/banks: the list of banks, as {"banks": [{"number": "001", "name": "..."}]}.
     */
    @get:GET("banks")
    val banks: Call<BankList>
}
