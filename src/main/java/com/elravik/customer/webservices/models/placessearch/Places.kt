/*
 * Describes one place-search result, where every field is non-null and position holds a list of
 * doubles.
 */
package com.elravik.customer.webservices.models.placessearch

data class Places(
    val category: String,
    val categoryTitle: String,
    val highlightedTitle: String,
    val highlightedVicinity: String,
    val href: String,
    val position: List<Double>,
    val resultType: String,
    val title: String,
    val type: String,
    val vicinity: String
)
