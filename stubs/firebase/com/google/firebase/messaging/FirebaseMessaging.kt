/*
 * Stand-in for Firebase Cloud Messaging (firebase-messaging), whose token needs Google Play
 * services on the device. Only the members the app calls: an install's push token, made here,
 * and the auto-init switch. Pushes reach the app's FirebaseMessagingService by a direct call.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    @Volatile
    var isAutoInitEnabled: Boolean = false

    @Volatile
    private var current: String? = null

    /** This install's push token, made on first request and kept until [deleteToken]. */
    val token: Task<String>
        get() = synchronized(this) {
            Tasks.forResult(current ?: UUID.randomUUID().toString().also { current = it })
        }

    fun deleteToken(): Task<Void> {
        synchronized(this) { current = null }
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
