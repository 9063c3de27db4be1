/*
 * Shows a paged, searchable list of scans fetched from a REST API and lets the user start, stop,
 * resume or edit each one. onResume, pull-to-refresh, search text changes and the endless scroll
 * listener all call one of two getScans overloads. Each overload disposes the previous list
 * request, parses the JSON reply and hands the parsed list to fillAdapter. fillAdapter rebuilds
 * the adapter and scroll listener on every load, and the adapter's button callback routes to
 * startScan, stopScan, resumeScan or the edit screen. currentPage and totalPages are shared
 * between the list replies and loadNextDataFromApi, which wraps back to page 1 past the last page.
 */
package com.torterel.pci.Activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.torterel.pci.R
import com.torterel.pci.Adapters.EndlessRecyclerViewScrollListener
import com.torterel.pci.Adapters.ScansAdapter
import com.torterel.pci.ApiCalls.RestAPI
import com.torterel.pci.Models.Scan
import com.torterel.pci.Parsers.ParseObjects
import com.torterel.pci.Utills.Constants
import com.torterel.pci.Utills.MyApp
import com.torterel.pci.Utills.PreferenceHelper
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_scans.*

import org.json.JSONObject

class ScansActivity : AppCompatActivity() {

    private var selectedDateRange = ""
    private var gson = Gson()
    /**
     * Placeholder client; before every call it is replaced by RestAPI(url) whenever url is
     * non-empty.
     */
    private var myApi = RestAPI("")
    private lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Base address read from preferences in onCreate; while it is empty, calls go through the
     * client built with "".
     */
    private var url = ""
    /**
     * Page size, sent as the first argument of every list request.
     */
    private var MAX_PER_PAGE_COUNT = 20
    private var myApp = MyApp()

    /**
     * Reset to an empty list on every successful list reply, then filled by ParseObjects when the
     * reply has a non-empty first scan.
     */
    private var scanData : ArrayList<Scan> =  ArrayList()
    var filterScanData : ArrayList<Scan> =  ArrayList()

    private var selectedQuarterAndYear = ""
    private var session_value = ""

    /**
     * Replaced on every fillAdapter call, together with the adapter.
     */
    private var scrollListener: EndlessRecyclerViewScrollListener? = null

