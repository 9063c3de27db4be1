/*
 * Shows two paged feeds, security alerts and security news, in one list, with two buttons to
 * switch between them. onCreateView reads the session token and requests the first page of both
 * feeds. Each response is appended to its own list and its pagination is stored, but only the feed
 * on screen is rebound. Scrolling to the end calls loadMoreItems, which picks the next page of the
 * shown feed and fetches it. fillAdapter then notifies the existing adapter instead of building a
 * new one. The scroll listener and both fetches share isLoading, isLastPage and currentPage.
 */
package com.torterel.pci.Fragments

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast

import com.torterel.pci.R
import com.torterel.pci.Activities.WebviewActivity
import com.torterel.pci.Adapters.NewAlertsAdapters
import com.torterel.pci.ApiCalls.RestAPI
import com.torterel.pci.Models.PaginationNews
import com.torterel.pci.Models.SecurityNews
import com.torterel.pci.Utills.MyApp
import com.torterel.pci.Utills.PreferenceHelper
import com.google.firebase.analytics.FirebaseAnalytics

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class AlertsFragment : Fragment() {

    companion object { fun newInstance() = AlertsFragment() }

    private var myApi = RestAPI("https://api.vendor.example")
    private var myApp = MyApp()
    private lateinit var v: View
    /**
     * Each is replaced by the latest response of its feed. Reading one before its first response
     * arrives throws UninitializedPropertyAccessException.
     */
    lateinit var securityNewsPagination: PaginationNews
    lateinit var securityAlertsPagination: PaginationNews
    private lateinit var linearLayoutManager: LinearLayoutManager
    private var isLoading = false
    private var isLastPage = false
    private var url: String = ""
    private var token: String = ""
    private var selectedQuarterDateRange = ""
    private var currentQuarterAndYear = ""

    //PAGINATOR
    private var securityNews: MutableList<SecurityNews> = mutableListOf()
    private var securityAlerts: MutableList<SecurityNews> = mutableListOf()

    private var showAlerts = true
    private var initPage = 1
    /**
     * A single page counter is shared by both feeds, so loadMoreItems resets it from the shown
     * feed's pagination before every later request.
     */
    private var currentPage = 1
    // Requests still running when the view goes are dropped in onDestroyView.
    private val disposables = CompositeDisposable()

    private val recyclerViewOnScrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val visibleItemCount = linearLayoutManager.childCount
            val totalItemCount = linearLayoutManager.itemCount
            val firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition()
            // isLoading is set in loadMoreItems and cleared when the page arrives or fails, so
            // scroll events during a request do not start another page.
            if (!isLoading && !isLastPage) {
                // This fires once the last row is on screen. For example, 20 rows with 6 visible
                // from position 14 gives 20 >= 20. findFirstVisibleItemPosition returns -1 when no
                // row is laid out, and lists under 4 rows never page.
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                        && firstVisibleItemPosition >= 0
                        && totalItemCount >= 4) {
                    // Hidden again by fillAdapter or by a fetch's error handler.
                    v.findViewById<ProgressBar>(R.id.fragment_alert_progress).visibility = View.VISIBLE

                    loadMoreItems()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v =  inflater!!.inflate(R.layout.alerts_fragment, container, false)

        // !! throws if the stored value is null, so a saved session must exist before this view is
        // built.
        url = PreferenceHelper().getStringPreference(activity, "USER_SELECTED_URL")!!
        token = PreferenceHelper().getStringPreference(activity, "SESSION_VALUE")!!
        // A stored SECURITY_FEED_URL points both feeds at another address than the vendor's.
        PreferenceHelper().getStringPreference(activity, "SECURITY_FEED_URL")?.let { myApi = RestAPI(it) }
        currentQuarterAndYear = myApp.calculateCurrentQuarterAndYear()
        selectedQuarterDateRange = myApp.quarterDateRange(currentQuarterAndYear)

        // Both feeds are fetched at once, and each callback fills the list only while its own
        // feed is shown; showAlerts starts true.
        retrieveSecurityNews()
        // Both fetches read currentPage, which is still 1 here, so each asks for its first page of
        // 20.
        retrieveSecurityAlerts()

        // Switching builds a fresh adapter over the chosen list with nextPage false, which resets
        // the scroll position. The cast holds because mutableListOf creates an ArrayList.
        v.findViewById<Button>(R.id.alerts_show_alerts).setOnClickListener {
            showAlerts = true
            v.findViewById<Button>(R.id.alerts_show_alerts).setBackgroundColor(resources.getColor(R.color.alerts_check))
            v.findViewById<Button>(R.id.alerts_show_news).setBackgroundColor(resources.getColor(R.color.alerts_uncheck))
            this.fillAdapter(securityAlerts as ArrayList<SecurityNews>)
        }
        v.findViewById<Button>(R.id.alerts_show_news).setOnClickListener {
            showAlerts = false
            v.findViewById<Button>(R.id.alerts_show_news).setBackgroundColor(resources.getColor(R.color.alerts_check))
            v.findViewById<Button>(R.id.alerts_show_alerts).setBackgroundColor(resources.getColor(R.color.alerts_uncheck))
            this.fillAdapter(securityNews as ArrayList<SecurityNews>)
        }

        return v
    }

    override fun onDestroyView() {
        // clear, unlike dispose, leaves the container usable if the view is created again for this
        // fragment.
        disposables.clear()
        super.onDestroyView()
    }


    /**
     * Requests page currentPage of 20 news items, on the io scheduler.
     */
    private fun retrieveSecurityNews(){
        disposables.add(myApi.getSecurityNews(20, currentPage, token)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // Rows are only appended, so the list grows page by page. observeOn puts this
                    // callback on the main thread, where views may be touched.
                    securityNews.addAll(it.data)
                    isLoading = false
                    // This must be set before fillAdapter, which reads it for isLastPage.
                    securityNewsPagination = it.meta.pagination
                    // current_page above 1 marks a later page, so fillAdapter notifies the bound
                    // adapter. Page 1 builds a new one.
                    if (!showAlerts) this.fillAdapter(securityNews as ArrayList<SecurityNews>, it.meta.pagination.current_page > 1)
                }, {
                    // currentPage is not rolled back, but loadMoreItems recomputes it from the
                    // stored pagination, so the next scroll retries the same page.
                    isLoading = false
                    v.findViewById<ProgressBar>(R.id.fragment_alert_progress).visibility = View.GONE
                    Toast.makeText(activity, it.message, Toast.LENGTH_LONG).show()
                    it.printStackTrace()
                }))
    }

    private fun retrieveSecurityAlerts(){
        // Logged on every alerts fetch, later pages included. context!! throws if the fragment is
        // detached.
        FirebaseAnalytics.getInstance(context!!).logEvent("click_alerts", null)
        v.findViewById<ProgressBar>(R.id.fragment_alert_progress).visibility = View.VISIBLE
        disposables.add(myApi.getSecurityAlerts(20, currentPage, token)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    securityAlerts.addAll(it.data)
                    securityAlertsPagination = it.meta.pagination
                    isLoading = false
                    if (showAlerts) this.fillAdapter(securityAlerts as ArrayList<SecurityNews>, it.meta.pagination.current_page > 1)
                }, {
                    isLoading = false
                    v.findViewById<ProgressBar>(R.id.fragment_alert_progress).visibility = View.GONE
                    Toast.makeText(activity, it.message, Toast.LENGTH_LONG).show()
                    it.printStackTrace()
                }))
    }

    /**
     * Binds data to the list, or refreshes it for a later page, and updates isLastPage for the
     * feed on screen.
     */
    private fun fillAdapter(data: ArrayList<SecurityNews>, nextPage: Boolean = false) {
        // The feed on screen has no further page once its last received page is its last one.
        isLastPage = data.isNotEmpty() && (if (showAlerts) securityAlertsPagination else securityNewsPagination).let { it.current_page >= it.total_pages }
        if (nextPage) {
            // The adapter already holds the list the page was added to, so it is only told of the
            // new rows and the list keeps its place.
            view!!.findViewById<RecyclerView>(R.id.fragment_alerts_list).adapter.notifyDataSetChanged()
            v.findViewById<ProgressBar>(R.id.fragment_alert_progress).visibility = View.GONE
            return
        }
        // The scroll listener reads linearLayoutManager, so it is reassigned here before the
        // listener is attached, once.
        linearLayoutManager = LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.fragment_alerts_list).layoutManager = linearLayoutManager
        // Tapping a row opens WebviewActivity on that item's url.
        view!!.findViewById<RecyclerView>(R.id.fragment_alerts_list).adapter = NewAlertsAdapters(data, { it ->
            val intent = Intent(context!!, WebviewActivity::class.java)
            intent.putExtra("URL_FOR_WEBVIEW", it.attributes.url)
            startActivity(intent)
        })
        // Every switch comes through here, so old listeners are removed before adding one. Without
        // this, each switch would add another listener and each scroll could start several loads.
        view!!.findViewById<RecyclerView>(R.id.fragment_alerts_list).clearOnScrollListeners()
        view!!.findViewById<RecyclerView>(R.id.fragment_alerts_list).addOnScrollListener(recyclerViewOnScrollListener)
        v.findViewById<ProgressBar>(R.id.fragment_alert_progress).visibility = View.GONE
    }

    /**
     * Called only from the scroll listener, after the shown feed has received at least one page.
     */
    private fun loadMoreItems() {
        // currentPage is set before the fetch, which reads it as the page to request: the page
        // after the last one the feed on screen received.
        isLoading = true
        if(showAlerts){
            // For example, if the last alerts page received was 2, page 3 is requested.
            currentPage = securityAlertsPagination.current_page + 1
            retrieveSecurityAlerts()
        }else{
            currentPage = securityNewsPagination.current_page + 1
            retrieveSecurityNews()
        }
    }

}
