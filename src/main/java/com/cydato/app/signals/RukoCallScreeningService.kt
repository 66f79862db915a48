package com.cydato.app.signals

import android.content.Context
import android.telecom.Call
import android.telecom.CallScreeningService
import com.cydato.app.AppLanguage
import com.cydato.app.RukoLog

/**
 * Call screening: records caller signals for the incoming call and always
 * lets the call through.
 *
 * A call is only note-worthy when it is from someone not in the user's contacts.
 */
class RukoCallScreeningService : CallScreeningService() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    override fun onScreenCall(callDetails: Call.Details) {
        // Extract only the sender IDENTITY. The number is never stored — only a hash
        // plus the unknown/international booleans (computed against the local, on-device address book).
        val number = callDetails.handle?.schemeSpecificPart ?: ""
        // A call with no handle gives an empty number, which isSaved rejects, so it is counted as
        // unknown.
        val info = PhoneNumbers.describe(this, number, System.currentTimeMillis())
        CallState.lastIncoming = info
        // Forensics flag only — carries no identity or timing.
        RukoLog.log("CALL_INCOMING unknown=${info.isUnknown} intl=${info.isInternational}")
        // We only screen; never reject a call.
        respondToCall(callDetails, CallResponse.Builder().build())
    }
}
