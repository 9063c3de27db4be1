/*
 * Drives RestAPI directly against the PortalStub server, using the portal and session that the
 * SignedInTest base class provides. Each call blocks on the first emitted value and compares it
 * with the portal's own collections. The account test changes the password and ends with a logout,
 * so its calls depend on the order shown.
 */
package com.torterel.pci

import com.google.gson.JsonParser
import com.torterel.pci.ApiCalls.RestAPI
import com.torterel.pci.ApiCalls.TargetsService
import com.torterel.pci.Parsers.ParseObjects
import com.torterel.pci.Utills.Constants
import com.torterel.pci.Utills.MyApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import portal.PortalStub

/** The public calls of RestAPI that no screen makes, each against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RestApiTest : SignedInTest() {
    /**
     * This is built in open() for each test from portal.url.
     */
    private lateinit var api: RestAPI
    private val key = "key"

    @Before
    fun open() {
        api = RestAPI(portal.url)
    }

    @Test
    fun accountCalls() {
        // The success text of the reset reply includes the profile's email address.
        val reset = api.resetPassword(PortalStub.USERNAME, key).blockingFirst()
        assertEquals("200", reset.status)
        assertTrue(reset.status_text.contains(portal.profile["email"] as String))
        // An unknown user name gets status 404.
        assertEquals("404", api.resetPassword("nobody", key).blockingFirst().status)

        // Mismatched new passwords get 422. A matching pair succeeds and replaces the password, so
        // the old one then gets 401 and the new one 200.
        assertEquals("422", api.userVerify(session, key, "new-secret-1", "new-secret-2").blockingFirst().status)
        assertEquals("200", api.userVerify(session, key, "new-secret-1", "new-secret-1").blockingFirst().status)
        assertEquals("401", api.validateUserCredentials(PortalStub.USERNAME, PortalStub.PASSWORD, key).blockingFirst().status)
        assertEquals("200", api.validateUserCredentials(PortalStub.USERNAME, "new-secret-1", key).blockingFirst().status)
        // No recorded request line may contain either password, so credentials must travel outside
        // the request line.
        assertTrue(portal.requestLines.none { it.contains(PortalStub.PASSWORD) || it.contains("new-secret") })

        // Alerts are filtered by the current quarter's modified date range.
        val range = MyApp().quarterDateRange(MyApp().calculateCurrentQuarterAndYear())
        val alerts = api.getAlerts(range, "20", key, session).blockingFirst()
        assertEquals("200", alerts.status)
        assertEquals(PortalStub.USERNAME, alerts.details.username)

        // After the switch, the user details report vrms as the app type.
        assertEquals("200", api.switchApplicationType(session, key, Constants.Companion.ApplicationTypes.vrms).blockingFirst().asJsonObject["status"].asString)
        assertEquals("vrms", api.userDetails("1", key, session).blockingFirst().details.app_type)

        // Logout ends the session, so the details call that follows gets 401. That is why logout
        // must stay last.
        assertEquals("200", api.logoutUser(key, session).blockingFirst().status)
        assertEquals("401", api.userDetails("1", key, session).blockingFirst().status)
    }

    @Test
    fun statisticsAndDashboards() {
        val targets = api.getTargetsStatistics(session, key).blockingFirst()
        assertEquals(2 + 16 + 1, targets.ips_count)
        assertEquals(portal.targets.size, targets.pagination.total_count)
        var found: List<String>? = null
        // The search runs asynchronously, so the subscriber stores the parsed names and the test
        // waits for them. An error only prints its trace and leaves found null.
        TargetsService(portal.url, RuntimeEnvironment.getApplication(), session, "20", "").getTargets("gateway")!!
                .subscribe({ found = ParseObjects().parseTarget(it.string())!!.map { t -> t.name } }, { it.printStackTrace() })
        waitUntil("the search") { found != null }
        assertEquals(listOf("Payment gateway"), found)

        val range = MyApp().quarterDateRange(MyApp().calculateCurrentQuarterAndYear())
        val stats = api.getVulnerabilitiesAndScanStatistics(range, key, session).blockingFirst().statistics
        assertEquals(portal.scans.size, stats.total_scans)
        assertEquals(portal.results.size - 3, stats.total_number)

        val assets = api.getPenTestingDashboardAssets(session, key).blockingFirst().statistics
        // Assets count the distinct hosts across results, and web_app counts the results in the
        // Web App category.
        assertEquals(portal.results.values.map { it.host }.distinct().size, assets.total_number)
        assertEquals(portal.results.values.count { it.category == "Web App" }, assets.family_categories.web_app)
        assertEquals(portal.targets.size, api.getPenTestingDashboardTargets(session, key).blockingFirst().statistics.total_number)
        val results = api.getPenTestingDashboardResults(session, key, true, true, range).blockingFirst().statistics
        // The range sent is echoed back in the filters, and the result total matches the
        // statistics call above.
        assertEquals(range, results.filters.data_range)
        assertEquals(stats.total_number, results.total_number)
    }

    @Test
    fun reportsResultsAndFeeds() {
        val report = portal.reports.values.last()
        // The raw body is parsed with Gson's JsonParser because only the nested report id is
        // checked.
        val byId = JsonParser.parseString(api.getReportById(report.id, session, key).blockingFirst().string()).asJsonObject
        assertEquals(report.id, byId["report"].asJsonObject["id"].asString)

        // The scan's reports are filtered by scanId, so only this report comes back.
        val ofScan = ParseObjects().parseReports(api.getScanReport(session, key, report.scanId).blockingFirst().string())!!
        assertEquals(listOf(report.id), ofScan.map { it.id })

        val result = portal.results.values.first()
        val details = JsonParser.parseString(api.vulnerabilityDetails(result.id, key, session).blockingFirst().string()).asJsonObject
        assertEquals(result.name, details["results"].asJsonObject[result.id].asJsonObject["name"].asString)

        val news = api.getSecurityNews(20, 2, session).blockingFirst()
        // Page 2 at 20 per page must hold every news item after the first 20, in the same order.
        assertEquals(portal.news.drop(20).map { it.title }, news.data.map { it.attributes.title })
        assertEquals(2, news.meta.pagination.current_page)
        // One item per page on page 1 gives only the first alert.
        assertEquals(portal.alerts[0].title, api.getSecurityAlerts(1, 1, session).blockingFirst().data.single().attributes.title)
    }
}
