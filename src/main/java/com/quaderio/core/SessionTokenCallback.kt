/*
 * Turns a Parse session lookup into one SaveResult passed to the supplied callback, covering a
 * returned token and failure codes.
 */
package com.quaderio.core

import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseSession

class SessionTokenCallback(private val callback: (ParseDriver.SaveResult) -> Unit) :
    GetCallback<ParseSession> {
    override fun done(session: ParseSession?, e: ParseException?) {
        // A session whose token is null or empty counts as invalid, even with no exception.
        if (e == null && session != null) {
            callback(
                if (session.sessionToken.isNullOrEmpty())
                    ParseDriver.SaveResult.INVALID_SESSION_TOKEN
                else
                    ParseDriver.SaveResult.SUCCESS
            )
        } else {
            // A null session with no exception, or any unlisted code, becomes GLOBAL_ERROR.
            callback(when (e?.code) {
                ParseException.CONNECTION_FAILED -> ParseDriver.SaveResult.IO_EXCEPTION
                ParseException.INVALID_SESSION_TOKEN -> ParseDriver.SaveResult.INVALID_SESSION_TOKEN
                else -> ParseDriver.SaveResult.GLOBAL_ERROR
            })
        }
    }
}
