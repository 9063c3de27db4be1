/*
 * Shows a paged, searchable list of vulnerabilities for the date range chosen on the previous
 * screen, fetched from the REST API for the stored server and session. Opening, resuming,
 * pull-to-refresh or a search box with fewer than two characters calls reloadFromFirstPage, which
 * resets the list and requests page 1. The paged handler appends each page to vulnerabilityData,
 * while the search handler replaces it with that query's matches. Both parse the same JSON into
 * Vulnerability objects and pass the list to fillAdapter. fillAdapter sorts the rows, rebinds the
 * RecyclerView and installs a scroll listener that raises currentPage and requests the next page
 * once the last row is visible. listRequest holds the single request in flight, so a new request
 * or onDestroy cancels the older one.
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

import com.torterel.pci.Adapters.VulnerabilitiesAdapter
import com.torterel.pci.ApiCalls.RestAPI
import com.torterel.pci.Models.OverrideVuln
import com.torterel.pci.Models.ReportVuln
import com.torterel.pci.Models.TaskVuln
import com.torterel.pci.Models.Vulnerability
import com.torterel.pci.Models.nvt
import com.torterel.pci.R
import com.torterel.pci.Utills.MyApp
import com.torterel.pci.Utills.PreferenceHelper
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_vulnerabilities.*

import org.json.JSONObject

/**
 * Activity screen whose fields hold the paging position, the accumulated rows and the request in
 * flight, all read and written on the main thread.
 */
class VulnerabilitiesActivity : AppCompatActivity() {

    /**
     * Taken from pagination.total_pages in each paged reply and checked by the scroll listener.
     * While it stays 0, before the first paged reply, no next page is requested.
     */
    private var totalPageCount: Int = 0
    /**
     * Page size sent with every request, as the string "100".
     */
    private var itemsPerPage: String = 100.toString()
    /**
     * The 1-based page last requested by paging. reloadFromFirstPage sets it to 1 and the scroll
     * listener raises it before each request. The Int overload's parameter shadows it, so that
     * method reads only its argument.
     */
    private var currentPage: Int = 1
    /**
     * Assigned on every fillAdapter call. It is read only by getLastVisibleItemPosition, whose
     * single caller is the scroll listener installed by that same call.
     */
    lateinit private var linearLayoutManager: LinearLayoutManager
    /**
     * Kept as a field so the listener can remove itself once it starts a page request.
     */
    private lateinit var scrollListener: RecyclerView.OnScrollListener
    private var gson = Gson()
    /**
     * The list request in flight. A new request disposes it, so a late reply cannot overwrite the
     * newer one, and onDestroy disposes it too.
     */
    private var listRequest: Disposable? = null

    /**
     * Adapter index of the last row at least partly on screen, or RecyclerView.NO_POSITION (-1)
     * when no row is shown.
     */
    private fun getLastVisibleItemPosition(): Int {
        return linearLayoutManager.findLastVisibleItemPosition()
    }

    //api
    private var myApi: RestAPI = RestAPI("")
    /**
     * Used here only to compute currentQuarterAndYear in onCreate.
     */
    private var myApp: MyApp = MyApp()
    /**
     * Server base URL from preferences. While it is empty, myApi keeps the instance built with an
     * empty URL.
     */
    private var url: String = ""
    /**
     * Session value from preferences, sent with each request.
     */
    private var session_value: String = ""
    private var currentQuarterAndYear: String = ""
    private var selectedQuarterAndYear: String = ""
    /**
     * Sent as the date-range argument of every list request.
     */
    private var selectedDateRange: String = ""

