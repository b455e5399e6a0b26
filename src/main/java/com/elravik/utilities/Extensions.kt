package com.elravik.utilities

import android.view.View
import androidx.annotation.StringRes
import com.elravik.utilities.webservices.models.ApiError
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Extension forms of the helpers in CommonUtils.kt. Receivers are nullable (findViewById results);
// a null receiver does nothing.

fun String?.getApiError(): ApiError = getApiError(this)

fun View?.showSnack(msg: String) {
    showSnack(this, msg)
}

fun View?.showSnack(@StringRes msg: Int) {
    showSnack(this, msg)
}

fun View?.showSWWerror() {
    showSWWerror(this)
}

fun View?.hideKeyboard() {
    hideKeyboard(this)
}

fun String?.getLanguageId(): Int = getLanguageId(this)

/**
 * Formats the date with the pattern; month and day names follow the default locale.
 */
fun Date.getFormatFromDate(pattern: String): String =
    SimpleDateFormat(pattern, Locale.getDefault()).format(this)
