/*
 * Immutable pair of a country code and name; CountryAdapter shows the name and tags the row with
 * the code.
 */
package com.torterel.pci.Models.Static;

public class Country {
    private final String _countryCode;
    private final String _countryName;

    public Country(String _countryCode, String _countryName) {
        this._countryCode = _countryCode;
        this._countryName = _countryName;
    }

    public String get_countryCode() {
        return _countryCode;
    }

    public String get_countryName() {
        return _countryName;
    }
}
