/*
 * Fragment transactions, keyboard hiding and screen-size helpers. Both fragment helpers push onto
 * the same named back-stack entry and commit allowing state loss, so a call after the state is
 * saved is not rejected, but the change can be lost when the activity is restored.
 */
package com.elravik.utilities

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

object Utils {

    /**
     * Adds the fragment on top of the container's content, on the "backstack" back-stack entry
     * that back buttons pop.
     */
    fun addFragment(fragmentManager: FragmentManager, fragment: Fragment, containerId: Int, tag: String) {
        fragmentManager.beginTransaction()
            .add(containerId, fragment, tag)
            .addToBackStack(BACK_STACK_NAME)
            .commitAllowingStateLoss()
    }

    /**
     * Replaces the container's current fragments; going back pops the transaction and restores
     * them.
     */
    fun replaceFragment(fragmentManager: FragmentManager, fragment: Fragment, containerId: Int, tag: String) {
        fragmentManager.beginTransaction()
            .replace(containerId, fragment, tag)
            .addToBackStack(BACK_STACK_NAME)
            .commitAllowingStateLoss()
    }

    fun hideKeyboard(activity: Activity) {
        // With no focused view, a new unattached View has no window token, so the keyboard may
        // stay open.
        val view = activity.currentFocus ?: View(activity)
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        manager?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Screen width in pixels.
     */
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /**
     * Uses the system display density; for example, 8 dp at density 2.75 gives 22.0 px.
     */
    fun dpToPx(dp: Int): Float = dp * Resources.getSystem().displayMetrics.density

    private const val BACK_STACK_NAME = "backstack"
}
