package com.quaderio.data

/**
 * The driver's bank account (the first entry of the driver's bank accounts).
 */
data class BankAccount(
    val number: String,
    val bankId: String,
    val type: String,
    val branch: String,
    val digit: String,
    val branchDigit: String
)
