package com.elravik.utilities

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.widget.ProgressBar

/**
 * A non-cancellable dialog holding only a spinning progress bar. A null context gives a dialog
 * that never shows.
 */
class DialogIndeterminate(context: Context?) {

    private val dialog: Dialog? = context?.let { createDialog(it) }

    private fun createDialog(context: Context): Dialog {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(ProgressBar(context))
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    fun show(isLoading: Boolean) {
        val dialog = dialog ?: return
        if (isLoading) {
            // A finishing activity can no longer show windows.
            val activity = dialog.ownerActivity ?: (dialog.context as? Activity)
            if (activity?.isFinishing == true) return
            if (!dialog.isShowing) dialog.show()
        } else if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
