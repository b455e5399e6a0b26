package com.elravik.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.elravik.customer.R
import java.lang.ref.WeakReference

/**
 * An update dialog on screen, so that repeated checks do not stack dialogs.
 */
private class ShownUpdateDialog(activity: Activity, dialog: AlertDialog, val forced: Boolean) {
    private val activityRef = WeakReference(activity)
    private val dialogRef = WeakReference(dialog)

    fun isShowingOn(activity: Activity): Boolean =
        activityRef.get() === activity && dialogRef.get()?.isShowing == true

    fun dismiss() {
        dialogRef.get()?.takeIf { it.isShowing }?.dismiss()
    }
}

private var shownUpdateDialog: ShownUpdateDialog? = null

/**
 * Compares the installed version with the server's: forceVersion is the lowest version name
 * still allowed, normalVersion the newest name and serverVersionCode the newest code. Below
 * forceVersion a non-cancellable dialog sends the user to the store and true is returned: the
 * caller must not go on. Otherwise, when a newer version exists, a cancellable "update
 * available" dialog is shown and false is returned. Version names that are "null", blank or not
 * numeric are ignored.
 */
fun Activity.showForcedUpdateDialog(
    forceVersion: String,
    normalVersion: String,
    serverVersionCode: Int?,
    currentVersionName: String,
    currentVersionCode: Int
): Boolean {
    val storeUrl = "market://details?id=$packageName"
    if (isVersionLower(currentVersionName, forceVersion)) {
        showRequiredUpdateDialog(this, storeUrl)
        return true
    }
    if (isVersionLower(currentVersionName, normalVersion) ||
        (serverVersionCode != null && serverVersionCode > currentVersionCode)
    ) {
        showUpdateAvailableDialog(this, storeUrl)
    }
    return false
}

/**
 * The non-cancellable update dialog, opening updateUrl.
 */
fun showForcedUpdateFirebaseDialog(activity: Activity, updateUrl: String) {
    showRequiredUpdateDialog(activity, updateUrl)
}

/**
 * True when both names are numeric dotted versions and current is below required, comparing part
 * by part (missing parts count as 0).
 */
private fun isVersionLower(current: String, required: String): Boolean {
    val currentParts = parseVersion(current) ?: return false
    val requiredParts = parseVersion(required) ?: return false
    for (i in 0 until maxOf(currentParts.size, requiredParts.size)) {
        val a = currentParts.getOrElse(i) { 0 }
        val b = requiredParts.getOrElse(i) { 0 }
        if (a != b) return a < b
    }
    return false
}

private fun parseVersion(version: String): List<Long>? {
    val text = version.trim()
    if (text.isEmpty() || text.equals("null", ignoreCase = true)) return null
    val parts = text.split(".").map { it.trim().toLongOrNull() ?: return null }
    return if (parts.isEmpty()) null else parts
}

private fun showRequiredUpdateDialog(activity: Activity, url: String) {
    if (activity.isFinishing) return
    val shown = shownUpdateDialog
    if (shown != null && shown.isShowingOn(activity)) {
        if (shown.forced) return
        // A forced update replaces an "update available" dialog.
        shown.dismiss()
    }
    val dialog = AlertDialog.Builder(activity)
        .setTitle(R.string.update_required_title)
        .setMessage(R.string.update_required_message)
        .setCancelable(false)
        .setPositiveButton(R.string.update, null)
        .create()
    dialog.setCanceledOnTouchOutside(false)
    dialog.show()
    // Set after show() so that the button does not dismiss the dialog.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { openUrl(activity, url) }
    shownUpdateDialog = ShownUpdateDialog(activity, dialog, true)
}

private fun showUpdateAvailableDialog(activity: Activity, url: String) {
    if (activity.isFinishing || shownUpdateDialog?.isShowingOn(activity) == true) return
    val dialog = AlertDialog.Builder(activity)
        .setMessage(R.string.update_available_message)
        .setCancelable(true)
        .setPositiveButton(R.string.update) { _, _ -> openUrl(activity, url) }
        .setNegativeButton(R.string.later, null)
        .create()
    dialog.show()
    shownUpdateDialog = ShownUpdateDialog(activity, dialog, false)
}

private fun openUrl(activity: Activity, url: String) {
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        Logger.e("ForceUpdate", "No app opens $url")
    }
}
