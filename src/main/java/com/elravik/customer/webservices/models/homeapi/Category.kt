package com.elravik.customer.webservices.models.homeapi

/**
 * A brand of a category, with its products. The selection flag is one state reachable as
 * `selected`, `isSelected` and `setSelected()`.
 */
@Suppress("PropertyName")
class Category(
    val category_id: Int?,
    val category_brand_id: Int?,
    val name: String?,
    val image_url: String?,
    val products: List<Product>?,
    val is_static: Int?,
    val title: String?,
    val description: String?,
    val total_charges: Double?,
    val price_per_hr: Float?,
    val alpha_price: Float?,
    val buraq_percentage: Float?
) {
    @JvmField
    var selected: Boolean = false

    var isSelected: Boolean
        get() = selected
        @JvmName("setIsSelected") set(value) {
            selected = value
        }

    fun setSelected(value: Boolean) {
        selected = value
    }
}
