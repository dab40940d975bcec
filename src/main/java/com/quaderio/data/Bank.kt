package com.quaderio.data

import com.google.gson.annotations.SerializedName

/**
 * A bank of the banks list (`{"banks": [{"number": "001", "name": "..."}]}`).
 */
class Bank(
    @SerializedName("number") val number: String,
    @SerializedName("name") val name: String
)
