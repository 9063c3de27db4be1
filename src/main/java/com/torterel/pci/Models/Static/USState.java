/*
 * Immutable pair of a state abbreviation and name; the settings state spinner holds these, and the
 * test selects one by name.
 */
package com.torterel.pci.Models.Static;

public class USState {
    private final String _usStateAbbreviation;
    private final String _usStateName;

    public USState(String _usStateAbbreviation, String _usStateName) {
        this._usStateAbbreviation = _usStateAbbreviation;
        this._usStateName = _usStateName;
    }

    public String get_usStateAbbreviation() {
        return _usStateAbbreviation;
    }

    public String get_usStateName() {
        return _usStateName;
    }
}
