package com.quaderio.core

/** Today's earnings and whether the driver hides them. */
class TodayEarnings(val todayEarnings: Float, val earningsHidden: Boolean)
