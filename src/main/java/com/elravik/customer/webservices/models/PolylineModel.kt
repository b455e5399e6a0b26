package com.elravik.customer.webservices.models

/**
 * An encoded polyline.
 */
data class PolylineModel(val points: String?)
