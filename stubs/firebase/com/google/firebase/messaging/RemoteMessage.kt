/*
 * Stand-in for firebase-messaging's RemoteMessage: a push and the key-value data it carries.
 */
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
