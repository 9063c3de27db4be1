/*
 * Holds two reassignable strings; as a plain class, its instances compare by identity, not by
 * field values.
 */
package com.torterel.pci.Models

class Setting(
    var modifiable: String,
    var modify_targets_messages: String
)
