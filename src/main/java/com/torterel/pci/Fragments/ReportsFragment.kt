/*
 * Shows the signed-in user's reports in a paged RecyclerView and lets them generate or download
 * each report through RestAPI. onResume clears the list and loads page 1. populateAllReports
 * appends each page to allReports, and fillAdapter then rebuilds a sorted adapter and installs a
 * scroll listener that asks for the next page once the last row is visible. Adapter clicks are
 * sent to generate or download methods by button tag: remediation reports use the Excel endpoints
 * and the other types use the PDF ones. Every request runs on the io scheduler and returns on the
 * main thread, is tracked in disposables, and sends the user to LoginActivity on a 401 or 403
 * response.
 */
package com.torterel.pci.Fragments

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.torterel.pci.Activities.LoginActivity
import com.torterel.pci.Adapters.ReportsAdapter
import com.torterel.pci.ApiCalls.RestAPI
import com.torterel.pci.Models.ReportFull
import com.torterel.pci.Parsers.ParseObjects
import com.torterel.pci.Utills.MyApp
import com.torterel.pci.Utills.PreferenceHelper
import com.google.firebase.analytics.FirebaseAnalytics

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import org.json.JSONObject

import java.io.File

import com.torterel.pci.R

class ReportsFragment : Fragment() {
    /**
     * Root view inflated in onCreateView, which the request callbacks use to reach the progress
     * bar and count text.
     */
    private lateinit var v: View
    private lateinit var linearLayoutManager : LinearLayoutManager
    /**
     * Toast text shown after a generate request returns status 200.
     */
    private val regenerateReport = "Your report is being prepared. Please click on the report in a few moments and once it is ready you will have an option to download it."
    /**
     * Kept as a string because it is passed straight to the API call. fillAdapter also reads it
     * for the scroll position.
     */
    private var itemsPerPage = 20.toString()
    /**
     * The last page requested. The scroll listener advances it, a failed next-page load rolls it
     * back, and onResume and every successful generate or download reset it to 1.
     */
    private var currentPage = 1
    /**
     * Holds the reports from every page loaded so far; it is replaced by a new list whenever
     * paging restarts.
     */
    private lateinit var allReports:ArrayList<ReportFull>
    /**
     * Rebuilt from url before each request whenever url is not empty.
     */
    private var myApi: RestAPI = RestAPI("")
    private lateinit var scrollListener: RecyclerView.OnScrollListener
    private var myApp:MyApp = MyApp()
    private var url = ""
    private var session_value = ""
    private var currentQuarterAndYear = ""
    /**
     * Total page count taken from the pagination of the first report in the latest page; the
     * scroll listener stops requesting pages beyond it.
     */
    private var totalPageCount = 0
    // Requests still running when the view goes are dropped in onDestroyView.
    private val disposables = CompositeDisposable()

