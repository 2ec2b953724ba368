// Stand-in for GoogleAuthUtil of Play services' auth, a sign-in service whose tokens come from the
// Play services app on a device: it hands google-api-client-android's GoogleAccountCredential a
// token for the account, and holds the exceptions that the credential catches.
package com.google.android.gms.auth

import android.content.Context
import android.content.Intent

object GoogleAuthUtil {
    /**
     * Gives a fixed made-up token and never throws; the real one asks Play services.
     */
    @JvmStatic
    fun getToken(context: Context, accountName: String, scope: String) = "token-for-$accountName"

    @JvmStatic
    fun clearToken(context: Context, token: String) {}
}

open class GoogleAuthException(message: String?) : Exception(message)

open class UserRecoverableAuthException(message: String?, val intent: Intent?) : GoogleAuthException(message)

class GooglePlayServicesAvailabilityException(val connectionStatusCode: Int, message: String?, intent: Intent?) :
    UserRecoverableAuthException(message, intent)
