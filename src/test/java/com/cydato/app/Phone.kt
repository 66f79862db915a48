package com.cydato.app

import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Process
import android.provider.ContactsContract
import android.provider.Settings
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.cydato.app.ui.MainActivity
import com.cydato.app.signals.RukoNotificationListener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The phone around the app under test: its permissions, contacts and a few shortcuts. */
object Phone {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun grant(vararg perms: Perm) = perms.forEach { perm ->
        when (perm) {
            Perm.PHONE -> shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE)
            Perm.CONTACTS -> shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS)
            Perm.NOTIFICATIONS -> {
                shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
                shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
            }
            Perm.CALL_SCREENING -> shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
            Perm.USAGE -> shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
            Perm.OVERLAY -> ShadowSettings.setCanDrawOverlays(true)
            Perm.NOTIFICATION_ACCESS -> Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
                ComponentName(app, RukoNotificationListener::class.java).flattenToString())
        }
    }

    fun grantAll() = grant(*Perm.entries.toTypedArray())

    /** The notifications the app has showing. */
    fun notifications(): List<android.app.Notification> =
        app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.notification }

    /** A phone on which setup is done and every permission granted. */
    fun setUp(helper: String? = null, number: String? = null) {
        grantAll()
        Prefs(app).apply { setupDone = true; helperName = helper; helperNumber = number }
    }

    /** A contact the contact picker hands back. */
    fun contact(name: String, number: String): Uri {
        Robolectric.setupContentProvider(Contacts::class.java, "test.contacts")
        return Uri.parse("content://test.contacts/").buildUpon().appendPath(name).appendPath(number).build()
    }

    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER))
                .apply { addRow(arrayOf(uri.pathSegments[0], uri.pathSegments[1])) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}

/** Starts the app as its launcher icon does. */
fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

/** Taps the one node showing exactly [text], scrolling to it first when it sits in a scroll. */
fun ComposeTestRule.tap(text: String) {
    sees(text)
    runCatching { onNodeWithText(text).performScrollTo() }
    onNodeWithText(text).performClick()
    waitForIdle()
}

/** Waits until some node shows [text]. */
fun ComposeTestRule.sees(text: String, substring: Boolean = false, timeoutMs: Long = 5_000) =
    waitUntil(timeoutMs) { settled(); onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * Hands state written outside a composition (by a callback on the main thread) to the screens, as
 * Android's frame loop does; under Robolectric that loop is bound to the first test's main thread.
 */
fun settled() = Snapshot.sendApplyNotifications()

/**
 * Runs [action], then waits for the work on another thread it starts, which ends by logging
 * [line]: the main thread's queue and clock run on, but the screen is not asked to settle until
 * the line is logged.
 */
fun ComposeTestRule.awaitLog(line: String, action: () -> Unit) {
    fun count() = RukoLog.recent(200).count { line in it }
    val before = count()
    action()
    settled()
    waitForIdle()
    val end = System.currentTimeMillis() + 30_000
    while (count() == before && System.currentTimeMillis() < end) {
        Thread.sleep(50)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
    }
    settled()
}
