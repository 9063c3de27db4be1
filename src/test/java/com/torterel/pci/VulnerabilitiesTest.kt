package com.torterel.pci

import android.os.Looper
import com.torterel.pci.Activities.HomeActivity
import com.torterel.pci.Activities.VulnerabilitiesActivity
import com.torterel.pci.Activities.VulnerabilityDetailsActivity
import com.torterel.pci.Utills.MyApp
import kotlinx.android.synthetic.main.activity_home.*
import kotlinx.android.synthetic.main.activity_vulnerabilities.*
import kotlinx.android.synthetic.main.activity_vulnerability_details.*
import kotlinx.android.synthetic.main.vulnerability_item_layout.view.*
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import portal.Result
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter

@RunWith(RobolectricTestRunner::class)
class VulnerabilitiesTest : SignedInTest() {
    private lateinit var home: HomeActivity

    @Before
    fun open() {
        home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /** Results of the quarter the home screen shows, as the stand-in holds them. */
    private fun inShownQuarter(also: (Result) -> Boolean = { true }): Int {
        val start = LocalDate.parse(MyApp().quarterStartDate(home.home_quarter.text.toString()), DateTimeFormatter.ofPattern("yyyy/MM/dd"))
        val end = start.plusMonths(3)
        return portal.results.values.count { it.modified.isAfter(start.atStartOfDay()) && it.modified.isBefore(end.atStartOfDay()) && also(it) }
    }

    private fun openVulnerabilities(): VulnerabilitiesActivity {
        val screen = clickToOpen(home, home.home_vulnerabilities, VulnerabilitiesActivity::class.java)
        waitUntil("the list") { screen.vulnerabilities_activity_data.adapter != null }
        return screen
    }

    @Test
    fun theQuarterIsListedHighestScoreFirstAndTheEndLoadsTheNextPage() {
        val screen = openVulnerabilities()
        val count = inShownQuarter()
        assertEquals("You have  $count Vulnerabilities", screen.vulnerabilities_activity_count.text.toString())
        val list = screen.vulnerabilities_activity_data
        assertEquals(100, list.adapter.itemCount)
        val scores = boundRows(list).map { it.vulnerability_item_cvss_scan.text.toString() }
        assertEquals(scores.sortedDescending(), scores)
        list.smoothScrollToPosition(99)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil("page 2") { list.adapter.itemCount == count }

        for (reload in listOf({ pullToRefresh(screen.vulnerabilities_activity_refresh) }, { screen.vulnerabilities_activity_search_text.setText("j") })) {
            val shown = list.adapter
            reload()
            waitUntil("page 1 again") { list.adapter !== shown }
            assertEquals(100, list.adapter.itemCount)
        }
    }

    @Test
    fun theQuarterBeforeHasItsOwnResults() {
        home.home_prev_quarter.performClick()
        val screen = openVulnerabilities()
        assertEquals("You have  ${inShownQuarter()} Vulnerabilities", screen.vulnerabilities_activity_count.text.toString())
    }

    @Test
    fun twoLettersSearchTheResults() {
        val screen = openVulnerabilities()
        screen.vulnerabilities_activity_search_text.setText("php")
        val matching = inShownQuarter { it.name.contains("PHP") }
        waitUntil { screen.vulnerabilities_activity_count.text.toString() == "You have $matching Vulnerabilities" }
        assertEquals(matching, screen.vulnerabilities_activity_data.adapter.itemCount)
    }

    @Test
    fun aRowOpensItsDetails() {
        val screen = openVulnerabilities()
        val row = boundRows(screen.vulnerabilities_activity_data).first { it.vulnerability_item_exception_status.text.isNotEmpty() }
        val result = portal.results.values.single {
            it.name == row.vulnerability_item_name.text && it.host == row.vulnerability_item_host.text && it.overrideStatus != null
        }
        val details = clickToOpen(screen, row.vulnerability_item, VulnerabilityDetailsActivity::class.java)
        assertEquals(result.name, details.vulnerability_details_name.text.toString())
        assertEquals("Host: ${result.host}", details.vulnerability_details_host.text.toString())
        assertEquals("Port: ${result.port}", details.vulnerability_details_port.text.toString())
        assertEquals("Severity: ${result.severity.toFloat()}", details.vulnerability_details_severity.text.toString())
        assertEquals("CVSS score: ${result.severity}", details.vulnerability_details_cvss.text.toString())
        assertEquals("Threat: Low", details.vulnerability_details_threat.text.toString())
        assertEquals("Override: False Positive", details.vulnerability_details_override.text.toString())
        assertEquals("${result.name} was found on ${result.host} (${result.port}).", details.vulnerability_details_description.text.toString())
    }
}
