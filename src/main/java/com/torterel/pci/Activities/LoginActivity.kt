/*
 * Checks the three sign-in fields, sends the credentials to the typed portal address and, on a
 * "200" answer, stores that address and the returned session value before moving to HomeActivity.
 * HomeActivity and TargetsActivity read those two stored values on start, so a sign-in here has to
 * succeed before either can load.
 */
package com.torterel.pci.Activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Toast

import com.torterel.pci.ApiCalls.RestAPI
import com.torterel.pci.R
import com.torterel.pci.Utills.PreferenceHelper
import com.google.firebase.analytics.FirebaseAnalytics

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_login.*

import okhttp3.HttpUrl

/**
 * The launcher: signs in to the portal at the typed address and stores the address and the
 * session value that every other screen reads.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // The spinner stays hidden until a request is in flight.
        login_progress.visibility = View.GONE
        login_sign_in.setOnClickListener {
            if (validateData()) signIn()
        }
    }

    /**
     * Stops at the first empty field and marks it; the address must also parse as a URL.
     */
    private fun validateData(): Boolean {
        for (field in arrayOf(login_url, login_username, login_password)) {
            if (field.text.isBlank()) {
                field.error = "can't be blank"
                return false
            }
        }
        // HttpUrl.parse returns null for text that is not an http or https URL, so other schemes
        // are refused here too.
        if (HttpUrl.parse(login_url.text.toString().trim()) == null) {
            login_url.error = "is not a valid address"
            return false
        }
        return true
    }

    private fun signIn() {
        // Trailing slashes are cut, so an address typed with or without them is stored the same.
        val url = login_url.text.toString().trim().trimEnd('/')
        FirebaseAnalytics.getInstance(this).logEvent("login", null)
        // Both callbacks hide the spinner again, so a failure does not leave it running.
        login_progress.visibility = View.VISIBLE
        RestAPI(url).validateUserCredentials(login_username.text.toString(), login_password.text.toString(), "YOUR_API_KEY")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    Log.d("Result", result.toString())
                    login_progress.visibility = View.GONE
                    if (result.status == "200") {
                        // apply writes to disk later but updates the in-memory preferences at
                        // once, so HomeActivity's reads in onCreate already see these values.
                        PreferenceHelper().setStringPreference(this, "USER_SELECTED_URL", url)
                        PreferenceHelper().setStringPreference(this, "SESSION_VALUE", result.session_value)
                        startActivity(Intent(this, HomeActivity::class.java))
                        finish()
                    } else {
                        Toast.makeText(this, result.status_text, Toast.LENGTH_LONG).show()
                    }
                }, { error ->
                    login_progress.visibility = View.GONE
                    // Network and parse failures end here rather than in the status branch, and
                    // show the exception's message.
                    Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
                    error.printStackTrace()
                })
    }
}
