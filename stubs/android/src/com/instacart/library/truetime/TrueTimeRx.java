// Stands in for TrueTime (com.instacart.library.truetime), which no registry here serves. The
// real one answers the time from an NTP server; here there is no such server, so the time is the
// machine's clock. Only the member the app calls.
package com.instacart.library.truetime;

import java.util.Date;

public class TrueTimeRx {

    public static Date now() {
        // Never throws here, unlike TrueTime before initialisation.
        return new Date();
    }
}