    private var currentQuarterAndYear = ""
    /**
     * Taken from pagination.total_pages of the latest successful list reply; loadNextDataFromApi
     * compares currentPage against it.
     */
    private var totalPages : Int = 1
    /**
     * 1-based page shown by unfiltered loads; only loadNextDataFromApi changes it.
     */
    private var currentPage : Int = 1
    /**
     * The list request in flight; a newer list or search request disposes it first, so an older
     * reply cannot replace a newer one. Both this and the scan actions are disposed in onDestroy.
     */
    private var scansRequest: Disposable? = null
    /**
     * Holds the start, stop and resume subscriptions, which may overlap each other and the list
     * request.
     */
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scans)

        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // The !! makes a missing preference throw a NullPointerException here, before any view
        // listener is set.
        url = PreferenceHelper().getStringPreference(this, "USER_SELECTED_URL")!!
        session_value = PreferenceHelper().getStringPreference(this, "SESSION_VALUE")!!

        currentQuarterAndYear = myApp.calculateCurrentQuarterAndYear()

        scans_activity_back.setOnClickListener { finish() }
        scans_activity_add_scan.setOnClickListener { startActivity(Intent(this,NewScanActivity::class.java))}

        selectedQuarterAndYear = intent.getStringExtra("SELECTED_QUARTER_AND_YEAR")
        selectedDateRange = intent.getStringExtra("SELECTED_DATE_RANGE")

        scans_activity_search_text.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(text: Editable) {
                // Fewer than two characters, including a cleared field, reload the unfiltered
                // currentPage. For example, "a" calls getScans(currentPage), while "ab" calls
                // getScans("ab", 1); a search always asks for page 1 and leaves currentPage
                // unchanged.
                if (text.toString().length < 2)
                    getScans(currentPage)
                else
                    getScans(text.toString(),1)
            }

            override fun beforeTextChanged(text: CharSequence, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {

            }
        })
        // Setup refresh listener which triggers new data loading
        scans_activity_refresh.setColorScheme(
                android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light)
        // Refresh reloads the current page, not page 1, and ignores any search text.
        scans_activity_refresh.setOnRefreshListener {
            getScans(currentPage) }
    }

    override fun onResume() {
        super.onResume()
        scans_activity_progress.visibility = View.VISIBLE
        // Runs on every return to this screen, for example after NewScanActivity closes, so the
        // list reflects scans added or edited there.
        getScans(currentPage)
    }

    override fun onDestroy() {
        // Disposing before super stops callbacks from touching views of a destroyed activity.
        scansRequest?.dispose()
        disposables.clear()
        super.onDestroy()
    }

    /**
     * Unfiltered load: passes an empty query. The reply handling matches the search overload,
     * except that a 401 or 403 here also shows a "Please login." toast.
     */
    private fun getScans(page: Int) {
        FirebaseAnalytics.getInstance(this).logEvent("get_scans", null)
        if (url.isNotEmpty()) {
            myApi = RestAPI(url)
        }

        val call = myApi.getScans(MAX_PER_PAGE_COUNT, "","YOUR_API_KEY", session_value,"",page)
        scansRequest?.dispose()
        // subscribeOn puts the network call on the IO scheduler, and observeOn delivers the reply
        // on the main thread, where the callbacks update views.
        scansRequest = call.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    Log.d("Result", result.toString())

                    scans_activity_progress.visibility = View.GONE
                    scans_activity_refresh.isRefreshing = false

                        scanData = ArrayList()
                        filterScanData = ArrayList()

                        // The body text is read once into dataResult, and each field below
                        // reparses it with JSONObject.
                        val dataResult = result.string()

                        val status = JSONObject(dataResult).get("status")
                        val statusText = JSONObject(dataResult).get("status_text").toString()

                        // status is compared as an object, so only a numeric 200 matches; a string
                        // "200" falls through to the status_text toast.
                        if (status == 200)
                        {
                            // A missing key or a non-integer value throws here. RxJava passes an
                            // exception thrown in this callback to the error callback, which shows
                            // its message as a toast.
                            val pagination = JSONObject(dataResult).get("pagination") as JSONObject
                            val total_count = pagination.get("total_count") as Int
                            totalPages = pagination.get("total_pages") as Int

                            var countText = ""
                            // Examples: 0 gives "You have  No Scans" (two spaces), 1 gives "You
                            // have  1 Scan", 5 gives "You have 5 Scans". A negative count leaves
                            // countText empty.
                            if (total_count == 0) {
                                countText = " No Scans"
                            }
                            else if (total_count == 1) {
                                countText = " " + total_count + " Scan"
                            }  else if (total_count > 1) {
                                countText = total_count.toString() + " Scans"
                            }
                            scans_activity_count.text = "You have " + countText

                            // An empty "scans" array, or an empty first object, means no scans.
                            val scanParse = JSONObject(dataResult).getJSONArray("scans").optJSONObject(0) ?: JSONObject()
                            // The first scan object is converted to a map only to test whether it
                            // has any keys.
                            val scanMap = gson.fromJson(scanParse.toString(), HashMap::class.java)

                            if (scanMap.count() > 0) {
                                val parse = ParseObjects()
                                // The whole body is parsed, not just the first object; the !!
                                // throws if parseScan returns null.
                                scanData = parse.parseScan(dataResult)!!
                            }
                            // An empty scanData clears the rows of the previous response.
                            fillAdapter(scanData)
                        }
                        else if (status == 403 || status == 401) {
                            Toast.makeText(this,"Please login.",Toast.LENGTH_LONG).show()
                            // Finishing removes this screen from the back stack, so back from
                            // login does not return to a list that needs a session.
                            startActivity(Intent(this, LoginActivity::class.java))
                            this.finish()
                        }

                        else {
                            // Any other status shows the server's status_text.
                            Toast.makeText(this, statusText, Toast.LENGTH_LONG).show()
                        }

                }, { e ->
                    e.printStackTrace()
                    // On a network or parse failure, both loading indicators stop so the screen is
                    // not left spinning.
                    scans_activity_progress.visibility = View.GONE
                    scans_activity_refresh.isRefreshing = false
                    Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
                })
    }

    /**
     * Search load: same flow as getScans(page), but it sends the query text to the server for
     * filtering.
     */
    private fun getScans(query: String, page: Int) {
        FirebaseAnalytics.getInstance(this).logEvent("get_scans", null)
        if (url.isNotEmpty()) {
            myApi = RestAPI(url)
        }
        val call = myApi.getScans(MAX_PER_PAGE_COUNT, "","YOUR_API_KEY", session_value, query,page)
        scansRequest?.dispose()
        scansRequest = call.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    Log.d("Result", result.toString())
                    scans_activity_progress.visibility = View.GONE
                    scans_activity_refresh.isRefreshing = false
                    scanData = ArrayList()
                    filterScanData = ArrayList()
                    val dataResult = result.string()

                    val status = JSONObject(dataResult).get("status")
                    val statusText = JSONObject(dataResult).get("status_text").toString()

                    if (status == 200)
                    {
                        val pagination = JSONObject(dataResult).get("pagination") as JSONObject
                        val total_count = pagination.get("total_count") as Int
                        totalPages = pagination.get("total_pages") as Int

                        var countText = ""
                        if (total_count == 0) {
                            countText = " No Scans"
                        }
                        else if (total_count == 1) {
                            countText = " " + total_count + " Scan"
                        }  else if (total_count > 1) {
                            countText = total_count.toString() + " Scans"
                        }
                        scans_activity_count.text = "You have " + countText

                        val scanParse = JSONObject(dataResult).getJSONArray("scans").optJSONObject(0) ?: JSONObject()
                        val scanMap = gson.fromJson(scanParse.toString(), HashMap::class.java)

                        if (scanMap.count() > 0) {
                            val parse = ParseObjects()
                            scanData = parse.parseScan(dataResult)!!
                        }
                        fillAdapter(scanData)
                    }
                    else if (status == 403 || status == 401) {
                        // Unlike the unfiltered overload, this opens login without a toast.
                        startActivity(Intent(this, LoginActivity::class.java))
                        finish()
                    }
                    else {
                        Toast.makeText(this, statusText, Toast.LENGTH_LONG).show()
                    }

                }, { error ->
                    error.printStackTrace()
                    scans_activity_progress.visibility = View.GONE
                    scans_activity_refresh.isRefreshing = false
                    Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
                })
    }

    /**
     * Starts one scan. On success it reloads currentPage so the row buttons reflect the new state,
     * and in every reply case it hides the keyboard.
     */
    private fun startScan(itm: Scan){
        FirebaseAnalytics.getInstance(this).logEvent("start_Scan " + itm.id, null)
        if (url.isNotEmpty()) { myApi = RestAPI(url)}
        val call = myApi.startScan(itm.id,"YOUR_API_KEY", session_value)
        // Added to disposables rather than scansRequest, so an action is not cancelled by a list
        // load that begins while it is in flight.
        disposables.add(call.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    Log.d("Result", result.toString())
                    scans_activity_progress.visibility = View.GONE

                    // Action replies carry status as a string, unlike the numeric status in list
                    // replies.
                    if (result.status == "200") {
                        Toast.makeText(this, "Scan start", Toast.LENGTH_LONG).show()
                        getScans(currentPage)
                    }
                    else if (result.status == "403" || result.status == "401") {
                        // Login opens on top without finishing, so back returns to this list.
                        startActivity(Intent(this, LoginActivity::class.java))
                    }
                    else {
                        Toast.makeText(this, result.status_text, Toast.LENGTH_LONG).show()
                    }
                    hideSoftKeyboard()

                }, { error ->
                    error.printStackTrace()
                    scans_activity_progress.visibility = View.GONE
                    Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
                }))
    }

    /**
     * Same flow as startScan, calling the stop endpoint, without hiding the keyboard.
     */
    private fun stopScan(itm: Scan){
        FirebaseAnalytics.getInstance(this).logEvent("stop_Scan " + itm.id, null)
        if (url.isNotEmpty()) { myApi = RestAPI(url)}
        val call = myApi.stopScan(itm.id,"YOUR_API_KEY", session_value)
        disposables.add(call.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    Log.d("Result", result.toString())
                    scans_activity_progress.visibility = View.GONE

                    if (result.status == "200") {
                        Toast.makeText(this, "Scan start", Toast.LENGTH_LONG).show()
                        getScans(currentPage)
                    }
                    else if (result.status == "403" || result.status == "401") {
                        startActivity(Intent(this, LoginActivity::class.java))
                    }
                    else {
                        Toast.makeText(this, result.status_text, Toast.LENGTH_LONG).show()
                    }

                }, { error ->
                    error.printStackTrace()
                    scans_activity_progress.visibility = View.GONE
                    Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
                }))
    }

    /**
     * Same flow as startScan, calling the resume endpoint, without hiding the keyboard.
     */
    private fun resumeScan(itm: Scan){
        FirebaseAnalytics.getInstance(this).logEvent("resume_Scan " + itm.id, null)
        if (url.isNotEmpty()) { myApi = RestAPI(url)}
        val call = myApi.resumeScan(itm.id,"YOUR_API_KEY", session_value)
        disposables.add(call.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    Log.d("Result", result.toString())
                    scans_activity_progress.visibility = View.GONE

                    if (result.status == "200") {
                        Toast.makeText(this, "Scan start", Toast.LENGTH_LONG).show()
                        getScans(currentPage)
                    }
                    else if (result.status == "403" || result.status == "401") {
                        startActivity(Intent(this, LoginActivity::class.java))
                    }
                    else {
                        Toast.makeText(this, result.status_text, Toast.LENGTH_LONG).show()
                    }

                }, { error ->
                    error.printStackTrace()
                    scans_activity_progress.visibility = View.GONE
                    Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
                }))
    }

    private fun hideSoftKeyboard() {
        // With no focused view there is no window token, so nothing is done.
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    /**
     * Builds a new layout manager, adapter and scroll listener on every load. Each page therefore
     * replaces the rows rather than appending to them.
     */
    private fun fillAdapter(data: ArrayList<Scan>) {
        scans_activity_refresh.isRefreshing = false
        linearLayoutManager = LinearLayoutManager(this)
        scans_activity_data.layoutManager = linearLayoutManager
        // The callback gets the row's Scan and the button text. Texts are matched against the
        // Constants raw values, plus "editScan"; any other text does nothing.
        val adapter = ScansAdapter(data, this, clickListener = { itm, btnName ->
            if (btnName == Constants.Companion.ScanButtonText.Start.rawValue) {
                // The progress bar is shown here and hidden by the action's reply or error
                // callback.
                scans_activity_progress.visibility = View.VISIBLE
                startScan(itm)
            }

            else if (btnName == Constants.Companion.ScanButtonText.Stop.rawValue) {
                scans_activity_progress.visibility = View.VISIBLE
                stopScan(itm)
            }

            else if (btnName == Constants.Companion.ScanButtonText.Resume.rawValue) {
                scans_activity_progress.visibility = View.VISIBLE
                resumeScan(itm)
            }

            else if (btnName == "editScan") {
                var intent = Intent(this, NewScanActivity::class.java)
                // The Scan object itself travels as the extra, so NewScanActivity opens in edit
                // mode for that scan.
                intent.putExtra("SCAN_ID_FOR_EDIT", itm)
                startActivity(intent)
            }
        })

        scrollListener = object : EndlessRecyclerViewScrollListener(linearLayoutManager) {
            // The listener's page number is passed on, but paging is driven by currentPage.
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                loadNextDataFromApi(page)
            }
        }

        // Each load builds a new listener, so the one of the previous load is dropped first.
        scans_activity_data.clearOnScrollListeners()
        scans_activity_data.addOnScrollListener(scrollListener!!)
        scans_activity_data.adapter = adapter
        adapter.notifyDataSetChanged()
        scans_activity_refresh.isRefreshing = false
    }

    /**
     * Advances to the next page, wrapping past the last. For example, with totalPages 3,
     * currentPage 1 becomes 2 and page 2 loads; from 3 it becomes 4, which exceeds 3, so it resets
     * to 1 and page 1 loads.
     */
    fun loadNextDataFromApi(offset: Int) {
        currentPage++
        if (currentPage <= totalPages) {
            getScans(currentPage)
        }
        else {
            currentPage = 1
            getScans(currentPage)
        }
    }
}
