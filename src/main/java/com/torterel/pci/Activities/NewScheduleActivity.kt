/*
 * Collects a new schedule's name, comment, timezone, frequency, repeat count and first run time
 * from a form, and sends them to the server through RestAPI. onCreate reads the stored server URL
 * and session value from preferences. It then has populateInitialData build the timezone spinner
 * and the date and time pickers, and wires the four frequency check boxes so that picking one
 * clears the others. The picker callbacks onDateSet and onTimeSet fill the selected* fields, which
 * validateData checks and saveNewSchedule joins into a timestamp string. The request runs on an IO
 * thread, its reply is handled on the main thread, and the subscription stays in disposables until
 * onDestroy clears it.
 */
package com.torterel.pci.Activities

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import com.torterel.pci.Adapters.SpinnerAdapter
import com.torterel.pci.ApiCalls.RestAPI
import com.torterel.pci.Models.Authenticate
import com.torterel.pci.Models.Static.AdapterItem
import com.torterel.pci.Models.Static.Timezone
import com.torterel.pci.Models.Static.getStaticData
import com.torterel.pci.R
import com.torterel.pci.Utills.MyApp
import com.torterel.pci.Utills.PreferenceHelper
import com.google.firebase.analytics.FirebaseAnalytics

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Calendar

class NewScheduleActivity : AppCompatActivity(), DatePickerDialog.OnDateSetListener , TimePickerDialog.OnTimeSetListener {

    /**
     * Both dialog fields are replaced on every tap, so each tap opens a new dialog that starts at
     * the time captured when the screen was built.
     */
    private var datePickerDialog: DatePickerDialog? = null
    private var timePickerDialog: TimePickerDialog? = null

