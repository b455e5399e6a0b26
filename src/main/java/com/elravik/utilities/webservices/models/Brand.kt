/*
 * Holds one brand entry with nullable ids, sort order, pricing and image fields.
 */
package com.elravik.utilities.webservices.models

data class Brand(
    var category_brand_id: Int?,
    var sort_order: Int?,
    var category_id: Int?,
    var buraq_percentage: Float?,
    var price_per_hr: Float?,
    var alpha_price:Float?,
    var name:String?,
    var image:String?,
    var image_url:String?
){
    /**
     * Returns only the name, so a null name shows as an empty string instead of "null".
     */
    override fun toString(): String
    {
        return this.name?:""
    }

}
