/*
 * Has the same two string fields as Setting, but as a data class it compares by field values.
 */
package com.torterel.pci.Models

data class Settings(
    var modifiable: String,
    var modify_targets_messages: String
)
