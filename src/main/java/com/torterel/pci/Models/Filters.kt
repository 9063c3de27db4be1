/*
 * Holds a date range and a query, both mutable strings.
 */
package com.torterel.pci.Models

data class Filters(var data_range:String, var query:String)
