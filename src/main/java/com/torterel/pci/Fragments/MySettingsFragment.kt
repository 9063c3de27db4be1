/*
 * Shows the signed-in user's profile as an editable form, fills it from the server and saves edits
 * back. onCreateView inflates the layout, reads the base URL and session value from preferences,
 * and binds the timezone, country and state spinners to static lists. onResume then calls
 * getUserProfile, which fills the form through loadUserProfile and stores the User in mUser. The
 * update button runs validateData and, if it passes, updateData, which copies the form into mUser,
 * posts it and reloads the profile on success. Every request is kept in one CompositeDisposable,
 * and a 401 reply from either call opens LoginActivity and finishes the host activity.
 */
package com.torterel.pci.Fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.torterel.pci.Activities.LoginActivity
import com.torterel.pci.Activities.SupportActivity
import com.torterel.pci.Adapters.CountryAdapter
import com.torterel.pci.Adapters.StateAdapter
import com.torterel.pci.Adapters.TimezoneAdapter
import com.torterel.pci.ApiCalls.RestAPI
import com.torterel.pci.Models.Static.Country
import com.torterel.pci.Models.Static.Timezone
import com.torterel.pci.Models.Static.USState
import com.torterel.pci.Models.Static.getStaticData
import com.torterel.pci.Models.User
import com.torterel.pci.R
import com.torterel.pci.Utills.PreferenceHelper
import com.google.firebase.analytics.FirebaseAnalytics

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.my_settings_fragment.view.*

import java.util.regex.Pattern

class MySettingsFragment : Fragment() {

    private lateinit var v: View
    /**
     * Client built with an empty base URL; getUserProfile and updateData replace it with one built
     * from the saved URL whenever that URL is not empty.
     */
    private var myApi: RestAPI = RestAPI("")
    private lateinit var mUser: User
    /**
     * Passed as a String to userDetails as its first argument.
     */
    var MAX_PER_PAGE_COUNT: String = "1000"
    // Requests still running when the view goes are dropped in onDestroyView.
    private val disposables = CompositeDisposable()


