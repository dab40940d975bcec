package com.quaderio.services

/**
 * The banks answer: one class, declared as RetrofitClient.BankList.
 */
typealias BankList = RetrofitClient.BankList
