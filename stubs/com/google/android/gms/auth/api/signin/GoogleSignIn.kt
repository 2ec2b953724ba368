// Stand-in for Google sign-in (play-services-auth), a sign-in service whose accounts come from the
// Play services app on a device. Its sign-in intent is answered by whoever plays the account
// picker: an answer with an email under EXTRA_EMAIL signs that account in, one without fails.
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_EMAIL = "email"

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)

    /**
     * Any answer without an email fails with SIGN_IN_REQUIRED whatever the result code, whereas
     * the real method reads the status Play services puts into the intent.
     */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra(EXTRA_EMAIL)
            ?: return Tasks.forException(ApiException(Status(CommonStatusCodes.SIGN_IN_REQUIRED)))
        return Tasks.forResult(GoogleSignInAccount(email))
    }
}

class GoogleSignInClient(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra("requestEmail", options.requestsEmail)
}

class GoogleSignInAccount(val email: String) {
    val account: Account
        get() = Account(email, "com.google")
}

class GoogleSignInOptions private constructor(val requestsEmail: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var requestsEmail = options.requestsEmail

        fun requestEmail() = apply { requestsEmail = true }

        fun build() = GoogleSignInOptions(requestsEmail)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(false)
    }
}
