/*
 * Checks the MyApp quarter helpers, which read text such as "Q3 2024" with the quarter number from
 * 1 to 4 and either case of Q. They step across year boundaries, give a quarter's first and last
 * day as yyyy/MM/dd, and build a modified>start AND modified<end filter. Malformed text gives an
 * empty string from each helper rather than an exception.
 */
package com.torterel.pci

import com.torterel.pci.Utills.MyApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class QuarterHelpersTest {
    private val app = MyApp()

    @Test
    fun nextAndPreviousRollTheYearAndRefuseMalformedInput() {
        assertEquals("Q3 2024", app.nextQrtr("Q2 2024"))
        assertEquals("Q1 2025", app.nextQrtr("q4 2024"))
        assertEquals("Q4 2023", app.prevQrtr("Q1 2024"))
        assertEquals("Q1 2024", app.prevQrtr("q2 2024"))
        // These cover a quarter number out of range, a missing year, an extra word and empty text.
        for (bad in listOf("Q5 2024", "Q1", "Q1 2024 x", "")) {
            assertEquals("", app.nextQrtr(bad))
            assertEquals("", app.prevQrtr(bad))
        }
    }

    @Test
    fun startEndAndDateRange() {
        assertEquals("2024/07/01", app.quarterStartDate("Q3 2024"))
        assertEquals("2024/03/31", app.quarterEndDate("Q1 2024"))
        assertEquals("2024/06/30", app.quarterEndDate("q2 2024"))
        // The range joins the two dates, so Q4 2024 becomes 2024/10/01 and 2024/12/31.
        assertEquals("modified>2024/10/01 AND modified<2024/12/31", app.quarterDateRange("Q4 2024"))
        assertEquals("", app.quarterStartDate("Q0 2024"))
        assertEquals("", app.quarterEndDate("2024"))
        assertEquals("", app.quarterDateRange("Q9 2024"))
    }

    @Test
    fun onlyAQuarterThatHasNotStartedIsInTheFuture() {
        // The result depends on today's date, so the assertions compare relative quarters instead
        // of fixed text.
        val current = app.calculateCurrentQuarterAndYear()
        assertEquals(Calendar.getInstance().get(Calendar.YEAR).toString(), current.split(" ")[1])
        assertFalse(app.isQuarterValidAndInTheFuture(current))
        assertFalse(app.isQuarterValidAndInTheFuture(app.prevQrtr(current)))
        // Only the next quarter, which has not begun, counts as in the future.
        assertTrue(app.isQuarterValidAndInTheFuture(app.nextQrtr(current)))
        assertFalse(app.isQuarterValidAndInTheFuture("not a quarter"))
    }
}
