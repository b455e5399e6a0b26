package com.elravik.utilities.constants

/**
 * The one server setting: REST ("$SERVER_URL/"), socket, pages, images and static maps all
 * follow it. Runs and tests set -Delravik.server=... or assign it before the clients are built.
 */
var SERVER_URL: String = System.getProperty("elravik.server") ?: "http://203.0.113.10:8000"

/**
 * The signed-in user's token held in memory; its stored copy is under ACCESS_TOKEN_KEY.
 */
var ACCESS_TOKEN: String = ""

// SharedPreferences keys
const val ACCESS_TOKEN_KEY = "access_token"
const val PROFILE = "profile"
const val SERVICES = "services"
const val FCM_TOKEN = "fcm_token"
const val PREF_MAP_VIEW = "pref_map_view"
const val PREFS_LANGUAGE_ID = "prefs_language_id"
const val LANGUAGE_CHANGED = "language_changed"
const val IS_FIRST_LAUNCH = "is_first_launch"

// Intent extra and Bundle keys (PAYMENT_TYPE is also a preference key)
const val PAYMENT_TYPE = "payment_type"
const val CARD_ID = "card_id"
const val CATEGORY_ID = "category_id"
const val CATEGORY_BRAND_ID = "category_brand_id"
const val CATEGORY_PRODUCT_ID = "category_product_id"
const val TOKEN_ID = "token_id"
const val ORDER = "order_json"
const val TITLE = "title"
const val URL_TO_LOAD = "url_to_load"
const val FROM_SCREEN = "from_screen"

// FROM_SCREEN values; non-zero so that a missing value (Bundle.getInt gives 0) is neither
const val NEW_USER = 1
const val EXISTING_USER = 2

const val SUCCESS_CODE = 200
const val REQUEST_DISTANCE = 50000
const val ZOOM_LEVEL = 14f

object PrefsConstant {
    const val CURRENT_LOCATION = "current_location"
}