    /**
     * Built with an empty base URL. saveNewSchedule replaces it with one built on the stored URL
     * whenever that URL is not empty.
     */
    private var myApi: RestAPI = RestAPI("")
    private var myApp = MyApp()
    private var url = ""
    private var session_value = ""
    private var currentQuarterAndYear = ""
    /**
     * A save still in flight is disposed in onDestroy, so its reply never reaches a destroyed
     * screen.
     */
    private val disposables = CompositeDisposable()
    /**
     * The spinner rows are built from this list in the same order, so saveNewSchedule can use a
     * spinner position as an index into it.
     */
    private val timezones: ArrayList<Timezone> = getStaticData().getTimezones()
    /**
     * The date parts stay empty until the date dialog reports a pick, and validateData treats a
     * blank year as no date chosen. onDateSet stores them as unpadded numbers.
     */
    private var selectedYear: String = ""
    private var selectedMonth: String = ""
    private var selectedDay: String = ""
    /**
     * The hour and minute stay empty until the time dialog reports a pick. onTimeSet stores each
     * as two digits.
     */
    private var selectedHour: String = ""
    private var selectedMinute: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_schedule)

        // The !! throws if either preference is missing, so the screen fails to start without a
        // stored URL and session value.
        url = PreferenceHelper().getStringPreference(this, "USER_SELECTED_URL")!!
        session_value = PreferenceHelper().getStringPreference(this, "SESSION_VALUE")!!
        currentQuarterAndYear = myApp.calculateCurrentQuarterAndYear()
        // This must come after setContentView, because populateInitialData looks up views from the
        // inflated layout.
        populateInitialData()

        val addScheduleButton = this.findViewById<Button>(R.id.new_schedule_add)
        addScheduleButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The progress bar is shown only after validation passes. Both consumers in
                // saveNewSchedule hide it again.
                if(validateData())
                {
                    val submitProgress = this@NewScheduleActivity.findViewById<ProgressBar>(R.id.new_scedule_progress)
                    submitProgress.visibility = View.VISIBLE
                    saveNewSchedule()
                }
            }
        })

        val backButton = this.findViewById<Button>(R.id.new_schedule_back_btn)
        backButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // The four check boxes act as one radio group. Each handler checks its own box and clears
        // the other three, so tapping a box that is already checked leaves it checked.
        var onetimeRadioButton = this.findViewById<CheckBox>(R.id.new_schedule_frequency_onetime)
        onetimeRadioButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val onetimeRadioButton = this@NewScheduleActivity.findViewById<CheckBox>(R.id.new_schedule_frequency_onetime)
                onetimeRadioButton.isChecked = true
                val dailyRadioButton = this@NewScheduleActivity.findViewById<CheckBox>(R.id.new_schedule_frequency_daily)
                dailyRadioButton.isChecked = false
                val monthlyRadioButton = this@NewScheduleActivity.findViewById<CheckBox>(R.id.new_schedule_frequency_monthly)
                monthlyRadioButton.isChecked = false
                val weeklyRadioButton = this@NewScheduleActivity.findViewById<CheckBox>(R.id.new_schedule_frequency_weekly)
                weeklyRadioButton.isChecked = false
                val frequencyTimesLayout = this@NewScheduleActivity.findViewById<LinearLayout>(R.id.new_schedule_frequency_times_layout)
                // A one-time run has no repeat count, so the times field is hidden.
                // saveNewSchedule also sends an empty period whenever one-time is checked.
                frequencyTimesLayout.visibility = View.GONE
            }
        })
        // Daily, weekly and monthly show the times field again, because a repeating schedule sends
        // that field's text as the period.
        var dailyRadioButton = this.findViewById<CheckBox>(R.id.new_schedule_frequency_daily)
        dailyRadioButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val onetimeRadioButton = this@NewScheduleActivity.findViewById<CheckBox>(R.id.new_schedule_frequency_onetime)
                onetimeRadioButton.isChecked = false
                val dailyRadioButton = this@NewScheduleActivity.findViewById<CheckBox>(R.id.new_schedule_frequency_daily)
                dailyRadioButton.isChecked = true
                val monthlyRadioButton = this@NewScheduleActivity.findViewById<CheckBox>(R.id.new_schedule_frequency_monthly)
                monthlyRadioButton.isChecked = false
                val weeklyRadioButton = this@NewScheduleActivity.findViewById<CheckBox>(R.id.new_schedule_frequency_weekly)
                weeklyRadioButton.isChecked = false
                val frequencyTimesLayout = this@NewScheduleActivity.findViewById<LinearLayout>(R.id.new_schedule_frequency_times_layout)
                frequencyTimesLayout.visibility = View.VISIBLE
            }
        })
        var monthlyRadioButton = this.findViewById<CheckBox>(R.id.new_schedule_frequency_monthly)
        monthlyRadioButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val onetimeRadioButton = this@NewScheduleActivity.findViewById<CheckBox>(R.id.new_schedule_frequency_onetime)
                onetimeRadioButton.isChecked = false
                val dailyRadioButton = this@NewScheduleActivity.findViewById<CheckBox>(R.id.new_schedule_frequency_daily)
                dailyRadioButton.isChecked = false
                val monthlyRadioButton = this@NewScheduleActivity.findViewById<CheckBox>(R.id.new_schedule_frequency_monthly)
                monthlyRadioButton.isChecked = true
                val weeklyRadioButton = this@NewScheduleActivity.findViewById<CheckBox>(R.id.new_schedule_frequency_weekly)
                weeklyRadioButton.isChecked = false
                val frequencyTimesLayout = this@NewScheduleActivity.findViewById<LinearLayout>(R.id.new_schedule_frequency_times_layout)
                frequencyTimesLayout.visibility = View.VISIBLE
            }
        })
        var weeklyRadioButton = this.findViewById<CheckBox>(R.id.new_schedule_frequency_weekly)
        weeklyRadioButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val onetimeRadioButton = this@NewScheduleActivity.findViewById<CheckBox>(R.id.new_schedule_frequency_onetime)
                onetimeRadioButton.isChecked = false
                val dailyRadioButton = this@NewScheduleActivity.findViewById<CheckBox>(R.id.new_schedule_frequency_daily)
                dailyRadioButton.isChecked = false
                val monthlyRadioButton = this@NewScheduleActivity.findViewById<CheckBox>(R.id.new_schedule_frequency_monthly)
                monthlyRadioButton.isChecked = false
                val weeklyRadioButton = this@NewScheduleActivity.findViewById<CheckBox>(R.id.new_schedule_frequency_weekly)
                weeklyRadioButton.isChecked = true
                val frequencyTimesLayout = this@NewScheduleActivity.findViewById<LinearLayout>(R.id.new_schedule_frequency_times_layout)
                frequencyTimesLayout.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Checks the name, then the timezone, then the first run time, and stops at the first failure,
     * so only one error shows at a time. A label's colour is reset only when its check is reached
     * and passes. The frequency boxes and the times field are not checked here.
     */
    private fun validateData(): Boolean {
        val scheduleNameValue = this.findViewById<EditText>(R.id.new_schedule_name).text.toString()
        val timezonePosition = this.findViewById<Spinner>(R.id.new_schedule_timezone).selectedItemPosition


        // A name made only of spaces counts as blank and is rejected.
        if(scheduleNameValue.isNullOrBlank())
        {
            this.findViewById<EditText>(R.id.new_schedule_name).error = "Please fill schedule name."
            this.findViewById<TextView>(R.id.new_schedule_name_label).setTextColor(Color.parseColor("#f0993b"))
            return false
        }
        else
        {
            this.findViewById<TextView>(R.id.new_schedule_name_label).setTextColor(Color.parseColor("#a3a3a3"))
        }
        // selectedItemPosition is negative only when the spinner has no selection, for example
        // when the timezone list is empty.
        if(timezonePosition < 0)
        {
            this.findViewById<TextView>(R.id.new_schedule_timezone_label).setTextColor(Color.parseColor("#f0993b"))
            // The message is written into the spinner's selected row view, since a Spinner has no
            // error text of its own.
            val errorText: TextView = this.findViewById<Spinner>(R.id.new_schedule_timezone).selectedView as TextView
            errorText.error = ""
            errorText.setTextColor(Color.RED)
            errorText.text = "Please select a Timezone."
            return false
        }
        else
        {
            this.findViewById<TextView>(R.id.new_schedule_timezone_label).setTextColor(Color.parseColor("#a3a3a3"))
        }
        // Date and time are only set once picked in the dialogs
        if(selectedYear.isBlank() || selectedHour.isBlank())
        {
            // The error is set on the first-time label, because the picked date and time are shown
            // in plain TextViews.
            this.findViewById<TextView>(R.id.new_schedule_firsttime_label).error = "Please select first time to run."
            this.findViewById<TextView>(R.id.new_schedule_firsttime_label).setTextColor(Color.parseColor("#f0993b"))
            return false
        }
        else
        {
            this.findViewById<TextView>(R.id.new_schedule_firsttime_label).setTextColor(Color.parseColor("#a3a3a3"))
        }
        return true
    }

    private fun saveNewSchedule()
    {
        // For example, with a picked year, month index 2, day 5, hour 9 and minute 7, the string
        // is that year followed by "-3-5T09:07:00Z". Month and day carry no leading zero, while
        // hour and minute always have two digits. The values are used as picked, with the Z
        // appended as text.
        val firstTimeValue: String = selectedYear + "-" + selectedMonth + "-" + selectedDay + "T" + selectedHour + ":" + selectedMinute + ":00Z"
        val scheduleNameValue = this.findViewById<EditText>(R.id.new_schedule_name).text.toString()
        val commentValue = this.findViewById<EditText>(R.id.new_schedule_comment).text.toString()
        val timezonePosition = this.findViewById<Spinner>(R.id.new_schedule_timezone).selectedItemPosition
        // The spinner position maps back into the timezone list, and a negative position sends an
        // empty timezone name.
        val timezoneName = if(timezonePosition < 0) "" else timezones[timezonePosition].getTimezoneName()
        // If none of the four boxes is checked, the period unit is sent as an empty string.
        var frequencyValue = ""
        if (this.findViewById<CheckBox>(R.id.new_schedule_frequency_onetime).isChecked) {
            frequencyValue = "once"
        } else if (this.findViewById<CheckBox>(R.id.new_schedule_frequency_daily).isChecked) {
            frequencyValue = "day"
        } else if (this.findViewById<CheckBox>(R.id.new_schedule_frequency_monthly).isChecked) {
            frequencyValue = "month"
        } else if (this.findViewById<CheckBox>(R.id.new_schedule_frequency_weekly).isChecked) {
            frequencyValue = "week"
        }
        // One-time sends an empty period, whatever was typed into the hidden field.
        val timesValue = if(this.findViewById<CheckBox>(R.id.new_schedule_frequency_onetime).isChecked) "" else this.findViewById<EditText>(R.id.new_schedule_frequency_times).text.toString()

        // Logs a parameterless analytics event for every save that passes validation, before the
        // request is sent, so saves that fail are counted too.
        FirebaseAnalytics.getInstance(this).logEvent("new_Schedule", null)


        // The stored URL is checked again on each save. When it is empty, the RestAPI built with
        // an empty base URL at field initialisation is used.
        if (url.isNotEmpty())
        {
            myApi = RestAPI(url)
        }
        // The duration and its unit are always sent empty, and api_auth is a fixed string.
        val myobservable: Observable<Authenticate> = myApi.saveNewSchedule(
            name = scheduleNameValue,
            first_time = firstTimeValue,
            timezone = timezoneName,
            period = timesValue,
            period_unit = frequencyValue,
            duration = "",
            duration_unit = "",
            comment = commentValue,
            session_value = session_value,
            api_auth = "YOUR_AGENT_NAME"
        )
        // subscribeOn runs the request on the IO scheduler even though it comes after observeOn.
        // observeOn delivers both consumers on the main thread, so they can touch views.
        val subscription = myobservable.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object: Consumer<Authenticate?> {
                override fun accept(t: Authenticate?) {
                    Log.d("Result", t.toString())
                    val submitProgress = this@NewScheduleActivity.findViewById<ProgressBar>(R.id.new_scedule_progress)
                    submitProgress.visibility = View.GONE
                    // The status is compared as a string. "200" shows a toast and closes the form.
                    // "401" opens LoginActivity and closes this screen. Any other value shows the
                    // server's status_text and leaves the form open for another try.
                    if(t!!.status == "200")
                    {
                        Toast.makeText(this@NewScheduleActivity, "Schedule created successfully", Toast.LENGTH_LONG).show()
                        finish()
                    }
                    else if(t.status == "401")
                    {
                        // Because this screen finishes right after starting login, going back from
                        // login does not return to the form.
                        val loginIntent = Intent(this@NewScheduleActivity, LoginActivity::class.java)
                        this@NewScheduleActivity.startActivity(loginIntent)
                        finish()
                    }
                    else
                    {
                        Toast.makeText(this@NewScheduleActivity, t.status_text, Toast.LENGTH_LONG).show()
                    }
                }
            }, object: Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    // A failed request hides the progress and tells the user; the form stays open.
                    val submitProgress = this@NewScheduleActivity.findViewById<ProgressBar>(R.id.new_scedule_progress)
                    submitProgress.visibility = View.GONE
                    Toast.makeText(this@NewScheduleActivity, t.message, Toast.LENGTH_LONG).show()
                    t.printStackTrace()
                }
            })
        // Each successful validation adds one more subscription. Taps made while a save is pending
        // therefore send further requests, and all of them are kept until onDestroy clears the
        // container.
        disposables.add(subscription)
    }

    override fun onDestroy() {
        // clear disposes every pending save before the activity is torn down, so no consumer runs
        // against a destroyed screen.
        disposables.clear()
        super.onDestroy()
    }

    /**
     * The current date and time are read once here. Every dialog opened later starts at these
     * values, not at the last value the user picked.
     */
    private fun populateInitialData()
    {
        val c: Calendar = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)

        val firstTimeTime = this.findViewById<TextView>(R.id.new_schedule_firsttime_time)
        firstTimeTime.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The true argument selects the 24-hour view, which matches the two-digit hour
                // that onTimeSet stores.
                timePickerDialog = TimePickerDialog(this@NewScheduleActivity, this@NewScheduleActivity, hour, minute, true)
                timePickerDialog!!.show()
            }
        })
        val firstTimeDate = this.findViewById<TextView>(R.id.new_schedule_firsttime_date)
        firstTimeDate.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The month is passed zero-based, as Calendar gives it, which is the form
                // DatePickerDialog takes.
                datePickerDialog = DatePickerDialog( this@NewScheduleActivity, this@NewScheduleActivity, year, month, day)
                datePickerDialog!!.show()
            }
        })

        // Each row uses the timezone name as both its label and its id. The row order follows
        // timezones, which keeps spinner positions lined up with that list.
        val adapterList = ArrayList<AdapterItem>()
        for (t in timezones) {
            val mt: AdapterItem = AdapterItem()
            mt.setName(t.getTimezoneName())
            mt.setId(t.getTimezoneName())
            adapterList.add(mt)
        }
        val spinnerAdapter = SpinnerAdapter(
            this@NewScheduleActivity,
            R.layout.support_simple_spinner_dropdown_item,
            adapterList
        )
        val spinnervalue = this.findViewById<Spinner>(R.id.new_schedule_timezone)
        spinnervalue.adapter = spinnerAdapter

    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        // DatePicker months are zero-based
        selectedYear = year.toString()
        selectedMonth = (month + 1).toString()
        selectedDay = dayOfMonth.toString()
        val firstTimeDate = this@NewScheduleActivity.findViewById<TextView>(R.id.new_schedule_firsttime_date)
        // The date is shown as month/day/year without padding. For example, month index 2 and day
        // 5 display as "3/5/" followed by the year.
        firstTimeDate.text = "" + (month + 1) + "/" + dayOfMonth + "/" + year
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        // Values below 10 get a leading zero: hour 9 becomes "09" and hour 14 stays "14". The
        // minute is padded the same way.
        selectedHour = if(hourOfDay < 10) "0"+hourOfDay else hourOfDay.toString()
        selectedMinute = if(minute < 10) "0"+minute else minute.toString()

        val firstTimeTime = this@NewScheduleActivity.findViewById<TextView>(R.id.new_schedule_firsttime_time)
        // The time is shown with spaces around the colon, for example "09 : 07". saveNewSchedule
        // builds its own string from the stored parts without those spaces.
        firstTimeTime.text = selectedHour + " : " + selectedMinute
    }
}
