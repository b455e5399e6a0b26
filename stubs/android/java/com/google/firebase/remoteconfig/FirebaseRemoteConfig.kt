// Stand-in for Firebase Remote Config: fetch succeeds with nothing fetched, so every key keeps its
// built-in default (false / "").
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {

    fun fetch(cacheExpirationSeconds: Long): Task<Void> = Tasks.forResult<Void>(null)

    /** Nothing was fetched, so nothing new becomes active. */
    fun activate(): Task<Boolean> = Tasks.forResult(false)

    fun getBoolean(key: String): Boolean = false

    fun getString(key: String): String = ""

    companion object {
        private val INSTANCE = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = INSTANCE
    }
}
