/*
 * Sends error messages to Android's Log.e under the caller's tag.
 */
package com.elravik.utilities

import android.util.Log

object Logger {
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
