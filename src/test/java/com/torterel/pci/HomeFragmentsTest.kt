/*
 * Drives HomeActivity under Robolectric against portal, covering the reports, alerts and news
 * lists, the settings form and the support button. Each test starts from a freshly set-up activity
 * with the alerts fragment in place. Tests open other fragments through shown and push lists to
 * their end with endOf, so the scroll listener asks for the next page. Answers arrive from other
 * threads, so checks wait with waitUntil rather than asserting at once, and portal.stop() is how a
 * test makes later requests fail.
 */
package com.torterel.pci

import android.app.DownloadManager
import android.content.Context
import android.os.Looper
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.torterel.pci.Activities.HomeActivity
import com.torterel.pci.Activities.SupportActivity
import com.torterel.pci.Activities.WebviewActivity
import com.torterel.pci.Fragments.AlertsFragment
import com.torterel.pci.Models.Static.Country
import com.torterel.pci.Models.Static.Timezone
import com.torterel.pci.Models.Static.USState
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.alert_list_item.view.*
import kotlinx.android.synthetic.main.my_settings_fragment.view.*
import kotlinx.android.synthetic.main.report_item_layout.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import portal.FeedItem
import portal.Report
import java.net.URL
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class HomeFragmentsTest : SignedInTest() {
    private lateinit var controller: ActivityController<HomeActivity>
    private lateinit var home: HomeActivity

    @Before
    fun open() {
        // setup runs create through resume and makes the activity visible, so onCreate has already
        // placed AlertsFragment and sent the dashboard request.
        controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        home = controller.get()
    }

    private fun shown(button: View): View {
        // commit only schedules the fragment transaction; idling the main looper runs it, so the
        // container holds the new fragment's view before it is read.
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return home.supportFragmentManager.findFragmentById(R.id.home_fragment_container)!!.view!!
    }

    private fun endOf(list: RecyclerView) {
        // A smooth scroll animates over later frames; advancing the main looper five seconds lets
        // it finish, so onScrolled sees a downward scroll near the end.
        list.smoothScrollToPosition(list.adapter.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    }

    @Test
    fun reportsAreListedAndTheEndLoadsTheNextPage() {
        val view = shown(home.home_reports)
        val count = view.findViewById<TextView>(R.id.reports_count)
        // The first page holds 20 reports; after the end is reached the count shows the portal's
        // full total, so every report has arrived by page 2.
        waitUntil("the reports") { count.text.toString() == "20 reports found" }
        endOf(view.findViewById(R.id.reports_rv))
        waitUntil("page 2") { count.text.toString() == "${portal.reports.size} reports found" }

        // Cycling through stop and restart reloads from page 1, so both the count and the adapter
        // drop back to 20 rows.
        controller.pause().stop().restart().start().resume()
        waitUntil("page 1 again") { count.text.toString() == "20 reports found" }
        assertEquals(20, view.findViewById<RecyclerView>(R.id.reports_rv).adapter.itemCount)
    }

    @Test
    fun aFailedReportsPageIsToldAndTheNextScrollAsksForItAgain() {
        val view = shown(home.home_reports)
        val list = view.findViewById<RecyclerView>(R.id.reports_rv)
        waitUntil("the reports") { list.adapter?.itemCount == 20 }
        // With the portal stopped, the page-2 request fails; the test expects exactly one toast
        // and a hidden progress bar.
        portal.stop()
        endOf(list)
        waitUntil("the failure") { ShadowToast.shownToastCount() == 1 }
        assertEquals(View.GONE, view.findViewById<View>(R.id.reports_progress).visibility)
        // Scrolling back to the top and down again must send a new request, seen as a second
        // toast, while the rows already loaded stay at 20.
        list.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idle()
        endOf(list)
        waitUntil("a second try") { ShadowToast.shownToastCount() == 2 }
        assertEquals(20, list.adapter.itemCount)
    }

    @Test
    fun aTapOpensAReportAndASecondTapClosesIt() {
        val list = shown(home.home_reports).findViewById<RecyclerView>(R.id.reports_rv)
        waitUntil("the reports") { list.adapter != null }
        val open = { boundRow(list, 0).report_item_details_section.visibility to boundRow(list, 1).report_item_details_section.visibility }
        // Opening one row closes the other, and tapping an open row closes it, so at most one
        // report shows its details.
        boundRow(list, 0).report_item_generate_reports.performClick()
        assertEquals(View.VISIBLE to View.GONE, open())
        boundRow(list, 1).report_item_generate_reports.performClick()
        assertEquals(View.GONE to View.VISIBLE, open())
        boundRow(list, 1).report_item_generate_reports.performClick()
        assertEquals(View.GONE to View.GONE, open())
    }

    @Test
    fun generateMarksEachKindDoneAndDownloadQueuesTheFile() {
        val view = shown(home.home_reports)
        val list = view.findViewById<RecyclerView>(R.id.reports_rv)
        waitUntil("the reports") { list.adapter != null }
        val name = boundRow(list, 0).report_item_name.text.toString()
        // The row is matched back to its report through the scan name, since the row shows that
        // name rather than the report id.
        val report = portal.reports.values.single { portal.scans[it.scanId]!!.name == name }
        boundRow(list, 0).report_item_generate_reports.performClick()
        assertEquals(View.VISIBLE, boundRow(list, 0).report_item_details_section.visibility)
        // Each of the four kinds is generated in turn, and the test waits for the portal to mark
        // that file done before the next click.
        for (kind in listOf("executive", "detailed", "attestation", "remediation")) {
            boundRow(list, 0).findViewById<View>(resources("report_item_${kind}_generate")).performClick()
            waitUntil("$kind to be generated") { report.files[kind]!!.status == "done" }
        }
        // Enabled downloads and the Regenerate label appear only after the list reloads from the
        // portal.
        waitUntil("the reload") { boundRow(list, 0).report_item_remediation_download.isEnabled }
        assertEquals("Regenerate", boundRow(list, 0).report_item_executive_generate.text.toString())

        boundRow(list, 0).report_item_remediation_download.performClick()
        waitUntil("the download") { ShadowToast.getTextOfLatestToast() == "The report is being downloaded." }
        val manager = home.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Exactly one DownloadManager request is queued; its URI carries the report id, the
        // session value and the file kind twice, once in the path and once as type.
        assertEquals(1, shadowOf(manager).requestCount)
        val uri = shadowOf(shadowOf(manager).getRequest(0)).uri.toString()
        assertEquals("${portal.url}/API/v1/reports/${report.id}/files/remediation?session_value=$session&type=remediation", uri)
        // Fetching that URI from the portal returns the remediation file, so the link works and is
        // not only well formed.
        assertTrue(URL(uri).readText().contains("Type: remediation"))
    }

    /** One holder of the list that each call binds to a position, as a recycled row is bound. */
    private fun recycledRow(list: RecyclerView): (Int) -> View {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // One holder made for row 0's view type; binding it to another position shows whether a
        // previous bind leaks into the next.
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(0))
        return { position -> adapter.bindViewHolder(holder, position); holder.itemView }
    }

    @Test
    fun aRecycledReportRowShowsOnlyTheFilesOfItsOwnReport() {
        val bare = portal.reports.values.elementAt(1)
        // The second report is replaced by one with no files, so its row must show disabled
        // downloads.
        portal.reports[bare.id] = Report(bare.id, bare.scanId, bare.created, emptyMap())
        val list = shown(home.home_reports).findViewById<RecyclerView>(R.id.reports_rv)
        waitUntil("the reports") { list.adapter != null }
        val names = boundRows(list).map { it.report_item_name.text.toString() }
        val row = recycledRow(list)
        // Binding a report with files first leaves enabled downloads in the holder; the rebind to
        // the bare report must clear them and restore the "  Generate" label, leading spaces
        // included.
        assertTrue(row(names.indexOf(portal.scans[portal.reports.values.first().scanId]!!.name)).report_item_executive_download.isEnabled)
        val shown = row(names.indexOf(portal.scans[bare.scanId]!!.name))
        assertFalse(shown.report_item_executive_download.isEnabled)
        assertEquals("  Generate", shown.report_item_executive_generate.text.toString())
    }

    @Test
    fun aRecycledAlertCardShowsNoOldDateWhenItsOwnDoesNotParse() {
        val list = home.supportFragmentManager.findFragmentById(R.id.home_fragment_container)!!.view!!
                .findViewById<RecyclerView>(R.id.fragment_alerts_list)
        // The alerts fragment is the default, so no button press is needed before reading its
        // list.
        waitUntil("the alerts") { list.adapter?.itemCount == 20 }
        val alert = portal.alerts[20]
        // The alert at index 20 is the first of page 2; cutting the fraction of seconds off its
        // published time gives a timestamp the card cannot show as a date. The change is made
        // before page 2 is requested.
        portal.alerts[20] = FeedItem(alert.id, alert.title, alert.published.substringBefore(".") + "Z", alert.summary, alert.url)
        endOf(list)
        waitUntil("page 2") { list.adapter.itemCount == portal.alerts.size }
        val row = recycledRow(list)
        // Row 0 leaves a date in the holder; the rebind to index 20 must blank it rather than keep
        // the old one.
        assertTrue(row(0).alert_item_published.text.isNotEmpty())
        val card = row(20)
        assertEquals(alert.title, card.alert_item_title.text.toString())
        assertEquals("", card.alert_item_published.text.toString())
    }

    @Test
    fun alertsThenNewsAreListedTheEndLoadsMoreAndACardOpensItsPage() {
        val view = home.supportFragmentManager.findFragmentById(R.id.home_fragment_container)!!.view!!
        val list = view.findViewById<RecyclerView>(R.id.fragment_alerts_list)
        waitUntil("the alerts") { list.adapter?.itemCount == 20 }
        val first = portal.alerts[0]
        val row = boundRow(list, 0)
        // The expected date is built from the first ten characters of published, with the month
        // padded to two digits and the day and year left unpadded.
        val day = LocalDate.parse(first.published.take(10))
        assertEquals(listOf(first.title, "Security alerts", "%02d/%d/%d".format(day.monthValue, day.dayOfMonth, day.year)),
                listOf(row.alert_item_title.text, row.alert_item_feed.text, row.alert_item_published.text).map { it.toString() })
        endOf(list)
        waitUntil("page 2") { list.adapter.itemCount == portal.alerts.size }

        // Switching to news replaces the alert rows, and news pages separately from alerts.
        view.findViewById<View>(R.id.alerts_show_news).performClick()
        assertEquals(portal.news[0].title, boundRow(list, 0).alert_item_title.text.toString())
        endOf(list)
        waitUntil("news page 2") { list.adapter.itemCount == portal.news.size }
        assertEquals(View.GONE, view.findViewById<View>(R.id.fragment_alert_progress).visibility)
        val page = clickToOpen(home, boundRow(list, 0).alert_item_card, WebviewActivity::class.java)
        assertEquals(portal.news[0].url, shadowOf(page.findViewById<WebView>(R.id.webview_view)).lastLoadedUrl)
    }

    @Test
    fun aFurtherAlertsPageKeepsThePlaceAndTheLastPageEndsPaging() {
        val fragment = home.supportFragmentManager.findFragmentById(R.id.home_fragment_container) as AlertsFragment
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.fragment_alerts_list)
        waitUntil("the alerts") { list.adapter?.itemCount == 20 }
        endOf(list)
        waitUntil("page 2") { list.adapter.itemCount == portal.alerts.size }
        // A first visible position above 0 shows that appending page 2 kept the scroll place
        // instead of jumping to the top.
        assertTrue((list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0)
        endOf(list)
        // The pause gives any stray request time to return before the looper runs its callbacks;
        // current_page staying at 2 shows that the last page stopped the paging.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, fragment.securityAlertsPagination.current_page)
    }

    @Test
    fun aFailedNewsPageIsToldAndTheNextScrollAsksForItAgain() {
        val view = home.supportFragmentManager.findFragmentById(R.id.home_fragment_container)!!.view!!
        val list = view.findViewById<RecyclerView>(R.id.fragment_alerts_list)
        waitUntil("the alerts") { list.adapter?.itemCount == 20 }
        view.findViewById<View>(R.id.alerts_show_news).performClick()
        waitUntil("the news") { list.adapter.itemCount == 20 }
        portal.stop()
        endOf(list)
        waitUntil("the failure") { ShadowToast.shownToastCount() > 0 }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, view.findViewById<View>(R.id.fragment_alert_progress).visibility)
        // Several toasts may have appeared, so the second try is judged against the count at this
        // point rather than a fixed number.
        val failures = ShadowToast.shownToastCount()
        list.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idle()
        endOf(list)
        waitUntil("a second try") { ShadowToast.shownToastCount() > failures }
    }

    @Test
    fun mySettingsLoadsTheProfileAndSavesTheEditedFields() {
        val view = shown(home.home_settings)
        // An enabled update button marks the profile as loaded; each spinner must then have
        // selected the item matching the portal's profile.
        waitUntil("the profile") { view.my_settings_update.isEnabled }
        assertEquals(portal.profile["email"], view.my_settings_email.text.toString())
        assertEquals(portal.profile["timezone"], (view.my_settings_timezone.selectedItem as Timezone).timezoneName)
        assertEquals(portal.profile["country"], (view.my_settings_country.selectedItem as Country)._countryName)
        assertEquals(portal.profile["state"], (view.my_settings_state.selectedItem as USState)._usStateName)
        view.my_settings_first_name.setText("Dee")
        view.my_settings_city.setText("Portland")
        val states = view.my_settings_state.adapter
        // The state is chosen by name through the adapter, because the spinner holds USState items
        // rather than strings.
        view.my_settings_state.setSelection((0 until states.count).first { (states.getItem(it) as USState)._usStateName == "Oregon" })
        view.my_settings_update.performClick()
        waitUntil("the save") { ShadowToast.getTextOfLatestToast() == "User Settings updated successfully." }
        // The save must reach the portal with the edited name, city and state.
        assertEquals(listOf("Dee", "Portland", "Oregon"), listOf(portal.profile["first_name"], portal.profile["city"], portal.profile["state"]))
    }

    @Test
    fun aFailedSaveIsToldAndTheSpinnerStops() {
        val view = shown(home.home_settings)
        waitUntil("the profile") { view.my_settings_update.isEnabled }
        portal.stop()
        view.my_settings_update.performClick()
        waitUntil("the failure") { ShadowToast.shownToastCount() == 1 }
        // A failed save shows a single toast and hides the progress spinner.
        assertEquals(View.GONE, view.my_settings_progress.visibility)
    }

    @Test
    fun anEmptyOrMalformedEmailIsMarkedAndNothingIsSent() {
        val view = shown(home.home_settings)
        waitUntil("the profile") { view.my_settings_update.isEnabled }
        view.my_settings_email.setText("")
        view.my_settings_update.performClick()
        assertEquals("The Email field cannot be empty", view.my_settings_email.error.toString())
        view.my_settings_email.setText("dana@")
        view.my_settings_first_name.setText("Changed")
        view.my_settings_update.performClick()
        assertEquals("The Email field is not formatted properly", view.my_settings_email.error.toString())
        // The pause gives a stray request time to land; the unchanged first name shows that the
        // malformed email stopped the save.
        Thread.sleep(200)
        assertEquals("Dana", portal.profile["first_name"])
    }

    @Test
    fun theSupportButtonOpensSupport() {
        val view = shown(home.home_settings)
        view.my_settings_support.performClick()
        // The button starts SupportActivity directly, as read from the shadow's queue of started
        // activities.
        assertEquals(SupportActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    /**
     * Looks an id up by name, so report_item_executive_generate and the ids for the other kinds
     * can be built from a string.
     */
    private fun resources(name: String) = home.resources.getIdentifier(name, "id", home.packageName)
}