    var ERROR_EMAIL_FIELD_EMPTY: String = "The Email field cannot be empty"
    var ERROR_EMAIL_FIELD_FORMAT: String = "The Email field is not formatted properly"
    val EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9+._%-+]{1,256}@"
                    + "[a-zA-Z0-9][a-zA-Z0-9-]{0,64}"
                    + "(\\.[a-zA-Z0-9][a-zA-Z0-9-]{0,25})+"
    )


    var ERROR_TIMEZONE_FIELD_EMPTY: String = "The Timezone field cannot be empty"
    var INFO_FORM_FIELDS_VALID: String = "The form fields passed validation."
    var INFO_USER_SETTINGS_SAVED: String = "User Settings updated successfully."


    private lateinit var timezoneAdapter: TimezoneAdapter
    private lateinit var countryAdapter: CountryAdapter
    private lateinit var stateAdapter: StateAdapter

    /**
     * Each spinner's rows come from these static lists, which are read once when the fragment
     * object is built. loadUserProfile picks a row by looking up the user's stored value through
     * the adapter's getPosition.
     */
    var timezones: ArrayList<Timezone> = getStaticData().getTimezones()
    var countries: ArrayList<Country> = getStaticData().getCountries()
    var states: ArrayList<USState> = getStaticData().getUsStates()
    private var url = ""
    private var session_value = ""



    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        v = inflater!!.inflate(R.layout.my_settings_fragment, container, false)

        // Both preferences are forced non-null with !!, so a missing value throws here before any
        // view is bound.
        url = PreferenceHelper().getStringPreference(activity,"USER_SELECTED_URL")!!
        session_value = PreferenceHelper().getStringPreference(activity,"SESSION_VALUE")!!

        timezoneAdapter = TimezoneAdapter(activity, timezones)
        v.my_settings_timezone.adapter = timezoneAdapter
        timezoneAdapter.notifyDataSetChanged()

        countryAdapter = CountryAdapter(activity, countries)
        v.my_settings_country.adapter = countryAdapter
        countryAdapter.notifyDataSetChanged()

        stateAdapter = StateAdapter(activity, states)
        v.my_settings_state.adapter = stateAdapter
        stateAdapter.notifyDataSetChanged()


        v.my_settings_update.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                FirebaseAnalytics.getInstance(activity).logEvent("click_update_my_settings",null)
                // The progress bar is shown before validation so a tap gives feedback at once. An
                // invalid form hides it again, while a valid one leaves the request callbacks in
                // updateData to hide it.
                v.my_settings_progress.visibility = View.VISIBLE
                if(validateData()) {
                    updateData()
                } else {
                    v.my_settings_progress.visibility = View.GONE
                }
            }
        })


        v.my_settings_support.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                var intent: Intent = Intent(activity, SupportActivity::class.java)
                startActivity(intent)
            }

        })

        return v
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        fun newInstance(): MySettingsFragment {
            return  MySettingsFragment()
        }
    }

    /**
     * Runs on every return to the screen, so the form is reloaded from the server each time and
     * any unsaved edits are replaced. v is already set, because onCreateView runs before onResume.
     */
    override fun onResume() {
        super.onResume()
        getUserProfile(v)
    }

    private fun getUserProfile(view: View) {
        if (url.isNotEmpty()) {
            myApi = RestAPI(url)
        }
        // subscribeOn moves the network call onto the io scheduler whatever its place in the
        // chain. observeOn delivers results on the main thread, which the view updates in both
        // callbacks need.
        disposables.add(myApi.userDetails(MAX_PER_PAGE_COUNT,
                "YOUR_API_KEY",
                session_value)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe( {
                    userDetail ->
                    Log.d("Result", userDetail.toString())
                    view.my_settings_progress.visibility = View.GONE
                    // Status is compared as text. "200" fills the form; "401" sends the user to
                    // LoginActivity and closes this activity, so Back does not return here; any
                    // other code shows the server's status_text.
                    if (userDetail.status.equals("200")) {
                        loadUserProfile(userDetail.details, view)
                    } else if(userDetail.status.equals("401")) {
                        startActivity(Intent(activity, LoginActivity::class.java))
                        activity.finish()
                    } else {
                        Toast.makeText(activity, userDetail.status_text, Toast.LENGTH_LONG).show()
                    }
                }, { error ->
                    view.my_settings_progress.visibility = View.GONE
                    Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show()
                    error.printStackTrace()
                }))
    }

    /**
     * mUser is set only here, and updateData edits it in place, so an update before a profile has
     * loaded would hit an uninitialized lateinit property. The update button is enabled only at
     * the end of this method.
     */
    private fun loadUserProfile(user: User, view: View) {
        mUser = user
        view.my_settings_username.setText(user.username)
        view.my_settings_first_name.setText(user.first_name)
        view.my_settings_last_name.setText(user.last_name)
        view.my_settings_email.setText(user.email)
        view.my_settings_address.setText(user.address)
        view.my_settings_city.setText(user.city)
        view.my_settings_company.setText(user.company_name)
        view.my_settings_company_url.setText(user.url)
        view.my_settings_phone.setText(user.phone)
        view.my_settings_title.setText(user.title)
        view.my_settings_zipcode.setText(user.zipcode)
        view.my_settings_phone.setText(user.phone)
        view.my_settings_mobile_phone.setText(user.mobile_phone)
        view.my_settings_comment.setText(user.comment)
        // Spinner rows are chosen by looking up each stored name in its adapter.
        view.my_settings_timezone.setSelection(timezoneAdapter.getPosition(user.timezone))
        view.my_settings_country.setSelection(countryAdapter.getPosition(user.country))
        view.my_settings_state.setSelection(stateAdapter.getPosition(user.state))
        view.my_settings_progress.visibility = View.GONE
        view.my_settings_update.isEnabled = true
    }


    private fun updateData() {

        // Reads the fragment's current view with !!, which throws if the view has been destroyed.
        var view: View = view!!
        mUser.username = view.my_settings_username.text.toString()
        mUser.first_name = view.my_settings_first_name.text.toString()
        mUser.last_name = view.my_settings_last_name.text.toString()
        mUser.email = view.my_settings_email.text.toString()
        mUser.address = view.my_settings_address.text.toString()
        mUser.city = view.my_settings_city.text.toString()
        mUser.company_name = view.my_settings_company.text.toString()
        mUser.url = view.my_settings_company_url.text.toString()
        mUser.phone = view.my_settings_phone.text.toString()
        mUser.title = view.my_settings_title.text.toString()
        mUser.zipcode = view.my_settings_zipcode.text.toString()
        mUser.phone = view.my_settings_phone.text.toString()
        mUser.mobile_phone = view.my_settings_mobile_phone.text.toString()
        mUser.comment = view.my_settings_comment.text.toString()
        // selectedItem is cast straight to the model type, and only the name taken from each
        // selected entry is stored in mUser and sent.
        var timezone: Timezone = view.my_settings_timezone.selectedItem as Timezone
        mUser.timezone = timezone.timezoneName
        var country: Country = view.my_settings_country.selectedItem as Country
        mUser.country = country.get_countryName()
        var state: USState = view.my_settings_state.selectedItem as USState
        mUser.state = state.get_usStateName()



        // Rebuilds the client from the saved URL, as getUserProfile does.
        if(!url.isEmpty()){
            myApi = RestAPI(url)
        }

        disposables.add(myApi.saveUserDetails(
                mUser.id,
                mUser.first_name,
                mUser.last_name,
                mUser.email,
                mUser.timezone,
                mUser.title,
                mUser.company_name,
                mUser.url,
                mUser.country,
                mUser.address,
                mUser.city,
                mUser.zipcode,
                mUser.phone,
                mUser.mobile_phone,
                mUser.comment,
                mUser.state,
                "YOUR_API_KEY",
                session_value)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe( {
                    authenticatedUser ->
                    Log.d("Result", authenticatedUser.toString())
                    // On success the profile is fetched again, so the form shows what the server
                    // stored rather than what was typed.
                    if (authenticatedUser.status.equals("200")) {
                        Toast.makeText(activity, INFO_USER_SETTINGS_SAVED, Toast.LENGTH_LONG).show()
                        getUserProfile(this@MySettingsFragment.view!!)
                    } else if(authenticatedUser.status.equals("401")) {
                        startActivity(Intent(activity, LoginActivity::class.java))
                        activity.finish()
                    } else {
                        Toast.makeText(activity, authenticatedUser.status_text, Toast.LENGTH_LONG).show()
                    }
                    // Hidden after every reply branch; after a 200, the reload started above also
                    // hides it when it returns.
                    v.my_settings_progress.visibility = View.GONE
                }, { error ->
                    v.my_settings_progress.visibility = View.GONE
                    Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show()
                    error.printStackTrace()
                }))
    }

    /**
     * Runs both checks without stopping at the first failure, so all problems are reported at
     * once. The email error appears on the field itself and the timezone error as a toast.
     */
    private fun validateData(): Boolean {

        var view: View = view!!
        var result: Boolean = true

        if (view.my_settings_email.text.isNullOrEmpty()) {
            view.my_settings_email.error = ERROR_EMAIL_FIELD_EMPTY
            result = false
        } else if (!view.my_settings_email.text.isNullOrEmpty()) {
            var emailMatch: Boolean = EMAIL_ADDRESS_PATTERN.matcher(view.my_settings_email.text).matches()
            if (emailMatch == false) {
                view.my_settings_email.error = ERROR_EMAIL_FIELD_FORMAT
                result = false
            }
        }

        // A Spinner reports a negative position when no row is selected, for example when its list
        // is empty.
        if(view.my_settings_timezone.selectedItemPosition < 0) {
            Toast.makeText(activity, ERROR_TIMEZONE_FIELD_EMPTY, Toast.LENGTH_SHORT).show()
            result = false
        }

        return result
    }


}
