/*
 * Links one brand to one city with a price and an estimated time, keeping the timestamps as
 * strings.
 */
package com.elravik.utilities.webservices.models

data class CityDetail(
    val brand_id: Int,
    val city_detail_id: Int,
    val city_id: Int,
    val created_at: String,
    val estimated_time: Int,
    val price: Int,
    val updated_at: String
)
