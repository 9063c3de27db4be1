package com.torterel.pci

import android.os.Looper
import android.view.View
import com.torterel.pci.Activities.HomeActivity
import com.torterel.pci.Activities.VulnerabilitiesActivity
import com.torterel.pci.Activities.VulnerabilityDetailsActivity
import com.torterel.pci.CustomClasses.ValueTouchListener
import com.torterel.pci.Utills.MyApp
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.activity_vulnerabilities.*
import kotlinx.android.synthetic.main.activity_vulnerability_details.*
import kotlinx.android.synthetic.main.vulnerability_item_layout.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import portal.Result
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class VulnerabilitiesTest : SignedInTest() {
    private lateinit var home: HomeActivity

    @Before
    fun open() {
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /** Results of the quarter the home screen shows, as the stand-in holds them. */
    private fun inShownQuarter(also: (Result) -> Boolean = { true }): Int {
        // quarterStartDate turns the quarter label into a yyyy/MM/dd date, and the window ends
        // three months later. Both bounds are exclusive, so a result modified exactly at the
        // start's midnight is not counted.
        val start = LocalDate.parse(MyApp().quarterStartDate(home.home_quarter.text.toString()), DateTimeFormatter.ofPattern("yyyy/MM/dd"))
        val end = start.plusMonths(3)
        return portal.results.values.count { it.modified.isAfter(start.atStartOfDay()) && it.modified.isBefore(end.atStartOfDay()) && also(it) }
    }

    private fun openVulnerabilities(): VulnerabilitiesActivity {
        val screen = clickToOpen(home, home.home_vulnerabilities, VulnerabilitiesActivity::class.java)
        // A set adapter means the first page has arrived.
        waitUntil("the list") { screen.vulnerabilities_activity_data.adapter != null }
        return screen
    }

    @Test
    fun theQuarterIsListedHighestScoreFirstAndTheEndLoadsTheNextPage() {
        val screen = openVulnerabilities()
        val count = inShownQuarter()
        // The unfiltered count text has two spaces after "You have", unlike the text after a
        // search.
        assertEquals("You have  $count Vulnerabilities", screen.vulnerabilities_activity_count.text.toString())
        val list = screen.vulnerabilities_activity_data
        assertEquals(100, list.adapter.itemCount)
        val scores = boundRows(list).map { it.vulnerability_item_cvss_scan.text.toString() }
        assertEquals(scores.sortedDescending(), scores)
        list.smoothScrollToPosition(99)
        // Scrolling to the last row asks for the next page; idling five seconds of looper time
        // lets delayed work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The test expects the whole quarter to fit in two pages.
        waitUntil("page 2") { list.adapter.itemCount == count }

        // A pull and a change of search text both reload; each installs a new adapter, told apart
        // by identity, that holds the first 100 rows.
        for (reload in listOf({ pullToRefresh(screen.vulnerabilities_activity_refresh) }, { screen.vulnerabilities_activity_search_text.setText("j") })) {
            val shown = list.adapter
            reload()
            waitUntil("page 1 again") { list.adapter !== shown }
            assertEquals(100, list.adapter.itemCount)
        }
    }

    @Test
    fun afterAReloadTheEndLoadsTheNextPage() {
        // The home screen's reply is in before the stand-in gets copies on one more host: three pages.
        waitUntil("the chart") { home.home_chart.onValueTouchListener is ValueTouchListener }
        for (r in portal.results.values.toList()) {
            val copy = Result(UUID.randomUUID().toString(), r.name, r.family, r.category, "198.51.100.99", r.port, r.severity, r.cve,
                    r.scanId, r.reportId, null, r.modified)
            portal.results[copy.id] = copy
        }
        val screen = openVulnerabilities()
        val list = screen.vulnerabilities_activity_data
        val shown = list.adapter
        // The search reload runs before the scroll, so paging is tested after a reload.
        screen.vulnerabilities_activity_search_text.setText("j")
        waitUntil("page 1 again") { list.adapter !== shown }
        list.smoothScrollToPosition(99)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // One scroll adds only the second page, which brings the list to 200 rows of the doubled
        // set.
        waitUntil("page 2") { list.adapter.itemCount == 200 }
    }

    @Test
    fun aFailedLoadStopsItsIndicatorsAndSaysWhy() {
        val screen = openVulnerabilities()
        portal.stop()
        screen.vulnerabilities_activity_data.smoothScrollToPosition(99)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Exactly one toast is expected, for the failed page.
        waitUntil("the next page's failure") { ShadowToast.shownToastCount() == 1 }
        assertEquals(View.GONE, screen.vulnerabilities_activity_progress.visibility)

        // A pull shows the spinner, then runs the listener.
        screen.vulnerabilities_activity_refresh.isRefreshing = true
        pullToRefresh(screen.vulnerabilities_activity_refresh)
        // The failed refresh brings the second toast and must clear the spinner set above.
        waitUntil("the refresh's failure") { ShadowToast.shownToastCount() == 2 }
        assertFalse(screen.vulnerabilities_activity_refresh.isRefreshing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to connect"))
    }

    @Test
    fun theQuarterBeforeHasItsOwnResults() {
        // The home label moves back one quarter, and inShownQuarter reads that label, so the
        // expected count follows it.
        home.home_prev_quarter.performClick()
        val screen = openVulnerabilities()
        assertEquals("You have  ${inShownQuarter()} Vulnerabilities", screen.vulnerabilities_activity_count.text.toString())
    }

    @Test
    fun twoLettersSearchTheResults() {
        val screen = openVulnerabilities()
        // The lowercase search is expected to match names containing PHP, so the matching is taken
        // to ignore case.
        screen.vulnerabilities_activity_search_text.setText("php")
        val matching = inShownQuarter { it.name.contains("PHP") }
        // After a search the text has a single space after "You have".
        waitUntil { screen.vulnerabilities_activity_count.text.toString() == "You have $matching Vulnerabilities" }
        assertEquals(matching, screen.vulnerabilities_activity_data.adapter.itemCount)

        screen.vulnerabilities_activity_search_text.setText("no such finding")
        // No match shows the word "no" rather than 0.
        waitUntil("no match") { screen.vulnerabilities_activity_count.text.toString() == "You have no Vulnerabilities" }
        assertEquals(0, screen.vulnerabilities_activity_data.adapter.itemCount)
    }

    @Test
    fun aRowOpensItsDetails() {
        val screen = openVulnerabilities()
        // Picks the first row showing an exception status, then finds its only result by name and
        // host among those with an override status.
        val row = boundRows(screen.vulnerabilities_activity_data).first { it.vulnerability_item_exception_status.text.isNotEmpty() }
        val result = portal.results.values.single {
            it.name == row.vulnerability_item_name.text && it.host == row.vulnerability_item_host.text && it.overrideStatus != null
        }
        val details = clickToOpen(screen, row.vulnerability_item, VulnerabilityDetailsActivity::class.java)
        assertEquals(result.name, details.vulnerability_details_name.text.toString())
        assertEquals("Host: ${result.host}", details.vulnerability_details_host.text.toString())
        assertEquals("Port: ${result.port}", details.vulnerability_details_port.text.toString())
        // Severity is shown as a float, while the CVSS score shows the stored value as it is.
        assertEquals("Severity: ${result.severity.toFloat()}", details.vulnerability_details_severity.text.toString())
        assertEquals("CVSS score: ${result.severity}", details.vulnerability_details_cvss.text.toString())
        assertEquals("Threat: Low", details.vulnerability_details_threat.text.toString())
        assertEquals("Override: False Positive", details.vulnerability_details_override.text.toString())
        assertEquals("${result.name} was found on ${result.host} (${result.port}).", details.vulnerability_details_description.text.toString())
    }
}
