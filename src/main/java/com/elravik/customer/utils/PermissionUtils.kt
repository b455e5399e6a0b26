package com.elravik.customer.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.elravik.customer.R
import permissions.dispatcher.PermissionRequest

/**
 * Dialogs shown around runtime permission requests.
 */
object PermissionUtils {

    /**
     * Explains why the permission is needed; OK asks again, cancel drops the request.
     */
    fun showRationalDialog(context: Context, @StringRes message: Int, request: PermissionRequest) {
        AlertDialog.Builder(context)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.okay) { _, _ -> request.proceed() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> request.cancel() }
            .show()
    }

    /**
     * After "never ask again" the permission can only be granted in the app's settings page.
     */
    fun showAppSettingsDialog(context: Context, @StringRes message: Int) {
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(R.string.s1_open_settings) { _, _ ->
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null)
                )
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
