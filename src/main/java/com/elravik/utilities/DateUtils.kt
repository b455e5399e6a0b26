package com.elravik.utilities

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object DateUtils {

    /**
     * Turns the server's order_timings ("yyyy-MM-dd HH:mm:ss" in UTC) into local time such as
     * "05 Mar 2024, 02:30 PM". Text that does not parse is returned unchanged.
     */
    fun getFormattedTimeForBookingDetail(orderTimings: String): String {
        val serverFormat = SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US)
        serverFormat.timeZone = TimeZone.getTimeZone("UTC")
        val date = try {
            serverFormat.parse(orderTimings)
        } catch (e: ParseException) {
            null
        } ?: return orderTimings
        return SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(date)
    }
}
