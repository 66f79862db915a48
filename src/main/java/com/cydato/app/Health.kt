package com.cydato.app

import android.Manifest
import android.app.AppOpsManager
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Which of Ruko's permissions are granted, and so whether protection is on. */
object Health {

    fun isOn(context: Context, perm: Perm): Boolean = when (perm) {
        Perm.PHONE -> granted(context, Manifest.permission.READ_PHONE_STATE)
        Perm.CONTACTS -> granted(context, Manifest.permission.READ_CONTACTS)
        Perm.NOTIFICATIONS -> NotificationManagerCompat.from(context).areNotificationsEnabled()
        Perm.CALL_SCREENING -> Build.VERSION.SDK_INT >= 29 &&
            context.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true
        Perm.USAGE -> context.getSystemService(AppOpsManager::class.java)?.let {
            if (Build.VERSION.SDK_INT >= 29) it.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
            else @Suppress("DEPRECATION") it.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } == AppOpsManager.MODE_ALLOWED
        Perm.OVERLAY -> Settings.canDrawOverlays(context)
        Perm.NOTIFICATION_ACCESS -> context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context)
    }

    /** The shipped permissions up to [level] that are not granted. */
    fun missing(context: Context, level: Level): List<Perm> =
        Perm.shipped.filter { it.level <= level && !isOn(context, it) }

    /** Protection is on when every basic permission is granted. */
    fun protectionOn(context: Context): Boolean = missing(context, Level.BASIC).isEmpty()

    /** Truecaller also screens calls, and only one app can hold that role. */
    fun truecallerInstalled(context: Context): Boolean =
        runCatching { context.packageManager.getPackageInfo("com.truecaller", 0) }.isSuccess

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