    companion object {

        fun newInstance(): ReportsFragment {
            return ReportsFragment()
        }
    }
    /**
     * Reads the layout manager that fillAdapter last created, so it is only valid after the first
     * page has been shown.
     */
    private fun getLastVisibleItemPosition(): Int {
        return linearLayoutManager.findLastVisibleItemPosition()
    }
    /**
     * Both preferences must exist, because the !! on each read throws if the helper returns null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.fragment_reports, container, false)
        url = PreferenceHelper().getStringPreference(activity!!, "USER_SELECTED_URL")!!
        session_value = PreferenceHelper().getStringPreference(activity!!, "SESSION_VALUE")!!
        currentQuarterAndYear = myApp.calculateCurrentQuarterAndYear()
        return v
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Each time the screen becomes visible, the list and paging restart from page 1.
        allReports = ArrayList()
        currentPage = 1
        populateAllReports(currentPage)
    }
    private fun populateAllReports(page:Int) {
        v.findViewById<ProgressBar>(R.id.reports_progress).visibility = View.VISIBLE
        // Logs one analytics event for each page request, including pages loaded by scrolling.
        FirebaseAnalytics.getInstance(activity!!).logEvent("get_all_reports",null)
        if (url.isNotEmpty()) {
            myApi = RestAPI(url)
        }
        // subscribeOn makes the request run on the io pool wherever it appears in the chain, while
        // observeOn delivers the result to the main thread so the callbacks can touch views.
        disposables.add(myApi.getAllReports(session_value, "YOUR_API_KEY", itemsPerPage, page.toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ it: ResponseBody ->
                    Log.d("Result", "$it")
                    // string() consumes the response body, so the text is read once and reused for
                    // every later parse.
                    val jsonResp = it.string()
                    v.findViewById<ProgressBar>(R.id.reports_progress).visibility = View.GONE

                    // status comes back from get as Any and is compared with the Int 200, so it
                    // matches only when the JSON value is a number; a status other than 200, 401
                    // or 403 just hides the progress bar.
                    val status = JSONObject(jsonResp).get("status")
                    if (status == 200) {
                        val parseObject = ParseObjects()
                        val reports: ArrayList<ReportFull>? = parseObject.parseReports(jsonResp)
                        if (reports != null && reports.isNotEmpty()) {
                            // Each page's reports carry the pagination data, and the first one
                            // supplies total_pages.
                            totalPageCount = reports[0].pagination!!.total_pages
                            allReports.addAll(reports)
                            // The count shows the total accumulated across pages, for example 40
                            // after two full pages of 20.
                            v.findViewById<TextView>(R.id.reports_count).text = allReports.size.toString() + " reports found"
                            fillAdapter(allReports)
                        } else {
                            // This also replaces the count text when a later page comes back
                            // empty, and fillAdapter is not called in that case.
                            v.findViewById<TextView>(R.id.reports_count).text = "No reports found"
                        }
                    } else if (status == 403 || status == 401) {
                        // The host activity is finished after starting LoginActivity, so Back does
                        // not return to this screen.
                        Toast.makeText(activity, "Please login.", Toast.LENGTH_LONG).show()
                        startActivity(Intent(activity, LoginActivity::class.java))
                        activity!!.finish()
                    }
                }, { e: Throwable ->
                    v.findViewById<ProgressBar>(R.id.reports_progress).visibility = View.GONE
                    Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
                    // A next page that failed is asked for again on the next scroll to the end.
                    if (page > 1) {
                        // For example, if page 3 fails, currentPage goes back to 2 and the
                        // listener is re-added, so the next scroll to the end requests page 3
                        // again.
                        currentPage = page - 1
                        v.findViewById<RecyclerView>(R.id.reports_rv).addOnScrollListener(scrollListener)
                    }
                    e.printStackTrace()
                }))

    }

    private fun fillAdapter(data: ArrayList<ReportFull>) {
        // Sorts the whole accumulated list newest first by creation_time on every call, so rows
        // from a new page may fall among earlier ones.
        val sortedAllReports = ArrayList(data.sortedWith(compareByDescending { it.creation_time }))

        // A new layout manager is created on every call and kept in the field that
        // getLastVisibleItemPosition reads.
        linearLayoutManager = LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.reports_rv).layoutManager = linearLayoutManager
        // The click callback receives the report and a button tag string; the first when turns the
        // tag into an action and a report type. Any other tag leaves both empty, which sends the
        // click to the download branch and downloadPdfReport.
        val recyclerViewAdapter = ReportsAdapter(sortedAllReports, activity!!, clickListener = { reportFull, s ->
            val id = reportFull.id
            lateinit var report_type:String
            lateinit var report_action:String
            when (s) {
                "executiveGenerateBtn" -> { report_action = "generate"
                    report_type = "executive"
                }
                "detailedGenerateBtn" -> { report_action = "generate"
                    report_type = "detailed"
                }
                "attestationGenerate" -> { report_action = "generate"
                    report_type = "attestation"
                }
                "executiveDownloadBtn" -> { report_action = "download"
                    report_type = "executive"
                }
                "attestationDownloadBtn" -> { report_action = "download"
                    report_type = "attestation"
                }
                "detailedDownloadBtn" -> { report_action = "download"
                    report_type = "detailed"
                }
                "remediationGenerateBtn" -> { report_action = "generate"
                    report_type = "remediation"
                }
                "remediationDownloadBtn" -> { report_action = "download"
                    report_type = "remediation"
                }
                else -> { report_action = ""
                    report_type = ""
                }
            }
            when (report_action) {
                "generate"-> {
                    // Remediation reports use the Excel endpoints, and every other type uses the
                    // PDF endpoints.
                    if (report_type == "remediation") {
                        this.generateExcelReport(id, session_value, "YOUR_API_KEY", report_type)
                    } else {
                        this.generatePdfReport(id, session_value, "YOUR_API_KEY", report_type)
                    }
                }
                else -> {
                    if (report_type == "remediation") {
                        this.downloadExcelReport(id, session_value, "YOUR_API_KEY", report_type)
                    } else {
                        this.downloadPdfReport(id, session_value, "YOUR_API_KEY", report_type)
                    }
                }
            }

        })
        if (currentPage > 1) {
            // Jump back near the first row of the page just loaded, because the adapter is rebuilt
            // from the whole list. For example, page 3 lands on position 40 with a 20 px offset.
            linearLayoutManager.scrollToPositionWithOffset((currentPage - 1) * itemsPerPage.toInt(), 20)
        }

        // Fires when scrolling stops or starts. If the last visible position is the final item,
        // for example position 19 of 20, and a further page exists, it requests currentPage + 1.
        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView?,newState: Int) {
                super.onScrollStateChanged(rv, newState)
                if (rv!!.layoutManager.itemCount == getLastVisibleItemPosition() + 1) {
                    if (currentPage + 1 <= totalPageCount) {
                        v.findViewById<ProgressBar>(R.id.reports_progress).visibility = View.VISIBLE
                        currentPage++
                        view!!.findViewById<RecyclerView>(R.id.reports_rv).removeOnScrollListener(scrollListener)
                        this@ReportsFragment.populateAllReports(currentPage)
                    }
                }
            }
        }
        view!!.findViewById<RecyclerView>(R.id.reports_rv).adapter = recyclerViewAdapter
        // Clearing first keeps exactly one listener attached each time the adapter is rebuilt.
        view!!.findViewById<RecyclerView>(R.id.reports_rv).clearOnScrollListeners()
        view!!.findViewById<RecyclerView>(R.id.reports_rv).addOnScrollListener(scrollListener)
    }

    /**
     * Asks the server to build a PDF of the given type. On status 200 it reloads the list from
     * page 1 so the report's new state is shown. Any other status than 200, 401 or 403 shows the
     * server's status_text.
     */
    private fun generatePdfReport(report_id: String, session_value: String, api_key: String, report_type:String) {
        v.findViewById<ProgressBar>(R.id.reports_progress).visibility = View.VISIBLE
        FirebaseAnalytics.getInstance(activity!!).logEvent("generate_pdf_report_" + report_id,null)

        if (url.isNotEmpty()) {
            myApi = RestAPI(url)
        }
        disposables.add(myApi.generatePdfReport(report_id, session_value, api_key, report_type).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ it ->
                    Log.d("Result", "$it")
                    val jsonResp = it.string()
                    v.findViewById<ProgressBar>(R.id.reports_progress).visibility = View.GONE


                    val status = JSONObject(jsonResp).get("status")
                    // status_text is read before the branch, so a response without that key makes
                    // get throw JSONException even when the status is 200.
                    val status_text: Any = JSONObject(jsonResp).get("status_text")
                    if (status == 200) {
                        // Starting a fresh list keeps populateAllReports from appending page 1 to
                        // the reports already shown.
                        allReports = ArrayList()
                        currentPage = 1
                        populateAllReports(currentPage)
                        Toast.makeText(activity, regenerateReport, Toast.LENGTH_LONG).show()
                    } else if (status == 403 || status == 401) {
                        Toast.makeText(activity, "Please login.", Toast.LENGTH_LONG).show()
                        startActivity(Intent(activity, LoginActivity::class.java))
                        activity!!.finish()
                    } else {
                        Toast.makeText(activity, status_text.toString(), Toast.LENGTH_LONG).show()
                    }
                }, { e: Throwable ->
                    v.findViewById<ProgressBar>(R.id.reports_progress).visibility = View.GONE
                    Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
                    e.printStackTrace()
                }))

    }
    /**
     * Works like generatePdfReport but calls the Excel endpoint and logs an Excel event name.
     */
    private fun generateExcelReport(report_id: String, session_value: String, api_key: String, report_type:String) {
        v.findViewById<ProgressBar>(R.id.reports_progress).visibility = View.VISIBLE
        FirebaseAnalytics.getInstance(activity!!).logEvent("generate_excel_report_" + report_id,null)
        if (url.isNotEmpty()) {
            myApi = RestAPI(url)
        }
        disposables.add(myApi.generateExcelReport(report_id, session_value, api_key, report_type).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ it ->
                    Log.d("Result", "$it")
                    val jsonResp = it.string()
                    v.findViewById<ProgressBar>(R.id.reports_progress).visibility = View.GONE


                    val status = JSONObject(jsonResp).get("status")
                    val status_text: Any = JSONObject(jsonResp).get("status_text")
                    if (status == 200) {
                        allReports = ArrayList()
                        currentPage = 1
                        populateAllReports(currentPage)
                        Toast.makeText(activity, regenerateReport, Toast.LENGTH_LONG).show()
                    } else if (status == 403 || status == 401) {
                        Toast.makeText(activity, "Please login.", Toast.LENGTH_LONG).show()
                        startActivity(Intent(activity, LoginActivity::class.java))
                        activity!!.finish()
                    } else {
                        Toast.makeText(activity, status_text.toString(), Toast.LENGTH_LONG).show()
                    }
                }, { e: Throwable ->
                    v.findViewById<ProgressBar>(R.id.reports_progress).visibility = View.GONE
                    Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
                    e.printStackTrace()
                }))
    }

    /**
     * On status 200, reads filename and path from the response, queues the file with
     * DownloadManager as a PDF (type 1), then reloads the list from page 1. Here status_text is
     * read only in the error branch.
     */
    private fun downloadPdfReport(report_id: String, session_value: String, api_key: String, report_type:String) {
        v.findViewById<ProgressBar>(R.id.reports_progress).visibility = View.VISIBLE
        FirebaseAnalytics.getInstance(activity!!).logEvent("download_pdf_report_" + report_id,null)

        if (url.isNotEmpty()) {
            myApi = RestAPI(url)
        }
        disposables.add(myApi.downloadPdfReport(report_id, session_value, api_key, report_type).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ it ->
                    Log.d("Result", "$it")
                    val jsonResp = it.string()
                    v.findViewById<ProgressBar>(R.id.reports_progress).visibility = View.GONE


                    val status = JSONObject(jsonResp).get("status")
                    if (status == 200) {
                        // Both keys must be present, because get throws JSONException when a key
                        // is missing.
                        val filename: String = JSONObject(jsonResp).get("filename").toString()
                        val path: String = JSONObject(jsonResp).get("path").toString()
                        downloadFile(path, filename, 1, report_type)
                        allReports = ArrayList()
                        currentPage = 1
                        populateAllReports(currentPage)

                    } else if (status == 403 || status == 401) {
                        Toast.makeText(activity, "Please login.", Toast.LENGTH_LONG).show()
                        startActivity(Intent(activity, LoginActivity::class.java))
                        activity!!.finish()
                    } else {
                        val status_text: Any = JSONObject(jsonResp).get("status_text")
                        Toast.makeText(activity, status_text.toString(), Toast.LENGTH_LONG).show()
                    }
                }, { e: Throwable ->
                    v.findViewById<ProgressBar>(R.id.reports_progress).visibility = View.GONE
                    Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
                    e.printStackTrace()
                }))
    }

    /**
     * Works like downloadPdfReport but calls the Excel endpoint and passes type 2, so the saved
     * file gets the .xlsx extension.
     */
    private fun downloadExcelReport(report_id: String, session_value: String, api_key: String, report_type:String) {
        v.findViewById<ProgressBar>(R.id.reports_progress).visibility = View.VISIBLE
        FirebaseAnalytics.getInstance(activity!!).logEvent("download_excel_report_" + report_id,null)

        if (url.isNotEmpty()) {
            myApi = RestAPI(url)
        }
        disposables.add(myApi.downloadExcelReport(report_id, session_value, api_key, report_type).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ it ->
                    Log.d("Result", "$it")
                    val jsonResp = it.string()
                    v.findViewById<ProgressBar>(R.id.reports_progress).visibility = View.GONE


                    val status = JSONObject(jsonResp).get("status")
                    if (status == 200) {
                        val filename: String = JSONObject(jsonResp).get("filename").toString()
                        val path: String = JSONObject(jsonResp).get("path").toString()
                        downloadFile(path, filename, 2, report_type)
                        allReports = ArrayList()
                        currentPage = 1
                        populateAllReports(currentPage)

                    } else if (status == 403 || status == 401) {
                        Toast.makeText(activity, "Please login.", Toast.LENGTH_LONG).show()
                        startActivity(Intent(activity, LoginActivity::class.java))
                        activity!!.finish()
                    } else {
                        val status_text: Any = JSONObject(jsonResp).get("status_text")
                        Toast.makeText(activity, status_text.toString(), Toast.LENGTH_LONG).show()
                    }
                }, { e: Throwable ->
                    v.findViewById<ProgressBar>(R.id.reports_progress).visibility = View.GONE
                    Toast.makeText(activity, e.message, Toast.LENGTH_LONG).show()
                    e.printStackTrace()
                }))
    }

    /**
     * Turns the server path into a download URL and queues it with the system DownloadManager.
     * type 1 means PDF and anything else means xlsx; typeStr is sent as the type query value.
     */
    private fun downloadFile(downloadUrl:String, filename:String, type:Int, typeStr:String) {
        // Rewrite the server's port-based path into the /API route
        var url = downloadUrl
        // For example, "host:8443//r" becomes "host/API//r" here and "host/API/r" after the next
        // line.
        url = url.replace(":8443", "/API", false)
        url = url.replace("/API//", "/API/", false)
        val file_type = if (type == 1) ".pdf" else ".xlsx"
        // Uses the session_value field set in onCreateView, since this method takes no session
        // parameter.
        val path = "$url?session_value=$session_value&type=$typeStr"
        val uri = Uri.parse(path)
        val request = DownloadManager.Request(uri)
        // Only PDFs get an explicit MIME type; xlsx downloads have none set.
        if (type == 1) {
            request.setMimeType("application/pdf")
        }
        request.setDescription("Downloading report " + filename)
        request.setTitle("Downloading report")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        }
        // name drops any directories in the server's filename, so "a/b/report" is saved as
        // "report.pdf" or "report.xlsx" in the app's external Downloads folder.
        val localName = File(filename).name
        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, localName + file_type)
        // Repeats the visibility setting outside the version check, so the completion notification
        // is set on every SDK level.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        val manager = activity!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // enqueue returns at once, and the system service carries on with the download after this
        // call.
        downloadId = manager.enqueue(request)
        Toast.makeText(activity, "The report is being downloaded.", Toast.LENGTH_SHORT).show()
    }

    /**
     * Holds the id DownloadManager returned for the most recently queued download.
     */
    private var downloadId: Long = 0
}
