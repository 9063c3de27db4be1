/*
 * Shows a form for a new notification, with a name, an email address and a status picked from a
 * spinner. onCreate reads the server address and session from preferences, wires the back and add
 * buttons, and fills the spinner through populateData. Pressing add calls saveNewNotification only
 * if validateData passes. saveNewNotification sends the form through RestAPI on an io thread and
 * handles the reply on the main thread. The spinner's positions and the notificationStatus array
 * share indices, and both validation and saving rely on that.
 */
package com.torterel.pci.Activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.torterel.pci.ApiCalls.RestAPI
import com.torterel.pci.Models.Authenticate
import com.torterel.pci.R
import com.torterel.pci.Utills.MyApp
import com.torterel.pci.Utills.PreferenceHelper
import com.torterel.pci.Utills.Utillities
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class NewNotificationActivity : AppCompatActivity() {
    /**
     * Index 0 is a prompt, not a status. validateData rejects position 0, and saveNewNotification
     * sends the entry at the selected position, so position 4 sends "Running".
     */
    private val notificationStatus = arrayOf("Select status", "Done", "New", "Requested", "Running", "Stop Requested", "Stopped")
    private val gson = Gson()
    /**
     * Built with an empty address; saveNewNotification swaps in a client for url whenever url is
     * not empty.
     */
    private var myApi = RestAPI("")
    private val myApp = MyApp()
    private var url = ""
    private var session_value = ""
    private lateinit var mAnalytics: FirebaseAnalytics
    private var currentQuarterAndYear = ""
    // A save still in flight is disposed in onDestroy, so its reply never reaches a destroyed screen.
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_notification)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        mAnalytics = FirebaseAnalytics.getInstance(this)
        // Both preferences must hold a value, because a null from getStringPreference makes !!
        // throw and onCreate fails.
        url = PreferenceHelper().getStringPreference(this, "USER_SELECTED_URL")!!
        session_value = PreferenceHelper().getStringPreference(this, "SESSION_VALUE")!!
        currentQuarterAndYear = myApp.calculateCurrentQuarterAndYear()
        findViewById<Button>(R.id.new_notification_back_btn).setOnClickListener {
            finish()
        }
        // Nothing is sent unless every field passes validateData, which also marks the failing
        // field.
        findViewById<Button>(R.id.new_target_add).setOnClickListener {
            if (validateData()) {
                saveNewNotification()
            }
        }
        populateData()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    private fun saveNewNotification() {
        findViewById<ProgressBar>(R.id.new_notification_progress).visibility = View.VISIBLE
        val name = findViewById<EditText>(R.id.new_notification_name).text.toString()
        // This is the raw position, not shifted by one as in validateData, because it indexes
        // notificationStatus directly.
        val status = findViewById<Spinner>(R.id.new_notification_status).selectedItemPosition
        val email = findViewById<EditText>(R.id.new_notification_email).text.toString()
        mAnalytics.logEvent("save_new_notification", null)
        // When url is set, a new client is built for it on each save; otherwise the client made
        // with the empty address is used.
        if (url.isNotEmpty())
            myApi = RestAPI(url)
        // Only the name, email, status text and session come from this screen; the other arguments
        // are literals. subscribeOn runs the request on an io thread, and observeOn delivers the
        // reply on the main thread, where views may be touched.
        disposables.add(myApi.saveNewNotification(name,email,"",notificationStatus[status],"","","",session_value,"API_KEY_PLACEHOLDER")
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(Consumer<Authenticate> {
                Log.d("Result", it.toString())
                findViewById<ProgressBar>(R.id.new_notification_progress).visibility = View.GONE
                // "201" confirms and closes the form. "401" opens LoginActivity while this form
                // stays on the back stack. Any other status shows the reply's status_text.
                when(it.status) {
                    "201"-> {
                        Toast.makeText(this, "New target has been successfully added.", Toast.LENGTH_LONG).show()
                        this.finish()
                    }
                    "401"-> {
                        startActivity(Intent(this, LoginActivity::class.java))
                    }
                    else-> {
                        Toast.makeText(this,it.status_text, Toast.LENGTH_LONG).show()
                    }
                }
            }, Consumer<Throwable> {
                // A failed request hides the progress and tells the user, and the form stays open.
                findViewById<ProgressBar>(R.id.new_notification_progress).visibility = View.GONE
                Toast.makeText(this, it.message, Toast.LENGTH_LONG).show()
                it.printStackTrace();
            }))
    }


    /**
     * Checks the name, then the email, then the status, and stops at the first failure, so later
     * labels keep their previous colour. A failing label gets the colour used on every failure
     * path, and a passing one is reset.
     */
    private fun validateData(): Boolean {
        val name = findViewById<EditText>(R.id.new_notification_name).text.toString()
        // Position 0, the prompt, becomes -1 and fails the status < 0 check; position 1, "Done",
        // becomes 0 and passes.
        val status = findViewById<Spinner>(R.id.new_notification_status).selectedItemPosition - 1
        val email = findViewById<EditText>(R.id.new_notification_email).text.toString()
        if (name.isBlank()) {
            findViewById<EditText>(R.id.new_notification_name).error = "Please fill notification name."
            findViewById<TextView>(R.id.new_notification_name_label).setTextColor(Color.parseColor("#f0993b"))
            return false
        } else {
            findViewById<TextView>(R.id.new_notification_name_label).setTextColor(Color.parseColor("#a3a3a3"))
        }
        if (email.isBlank()) {
            findViewById<EditText>(R.id.new_notification_email).error = "Please fill email address."
            findViewById<TextView>(R.id.new_notification_email_label).setTextColor(Color.parseColor("#f0993b"))
            return false
        } else if (!Utillities.Factory.isValidEmail(email)) {
            findViewById<EditText>(R.id.new_notification_email).error = "Please fill a valid email address."
            findViewById<TextView>(R.id.new_notification_email_label).setTextColor(Color.parseColor("#f0993b"))
            return false
        } else {
            findViewById<TextView>(R.id.new_notification_email_label).setTextColor(Color.parseColor("#a3a3a3"))
        }
        if (status < 0) {
            findViewById<TextView>(R.id.new_notification_status_label).setTextColor(Color.parseColor("#f0993b"))
            // This cast works because populateData uses simple_spinner_item, a TextView. The new
            // text changes only what is shown, not the adapter's entries.
            with(findViewById<Spinner>(R.id.new_notification_status).getSelectedView() as TextView) {
                error = ""
                setTextColor(Color.RED)//just to highlight that this is an error
                text = "Please select a Status."//changes the selected item text to this
            }
            return false
        } else {
            findViewById<TextView>(R.id.new_notification_status_label).setTextColor(Color.parseColor("#a3a3a3"))
        }
        return true
    }

    /**
     * The spinner is backed by notificationStatus itself, so a selected position is an index into
     * that array. The progress bar stays hidden until a save starts.
     */
    private fun populateData() {
        val statusAdapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, notificationStatus)
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.new_notification_status).adapter = statusAdapter
        findViewById<ProgressBar>(R.id.new_notification_progress).visibility = View.GONE
    }


}
