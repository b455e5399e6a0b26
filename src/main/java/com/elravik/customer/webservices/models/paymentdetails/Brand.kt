/*
 * Describes a brand as a nullable id, a name and two image strings.
 */
package com.elravik.customer.webservices.models.paymentdetails

@Suppress("PropertyName")
data class Brand(var category_brand_detail_id: Int?,
                 var name: String?,
                 var image: String?,
                 var image_url: String?)
