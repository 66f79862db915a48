/*
 * Reacts only to boot-completed and own-package-replaced broadcasts. It starts WatchService,
 * logging which trigger fired, and only when Prefs reports setup done.
 */
package com.cydato.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Restarts the watchers after a reboot or an app update — but ONLY if setup was already done.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val isBoot = intent.action == Intent.ACTION_BOOT_COMPLETED
        val isUpdate = intent.action == Intent.ACTION_MY_PACKAGE_REPLACED
        if (!(isBoot || isUpdate)) return
        // Runs only if the user already finished setup.
        if (Prefs(context).setupDone) {
            RukoLog.log(if (isBoot) "BOOT_RESTART" else "UPDATE_RESTART")
            WatchService.start(context)
        }
    }
}
