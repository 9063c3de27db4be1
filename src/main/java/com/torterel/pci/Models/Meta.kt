/*
 * Wraps one mutable PaginationNews value.
 */
package com.torterel.pci.Models

data class Meta (var pagination:PaginationNews)
