// Stand-in for Firebase's FirebaseInstanceId: the token is a random UUID made once per install and
// kept in this stand-in's own SharedPreferences file; no server is called.
package com.google.firebase.iid

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseInstanceId private constructor() {

    /** Fails when FirebaseApp.initializeApp has not been called. */
    fun getInstanceId(): Task<InstanceIdResult> {
        val app = FirebaseApp.defaultApp
            ?: return Tasks.forException(IllegalStateException("Default FirebaseApp is not initialized"))
        val prefs = app.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val token = synchronized(this) {
            prefs.getString(KEY_TOKEN, null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString(KEY_TOKEN, it).apply()
            }
        }
        return Tasks.forResult(Result(token))
    }

    private class Result(override val token: String) : InstanceIdResult

    companion object {
        private const val PREFS_NAME = "firebase_instance_id_stand_in"
        private const val KEY_TOKEN = "token"
        private val INSTANCE = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = INSTANCE
    }
}
