/*
 * Holds the mutable state of one service request, covering ride fields, parcel fields and customer
 * contact details, with no logic of its own. Callers set the fields one by one and read them back,
 * and intermediate points go into the stops list as StopsModel entries. The companion pairs string
 * codes with type names: BOOK_NOW is the "0" that future and booking_type start with, SCHEDULE is
 * "1", and the *_TYPE strings name the booking kinds.
 */
package com.elravik.customer.webservices.models

import com.elravik.utilities.constants.REQUEST_DISTANCE
import com.elravik.utilities.webservices.models.CityDetail
import java.util.Calendar
import java.util.Locale

class ServiceRequestModel {

  var card_id : String? = null

  // ride
  var couponId : String? = null
  var coupon_user_id : Int? = null
  var organisation_coupon_user_id : Int? = null

  /**
   * Identifier fields default to -1 rather than null, so a null check alone does not show that no
   * value was chosen.
   */
  var category_id : Int? = -1
  var category_brand_id : Int? = -1
  var city_id : Int? = -1
  var city_detail_id : Int? = -1
  var sitting_cap : Int? = -1
  var isCurrentLocation : Boolean = false
  /** Same flag as isCurrentLocation (no backing field). */
  var currentLocation : Boolean get() = isCurrentLocation; @JvmName("setCurrentLocationAlias") set(v) { isCurrentLocation = v }
  var city_details : ArrayList<CityDetail> = ArrayList()
  var pickup_latitude : Double? = 0.0
  var pickup_longitude : Double? = 0.0
  var dropoff_latitude : Double? = 0.0
  var dropoff_longitude : Double? = 0.0
  var pickup_address : String? = ""
  var dropoff_address : String? = ""
  var order_timings : String? = ""
  var order_timings_text : String? = ""
  var future : String? = "0"
  var booking_type : String? = "0"
  var distance : Int? = REQUEST_DISTANCE
  var price_per_item : Float? = 0f
  var order_distance : Float? = 0f
  var estimatedTime : String? = ""
  var final_charge : Double? = 0.0
  var product_weight : Int? = 0
  /**
   * Car count and product quantity start at 1, while the luggage count starts at -1 like the
   * identifiers.
   */
  var numOfcars : Int? = 1
  var numof_luggages : Int? = -1
  var category_brand_product_id : Int? = -1
  var product_quantity : Int? = 1
  var brandName : String? = ""
  var brandPic : String? = ""
  var productName : String? = ""
  var payment_type : String? = ""

  // parcel
  var material_details : String? = ""
  var details : String? = ""
  var images: ArrayList<String> = ArrayList()
  var recieverName: String? = ""
  var recieverPhone:String? = ""
  var reciptDetail:String? = ""
  var pickup_person_name: String? = ""
  var pickup_person_phone: String? = ""
  var invoice_number: String? = ""
  var delivery_person_name: String? = ""

  var customer_name :String? = ""
  var customer_last_name :String? = ""
  var customer_email :String? = ""
  var customer_phone_code :String? = ""
  var customer_phone_number :String? = ""
  var customer_passport :String? = ""

  /**
   * values of time choosen from the calendar
   * */
  var selectedDate : Calendar? = Calendar.getInstance(Locale.getDefault())

  /**
   * Each entry carries its own priority, which is separate from its position in this list.
   */
  var stops = ArrayList<StopsModel>()

  var isupdateoncal : Boolean ?= false

  companion object {
    val BOOK_NOW = "0"
    val SCHEDULE = "1"
    val BOOK_NOW_TYPE = "Instant"
    val SCHEDULE_TYPE = "BookInAdvance"
    val TRANSFER_TYPE = "Transfer"
  }
}
