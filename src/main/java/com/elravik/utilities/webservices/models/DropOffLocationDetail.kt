/*
 * Groups a city's id, name and timestamps with the per-brand details listed for that city.
 */
package com.elravik.utilities.webservices.models

data class DropOffLocationDetail(
    val city_details: List<CityDetail>,
    val city_id: Int,
    val city_name: String,
    val created_at: String,
    val updated_at: String
)
