/*
 * Checks that ParseObjects turns portal JSON into model lists. Each list arrives as an array whose
 * first element maps ids to objects. The tests pin down how numbers and JSON nulls come out in
 * string fields, how nested arrays and keyed objects become lists, and what an empty first element
 * yields. Each parse method gets a literal body, and the test reads fields back from the returned
 * list.
 */
package com.torterel.pci

import com.torterel.pci.Parsers.ParseObjects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParseObjectsTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own parser and
     * reuses it for all of its calls.
     */
    private val parse = ParseObjects()

    @Test
    fun scanKeepsItsNestedObjectsAndNotifications() {
        val json = """{"scans":[{"s1":{"id":"s1","name":"Nightly","owner":"demo","in_use":0,"alterable":0,
            "creation_time":"c","modification_time":"m","comment":"","progress":"40","status":"Running",
            "notifications":[{"n1":{"id":"n1","name":"Ops"}}],"schedule":{"id":"","name":"","next_time":""},
            "target":{"id":"t1","name":"Web"},"config":{"id":"c1","name":"Full"},"scanner":{"id":"k1","name":"Default"},
            "reports":{"reports_count":2,"reports_finished":1},
            "last_report":{"id":null,"name":null,"scan_end":null,"timestamp":null}}}]}"""
        // The call to single() fails the test unless the one-element id map produces exactly one
        // scan.
        val scan = parse.parseScan(json)!!.single()
        assertEquals("Nightly", scan.name)
        assertEquals("Running", scan.status)
        assertEquals("t1", scan.target!!.id)
        // The target JSON has no next_time key, yet the field reads as an empty string, so a
        // missing key in a nested object gives empty text rather than null.
        assertEquals("", scan.target!!.next_time)
        assertEquals("", scan.schedule!!.id)
        assertEquals("Full", scan.config!!.name)
        assertEquals("k1", scan.scanner!!.id)
        assertEquals(listOf("n1"), scan.notifications!!.map { it.id })
        // reports_count is the JSON number 2 but lands in a string field as "2.0", which shows the
        // number passes through a double before it becomes text.
        assertEquals("2.0", scan.reports!!.reports_count)
        // A JSON null in last_report becomes the four-letter text null, not a Kotlin null.
        assertEquals("null", scan.last_report!!.scan_end)
        // Swapping the notification array for an empty one checks that an empty array gives an
        // empty list rather than null.
        val noNotifications = json.replace("""[{"n1":{"id":"n1","name":"Ops"}}]""", "[]")
        assertEquals(0, parse.parseScan(noNotifications)!!.single().notifications!!.size)
    }

    @Test
    fun targetsScannersAndConfigsAreReadFromTheFirstObject() {
        val targets = parse.parseTarget("""{"targets":[{"t1":{"id":"t1","name":"Web","hosts":"10.0.0.1","comment":null}}]}""")!!
        assertEquals("10.0.0.1", targets.single().hosts)
        // As with last_report, a JSON null comment comes back as the text null.
        assertEquals("null", targets.single().comment)
        assertEquals("Default", parse.parseActiveScanners("""{"scanners":[{"k1":{"id":"k1","name":"Default"}}]}""")!!.single().name)
        val config = parse.parseActiveConfigs("""{"configs":[{"c1":{"id":"c1","name":"Full","comment":"","creation_time":"",
            "modification_time":"","type":0,"family_count":3.7,"nvt_count":120,"app_type":"vrms"}}]}""")!!.single()
        // family_count 3.7 is read as the integer 3, so a fraction is dropped rather than rounded
        // up.
        assertEquals(3, config.family_count)
        assertEquals("vrms", config.app_type)
    }

    @Test
    fun reportsCarryFilesResultsAndTheSharedPagination() {
        // Pagination sits beside the reports array, not inside each report, yet the last assertion
        // reads it from the parsed report.
        val json = """{"pagination":{"total_count":1,"total_pages":1,"per_page":20,"current_page":1,"current_page_results":1},
            "reports":[{"r1":{"id":"r1","name":"Report","owner":"demo","timezone":"UTC","timezone_abbrev":"UTC",
            "creation_time":"2026-10-02T12:00:00.000Z","modification_time":"m","end_time":"e","scan_run_status":"Done",
            "compliance":true,"severity_level":"Low","vulns":"0",
            "results":{"high":0,"medium":0,"low":1,"high_and_medium":0,"denial_of_service":null},
            "task":{"id":"s1","name":"Nightly","scan_profile":{"name":"Full","id":"c1","description":""}},
            "files":{"executive":{"type":"executive","status":"done","filename":"f","elapsed_time":"1",
            "created_at":"a","updated_at":"b","exception":null}}}}]}"""
        val report = parse.parseReports(json)!!.single()
        assertTrue(report.compliance)
        // high_and_medium 0 becomes "0.0", but the null denial_of_service becomes empty text,
        // unlike the "null" text seen for comment and last_report.
        assertEquals("0.0", report.results!!.high_and_medium)
        assertEquals("", report.results!!.denial_of_service)
        assertEquals("Full", report.task!!.scan_profile.name)
        // files is an object keyed by file type, and it comes back as a list with one entry per
        // key.
        assertEquals("done", report.files!!.single().status)
        assertEquals("null", report.files!!.single().exception)
        assertEquals(1, report.pagination!!.total_pages)
    }

    @Test
    fun anEmptyFirstObjectGivesNullForScansAndAnEmptyListForTargetsAndReports() {
        // An empty first map gives null for scans, scanners and configs, but an empty list for
        // targets.
        assertNull(parse.parseScan("""{"scans":[{}]}"""))
        assertNull(parse.parseActiveScanners("""{"scanners":[{}]}"""))
        assertNull(parse.parseActiveConfigs("""{"configs":[{}]}"""))
        assertTrue(parse.parseTarget("""{"targets":[{}]}""")!!.isEmpty())
        val pagination = """"pagination":{"total_count":0,"total_pages":1,"per_page":20,"current_page":1,"current_page_results":0}"""
        // An empty reports array with pagination present still gives a non-null, empty list.
        assertFalse(parse.parseReports("""{$pagination,"reports":[]}""")!!.isNotEmpty())
    }
}