    /**
     * Rows currently listed. Paged replies append to it, search replies replace it, and
     * reloadFromFirstPage empties it before a new page 1.
     */
    private var vulnerabilityData : ArrayList<Vulnerability> = java.util.ArrayList<Vulnerability>()
    private var filtervulnerabilityData : ArrayList<Vulnerability> = java.util.ArrayList<Vulnerability>()
    /**
     * Both preference reads use !!, so USER_SELECTED_URL and SESSION_VALUE must be stored before
     * this screen opens, or a NullPointerException is thrown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vulnerabilities)

        // Keeps the keyboard closed on entry even though the search box can take focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        url = PreferenceHelper().getStringPreference(this, "USER_SELECTED_URL")!!
        session_value =  PreferenceHelper().getStringPreference(this, "SESSION_VALUE")!!
        currentQuarterAndYear = myApp.calculateCurrentQuarterAndYear()
        vulnerabilities_activity_back.setOnClickListener { finish() }

        // Both extras are assigned to non-null String properties, so the launching intent must
        // carry them. A missing extra throws at assignment.
        selectedQuarterAndYear = intent.getStringExtra("SELECTED_QUARTER_AND_YEAR")
        selectedDateRange = intent.getStringExtra("SELECTED_DATE_RANGE")

        // Runs after every edit. Example: typing "ssh" fires searches for "ss" and then "ssh", and
        // each new search disposes the previous one.
        vulnerabilities_activity_search_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Queries shorter than two characters, including a cleared box, reload the paged
                // listing from page 1. Longer text runs a search instead.
                if (s.toString().length < 2)
                    reloadFromFirstPage()
                else
                   getVulnerabilities(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        //Configure Swipe Refresh
        vulnerabilities_activity_refresh.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light)
        // The spinner is turned off in both the success and the error callbacks of whichever
        // request runs.
        vulnerabilities_activity_refresh.setOnRefreshListener {
            reloadFromFirstPage()
        }
    }

    /**
     * Also runs right after onCreate, so it makes the first load. It reloads again when the user
     * returns from the details screen.
     */
    override fun onResume() {
        super.onResume()
        reloadFromFirstPage()
    }

    /**
     * Disposing the pending request keeps its callbacks from touching views of a destroyed
     * activity.
     */
    override fun onDestroy() {
        listRequest?.dispose()
        super.onDestroy()
    }

    /**
     * Emptying the list before the request makes the reply for page 1 start a fresh accumulation
     * instead of appending to old rows.
     */
    private fun reloadFromFirstPage() {
        vulnerabilityData = java.util.ArrayList<Vulnerability>()
        currentPage = 1
        getVulnerabilities(currentPage)
    }

