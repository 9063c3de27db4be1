/*
 * Wraps a list of SecurityNews together with a Meta value; both fields can be reassigned.
 */
package com.torterel.pci.Models

data class SecurityResponse(
    var data: List<SecurityNews>,
    var meta: Meta
)
