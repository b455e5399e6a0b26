/*
 * Holds an order's four timestamps as nullable strings, so any of them may be missing.
 */
package com.elravik.customer.webservices.models.order

/**
 * Turns off the naming check that would flag these snake_case property names.
 */
@Suppress("PropertyName")
data class Timings(var accepted_at:String? ,
                   var confirmed_at: String?,
                   var started_at: String?,
                   var updated_at: String?)
