/*
 * Builds OK/cancel alert dialogs through a single shared instance and passes the button clicks to
 * an OnOkCancelDialogListener.
 */
package com.elravik.utilities

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

class AlertDialogUtil private constructor() {

    companion object {
        private val instance = AlertDialogUtil()

        @JvmStatic
        fun getInstance(): AlertDialogUtil = instance
    }

    /**
     * Called only from the button click handlers. A back press or an outside tap on a cancelable
     * dialog calls neither method.
     */
    interface OnOkCancelDialogListener {
        fun onOkButtonClicked()

        fun onCancelButtonClicked()
    }

    /**
     * Builds (without showing) a dialog with an OK button and, unless cancelRes is 0, a cancel
     * button. A titleRes of 0 means no title.
     */
    fun createOkCancelDialog(
        context: Context?,
        @StringRes titleRes: Int,
        @StringRes messageRes: Int,
        @StringRes okRes: Int,
        @StringRes cancelRes: Int,
        cancelable: Boolean,
        listener: OnOkCancelDialogListener
    ): AlertDialog {
        // A null context throws IllegalArgumentException with this message instead of failing
        // inside the builder.
        val builder = AlertDialog.Builder(requireNotNull(context) { "createOkCancelDialog needs a context" })
        if (titleRes != 0) builder.setTitle(titleRes)
        builder.setMessage(messageRes)
        builder.setCancelable(cancelable)
        builder.setPositiveButton(okRes) { _, _ -> listener.onOkButtonClicked() }
        if (cancelRes != 0) {
            builder.setNegativeButton(cancelRes) { _, _ -> listener.onCancelButtonClicked() }
        }
        // create() only builds the dialog, so the caller must call show(). Either button also
        // dismisses the dialog.
        return builder.create()
    }
}
