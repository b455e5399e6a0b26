package com.elravik.utilities

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.annotation.StringRes
import com.elravik.customer.R
import com.elravik.utilities.webservices.models.ApiError
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Plain forms of the helpers. The extension forms of the same names are in Extensions.kt (a
// separate file, so that their JVM signatures do not clash).

/**
 * Language ids as stored in PREFS_LANGUAGE_ID and sent as language_id, with their tags.
 */
internal val LANGUAGE_TAGS = mapOf(1 to "en", 2 to "ar", 3 to "fr")

internal const val DEFAULT_LANGUAGE = "en"

/**
 * The server's date-time format (order_timings), always in UTC.
 */
internal const val SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"

/**
 * Parses an error body ({"statusCode": .., "msg": ..}). Never throws: a null or unreadable body
 * gives an ApiError with both fields null.
 */
fun getApiError(errorBody: String?): ApiError {
    if (errorBody.isNullOrBlank()) return ApiError()
    return try {
        Gson().fromJson(errorBody, ApiError::class.java) ?: ApiError()
    } catch (e: Exception) {
        ApiError()
    }
}

// The view parameters are nullable because callers pass findViewById results; a null view
// shows nothing.

fun showSnack(view: View?, msg: String) {
    if (view == null) return
    Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show()
}

fun showSnack(view: View?, @StringRes msg: Int) {
    if (view == null) return
    Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show()
}

/**
 * Snackbar "something went wrong".
 */
fun showSWWerror(view: View?) {
    showSnack(view, R.string.sww_error)
}

fun hideKeyboard(view: View?) {
    if (view == null) return
    val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    manager?.hideSoftInputFromWindow(view.windowToken, 0)
}

/**
 * Language id (1 en, 2 ar, 3 fr) to its tag; other ids give "en".
 */
fun getLanguage(languageId: Int): String = LANGUAGE_TAGS[languageId] ?: DEFAULT_LANGUAGE

/**
 * Language tag to its id (1..3); a null or unknown tag gives 1 (English).
 */
fun getLanguageId(language: String?): Int =
    LANGUAGE_TAGS.entries.firstOrNull { it.value == language }?.key ?: 1

/**
 * Now, in the server's format and in UTC.
 */
fun getCurrentDateStringUtc(): String {
    val format = SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US)
    format.timeZone = TimeZone.getTimeZone("UTC")
    return format.format(Date())
}

/**
 * Map-marker drawable of a service category.
 */
fun getVehicleResId(categoryId: Int?): Int = when (categoryId) {
    CategoryId.GAS -> R.drawable.ic_mini_truck_m_gas
    CategoryId.MINERAL_WATER -> R.drawable.ic_mini_truck_water_m
    CategoryId.WATER_TANKER -> R.drawable.ic_truck_water_tank_m
    CategoryId.TOW -> R.drawable.ic_mini_truck_m_tow
    CategoryId.FREIGHT, CategoryId.FREIGHT_2 -> R.drawable.ic_truck_m_freights
    else -> R.drawable.carpin
}
