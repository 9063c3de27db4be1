/*
 * Immutable time zone name, the item type of the settings time zone spinner.
 */
package com.torterel.pci.Models.Static;

public class Timezone {
    private final String timezoneName;

    public Timezone(String timezoneName) {
        this.timezoneName = timezoneName;
    }

    public String getTimezoneName() {
        return timezoneName;
    }
}
