/*
 * Holds a stop's coordinates, address, priority and added_with_ride value.
 */
package com.elravik.customer.webservices.models

data class StopsModel(
  var latitude: Double?,
  var longitude: Double?,
  var priority: Int,
  var address: String,
  var added_with_ride: String
)