    /**
     * Requests one page with an empty query, parses it and appends it to vulnerabilityData. It
     * also records total_pages, which paging relies on.
     */
    private fun getVulnerabilities(currentPage: Int)
    {
        FirebaseAnalytics.getInstance(this).logEvent("get_vulnerabilities", null)

        // A fresh RestAPI is built on every call whenever a URL is stored.
        if (url.isNotEmpty())
            myApi = RestAPI(url)

        val observable = myApi.getVulnerabilities(itemsPerPage,
                selectedDateRange,
                "YOUR_API_KEY",
                session_value, "", currentPage)
        // Only one list request lives at a time, whether paged or search.
        listRequest?.dispose()
        // subscribeOn moves the network call to the io scheduler wherever it sits in the chain.
        // observeOn delivers both callbacks on the main thread, where views may be touched.
        listRequest = observable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response->
                    Log.d("Result", response.toString())
                    vulnerabilities_activity_progress.visibility = View.GONE
                    vulnerabilities_activity_refresh.isRefreshing = false
                    var pageVulnerabilities : ArrayList<Vulnerability> = java.util.ArrayList<Vulnerability>()
                    filtervulnerabilityData = java.util.ArrayList<Vulnerability>()

                    // The body is read into a string once, and each JSONObject below parses that
                    // string again.
                    var str : String = response.string()
                    var status = JSONObject(str).get("status")
                    var status_text = JSONObject(str).get("status_text")

                    // JSONObject.get returns an Integer for a whole-number field, so this equality
                    // holds only for a numeric 200. A status sent as text falls through to the
                    // toast branch.
                    if (status ==  200) {
                        val pagination =  JSONObject(str).get("pagination") as JSONObject
                        val total_count = pagination.get("total_count") as Int
                        totalPageCount = pagination.get("total_pages") as Int

                        // Example: total_count 1 gives " 1 Vulnerability", shown as "You have  1
                        // Vulnerability" with two spaces, since the template adds one. A negative
                        // count takes the else branch and leaves "You have ".
                        val count_text : String = when {
                            (total_count == 0) -> " no Vulnerabilities"
                            (total_count == 1) -> " $total_count Vulnerability"
                            (total_count > 1) -> " $total_count Vulnerabilities"
                            else -> ""
                        }
                        vulnerabilities_activity_count.text = "You have $count_text"

                        val apps = JSONObject(str).getJSONObject("results")
                        // Gson reads the results object into a raw HashMap keyed by result id.
                        // Nested objects become maps, and JSON numbers become Double, so a
                        // severity of 5 prints as "5.0". HashMap iteration order is not the server
                        // order, and fillAdapter sorts the rows anyway.
                        val map : HashMap<String,  Map<String,  Any>> = gson.fromJson( apps.toString(), HashMap::class.java) as HashMap<String,  Map<String,  Any>>
                        if (map.size > 0)
                        {
                            for (element  in map)
                            {
                                // getValue throws NoSuchElementException if a result lacks nvt,
                                // report, task or overrides, and the cast fails if the value is
                                // not an object.
                                val nvtObject = element.value.toMap().getValue("nvt") as Map<String, Any?>
                                val reportObject = element.value.toMap().getValue("report") as Map<String, Any?>
                                val taskObject = element.value.toMap().getValue("task") as Map<String, Any?>
                                val overridesObject = element.value.toMap().getValue("overrides") as Map<String, Any?>

                                // Each field goes through toString, so an absent key becomes the
                                // text "null" rather than a null.
                                val nvt = nvt(nvtObject["oid"].toString(),
                                        nvtObject["name"].toString(),
                                        nvtObject["family"].toString(),
                                        nvtObject["cvss_base"].toString(),
                                        nvtObject["cve"].toString(),
                                        nvtObject["bid"].toString(),
                                        nvtObject["xref"].toString(),
                                        nvtObject["tags"].toString(),
                                        nvtObject["creation_time"].toString(),
                                        nvtObject["modification_time"].toString()
                                )

                                val report =  ReportVuln(reportObject["id"].toString(), "")
                                val task = TaskVuln(taskObject["id"].toString(), taskObject["name"].toString())
                                val overrides = OverrideVuln(overridesObject["status"].toString(), overridesObject["type"].toString())
                                // severity and qod go through toString and then toFloat. A missing
                                // value ("null") throws NumberFormatException inside the success
                                // callback. The nvt cvss_base is passed separately and later
                                // becomes the sort key.
                                val v = Vulnerability(element.value["id"].toString(),
                                                  element.value["name"].toString(),
                                                  element.value["owner"].toString(),
                                                  element.value["creation_time"].toString(),
                                                  element.value["scan_nvt_version"].toString(),
                                                  element.value["threat"].toString(),
                                                  element.value["host"].toString(),
                                                  element.value["port"].toString(),
                                                  element.value["severity"].toString().toFloat(),
                                                  element.value["qod"].toString().toFloat(),
                                                  element.value["description"].toString(), nvt.cvss_base, nvt, report, task, overrides)
                                pageVulnerabilities.add(v)
                            }

                            // A page with no rows leaves the list on screen untouched.
                            if (pageVulnerabilities.size > 0) {
                                vulnerabilityData.addAll(pageVulnerabilities)
                                // The whole accumulated list is rebound, not only the new page.
                                fillAdapter(vulnerabilityData)
                            }
                        }
                    }
                    else if (status == 403)
                    {
                        // Opens login on top of this screen without finishing it.
                        var intent : Intent = Intent(this@VulnerabilitiesActivity, LoginActivity::class.java)
                        startActivity(intent)
                    }
                    else
                    {
                        // Any other status shows the server's status_text.
                        Toast.makeText(this@VulnerabilitiesActivity, status_text.toString(), Toast.LENGTH_LONG).show()
                    }
                    // Runs for every parsed reply, including 403 and error statuses.
                    hideSoftKeyboard()
                },{ error ->
                    // A failed request stops both indicators and tells the user.
                    vulnerabilities_activity_progress.visibility = View.GONE
                    vulnerabilities_activity_refresh.isRefreshing = false
                    Toast.makeText(this@VulnerabilitiesActivity, error.message, Toast.LENGTH_LONG).show()
                    error.printStackTrace()
                })
    }

    /**
     * Searches with the given query, always on page 1, and replaces vulnerabilityData with the
     * matches. It leaves currentPage and totalPageCount as they were.
     */
    private fun getVulnerabilities(query: String)
    {
        FirebaseAnalytics.getInstance(this).logEvent("get_vulnerabilities", null)

        if (url.isNotEmpty())
            myApi = RestAPI(url)

        val observable = myApi.getVulnerabilities(itemsPerPage,
                selectedDateRange,
                "YOUR_API_KEY",
                session_value, query, 1)
        // Cancels any pending paged or earlier search request, so only the newest query's reply is
        // shown.
        listRequest?.dispose()
        listRequest = observable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ response->
                    Log.d("Result", response.toString())
                    vulnerabilities_activity_progress.visibility = View.GONE
                    vulnerabilities_activity_refresh.isRefreshing = false
                    // The list is cleared when the reply arrives, not when the request is sent, so
                    // old rows stay visible until then.
                    vulnerabilityData = java.util.ArrayList<Vulnerability>()
                    filtervulnerabilityData = java.util.ArrayList<Vulnerability>()
                    var str : String = response.string()
                    var status = JSONObject(str).get("status")
                    var status_text = JSONObject(str).get("status_text")

                    if (status ==  200) {
                        //parse pagination
                        val pagination =  JSONObject(str).get("pagination") as JSONObject
                        val total_count = pagination.get("total_count") as Int

                        val count_text : String = when {
                            (total_count == 0) -> " no Vulnerabilities"
                            (total_count == 1) -> " $total_count Vulnerability"
                            (total_count > 1) -> " $total_count Vulnerabilities"
                            else -> ""
                        }
                        // Unlike the paged handler, no extra space is added, giving "You have 1
                        // Vulnerability".
                        vulnerabilities_activity_count.text = "You have$count_text"

                        val apps = JSONObject(str).getJSONObject("results")
                        val map : HashMap<String,  Map<String,  Any>> = gson.fromJson(
                                apps.toString(),
                                HashMap::class.java
                        ) as HashMap<String,  Map<String,  Any>>
                        if (map.size > 0)
                        {
                            for (element  in map)
                            {
                                val nvtObject = element.value.toMap().getValue("nvt") as Map<String, Any?>
                                val reportObject = element.value.toMap().getValue("report") as Map<String, Any?>
                                val taskObject = element.value.toMap().getValue("task") as Map<String, Any?>
                                val overridesObject = element.value.toMap().getValue("overrides") as Map<String, Any?>

                                val nvt = nvt(nvtObject["oid"].toString(),
                                        nvtObject["name"].toString(),
                                        nvtObject["family"].toString(),
                                        nvtObject["cvss_base"].toString(),
                                        nvtObject["cve"].toString(),
                                        nvtObject["bid"].toString(),
                                        nvtObject["xref"].toString(),
                                        nvtObject["tags"].toString(),
                                        nvtObject["creation_time"].toString(),
                                        nvtObject["modification_time"].toString()
                                )

                                val report =  ReportVuln(reportObject["id"].toString(), "")
                                val task = TaskVuln(taskObject["id"].toString(), taskObject["name"].toString())
                                val overrides = OverrideVuln(overridesObject["status"].toString(), overridesObject["type"].toString())
                                val v = Vulnerability(element.value["id"].toString(),
                                        element.value["name"].toString(),
                                        element.value["owner"].toString(),
                                        element.value["creation_time"].toString(),
                                        element.value["scan_nvt_version"].toString(),
                                        element.value["threat"].toString(),
                                        element.value["host"].toString(),
                                        element.value["port"].toString(),
                                        element.value["severity"].toString().toFloat(),
                                        element.value["qod"].toString().toFloat(),
                                        element.value["description"].toString(), nvt.cvss_base, nvt, report, task, overrides)
                                vulnerabilityData.add(v)
                            }
                            // A non-empty results object whose rows all end up added is rebound
                            // here.
                            if (vulnerabilityData.size > 0) {
                                fillAdapter(vulnerabilityData)
                            }
                        }
                        else
                            // A search that matches nothing empties the list.
                            fillAdapter(vulnerabilityData)
                    }
                    else if (status == 403)
                    {
                        var intent : Intent = Intent(this@VulnerabilitiesActivity, LoginActivity::class.java)
                        startActivity(intent)
                    }
                    else
                    {
                        Toast.makeText(this@VulnerabilitiesActivity, status_text.toString(), Toast.LENGTH_LONG).show()
                    }
                    hideSoftKeyboard()
                },{ error ->
                    // A failed request stops both indicators and tells the user.
                    vulnerabilities_activity_progress.visibility = View.GONE
                    vulnerabilities_activity_refresh.isRefreshing = false
                    Toast.makeText(this@VulnerabilitiesActivity, error.message, Toast.LENGTH_LONG).show()
                    error.printStackTrace()
                })
    }
    /**
     * The keyboard is attached to the focused view's window, so nothing happens when no view has
     * focus.
     */
    private fun hideSoftKeyboard() {
        if (currentFocus != null) {
            val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }
    }

    /**
     * Binds data to the RecyclerView and adds the paging scroll listener. The caller's list keeps
     * its order, because sorting makes a new list.
     */
    private fun fillAdapter(data: ArrayList<Vulnerability>)
    {
        //sort
        val sortedDescending = data.sortedByDescending { it.cvss_base }
        // sortedByDescending is stable and returns a read-only List. It is copied into a
        // java.util.ArrayList for the adapter.
        val sortedData = java.util.ArrayList(sortedDescending)

        // A new layout manager is attached on each bind, and the field follows it so
        // getLastVisibleItemPosition reads the current one.
        linearLayoutManager = LinearLayoutManager(this)
        vulnerabilities_activity_data.layoutManager = linearLayoutManager
        // The row click opens the details screen with both the row id and the row itself.
        val adapter = VulnerabilitiesAdapter(sortedData, this,
                {item: Vulnerability  ->
                    val intent=Intent(this,VulnerabilityDetailsActivity::class.java)
                    intent.putExtra("SELECTED_VULNERABILITY_DETAILS", item.id)
                    // The row object is sent whole through the intent, so Vulnerability must
                    // implement Parcelable.
                    intent.putExtra("SELECTED_VULNERABILITY_DETAILS_ITEM", item)
                    startActivity(intent)
                })

        // onScrollStateChanged fires when scrolling starts, settles or stops, not on every pixel
        // moved.
        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Example: with 100 rows loaded, itemCount is 100. If the last visible index is
                // 99, then 99 + 1 equals 100 and the end of the list has been reached.
                val lastItemCompletelyVisibleItemPosition =
                        (recyclerView!!.layoutManager.itemCount) ==
                                (getLastVisibleItemPosition() + 1)

                if (lastItemCompletelyVisibleItemPosition)
                {
                    // With currentPage 1 and totalPageCount 3, page 2 is requested. On page 3 the
                    // test 4 <= 3 fails and nothing more loads.
                    if (currentPage + 1 <= totalPageCount)
                    {
                        vulnerabilities_activity_progress.visibility = View.VISIBLE
                        ++currentPage
                        // Removing the listener stops further scroll events from starting
                        // duplicate requests while this page loads. The next fillAdapter call
                        // installs a fresh listener.
                        vulnerabilities_activity_data.removeOnScrollListener(scrollListener)
                        getVulnerabilities(currentPage)
                    }
                }
            }
        }
        // The new adapter replaces the previous one entirely.
        vulnerabilities_activity_data.adapter = adapter
        // The listener of an earlier bind is dropped first, so only one loads the next page.
        vulnerabilities_activity_data.clearOnScrollListeners()
        vulnerabilities_activity_data.addOnScrollListener(scrollListener)
    }
}
