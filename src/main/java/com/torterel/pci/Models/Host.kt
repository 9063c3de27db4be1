/*
 * Pairs a host string with its VrmsResult, both reassignable.
 */
package com.torterel.pci.Models

data class Host(var host: String, var results: VrmsResult)
