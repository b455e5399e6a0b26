/*
 * Reads a force-update flag, a required version code and a store URL from Firebase Remote Config.
 * It calls the listener with the URL when the flag is set and the installed version code differs
 * from the required one. Callers start with with(context), can attach a listener, and then call
 * check on the builder to build and run the checker in one step. check reads only the values
 * already active in Remote Config and starts no fetch itself.
 */
package com.elravik.customer.utils

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class ForceUpdateChecker(
    private val context: Context,
    private val onUpdateNeededListener: OnUpdateNeededListener?
) {
    companion object {
        private val TAG = ForceUpdateChecker::class.java.simpleName
        val KEY_UPDATE_REQUIRED = "force_update_required"
        val KEY_CURRENT_VERSION_CODE = "force_update_current_version_code"
        val KEY_UPDATE_URL = "force_update_store_url"

        fun with(context: Context): Builder {
            return Builder(context)
        }
    }


    interface OnUpdateNeededListener {
        fun onUpdateNeeded(updateUrl: String)
    }

    fun check() {
        val instance = FirebaseRemoteConfig.getInstance()
        val isUpdateRequired: Boolean = instance.getBoolean(KEY_UPDATE_REQUIRED)


        if (isUpdateRequired) {
            val currentVersionCode: String = instance.getString(KEY_CURRENT_VERSION_CODE)
            val url: String = instance.getString(KEY_UPDATE_URL)
            // Version code of this build, as the package manager reports it
            val installedVersionCode:Int = context.packageManager.getPackageInfo(context.packageName, 0).versionCode

            // Any mismatch calls the listener, not only an older build: required "42" against
            // installed 43 also triggers it. A value that is not an integer makes toInt throw.
            if (currentVersionCode.toInt() != installedVersionCode)
                // With no listener attached, the check has no effect.
                onUpdateNeededListener?.onUpdateNeeded(url)
        }
    }


    class Builder(private val context: Context) {

        var onUpdateNeededListener: OnUpdateNeededListener? = null

        fun onUpdateNeeded(onUpdateNeededListener: OnUpdateNeededListener): Builder {
            this.onUpdateNeededListener = onUpdateNeededListener
            return this
        }


        fun build(): ForceUpdateChecker {
            return ForceUpdateChecker(context, onUpdateNeededListener)
        }

        /**
         * Same as build() followed by check(); it returns the checker so the caller can keep it.
         */
        fun check(): ForceUpdateChecker {
            val forceUpdateChecker = build()
            forceUpdateChecker.check()

            return forceUpdateChecker
        }
    }

}
