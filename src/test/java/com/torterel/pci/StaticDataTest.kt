/*
 * Checks getStaticData's pick lists: each starts with one blank entry and is sorted by the key the
 * test reads, and the state list holds a fixed number of real entries.
 */
package com.torterel.pci

import com.torterel.pci.Models.Static.getStaticData
import org.junit.Assert.assertEquals
import org.junit.Test

class StaticDataTest {
    /**
     * An empty key sorts first, so a second blank would sit at index 1 and still pass the sort
     * check; the count is what catches it.
     */
    private fun <T> assertBlankFirstThenSorted(list: List<T>, key: (T) -> String) {
        assertEquals("", key(list[0]))
        val keys = list.map(key)
        assertEquals(keys.sorted(), keys)
        assertEquals(1, keys.count { it.isEmpty() })
    }

    @Test
    fun eachPickListStartsBlankAndIsSortedByItsKey() {
        val data = getStaticData()
        assertBlankFirstThenSorted(data.getTimezones()) { it.timezoneName }
        assertBlankFirstThenSorted(data.getCountries()) { it._countryCode }
        assertBlankFirstThenSorted(data.getUsStates()) { it._usStateName }
        // Index 1 is the first real country, since the blank takes index 0.
        assertEquals("ABW", data.getCountries()[1]._countryCode)
        assertEquals("District of Columbia", data.getUsStates().first { it._usStateAbbreviation == "DC" }._usStateName)
    }

    @Test
    fun stateListHoldsEveryState() {
        val states = getStaticData().getUsStates().map { it._usStateAbbreviation }
        assertEquals(true, states.contains("WY"))
        assertEquals(50 + 1 + 6, states.count { it.isNotEmpty() })
    }
}
