/*
 * Static tables of exact package names, used to classify installed apps. MONEY_APPS maps each
 * package to a MoneyAppKind. The sets group package installers, remote-access and mirroring apps,
 * WhatsApp variants, call-related components and messaging apps. Everything is built once when the
 * object initializes and is read-only. An unlisted or renamed package matches nothing, and a
 * lookup in MONEY_APPS returns null for it. SELF_NAMED_APPS is a subset of MESSAGING_APPS, and
 * every MESSAGING_APPS entry has a display name in MESSAGING_APP_NAMES.
 */
package com.cydato.app

import com.cydato.engine.MoneyAppKind

/**
 * MONEY_APPS is filled with put in the order UPI, bank, browser, so a package listed in two groups
 * would keep the later kind. In the current lists each package appears only once.
 */
object AppLists {

    // ---------- money apps ----------

    /** packageName → kind. */
    val MONEY_APPS: Map<String, MoneyAppKind> = buildMap {
        // UPI & wallets
        for (p in listOf(
            "com.phonepe.app", "com.google.android.apps.nbu.paisa.user", "net.one97.paytm",
            "in.org.npci.upiapp", "com.sbi.upi", "com.hdfcbank.payzapp",
            "com.dreamplug.androidapp", "com.mobikwik_new", "com.naviapp",
            "com.freecharge.android", "money.super.payments", "com.myairtelapp",
            "indwin.c3.shareapp", "in.jfs.jiofinance", "in.gokiwi.kiwitpap",
            "com.nextbillion.groww",
        )) put(p, MoneyAppKind.UPI)
        // top banks
        for (p in listOf(
            "com.sbi.lotusintouch", "com.sbi.SBIFreedomPlus", "com.hdfcbank.android.now",
            "com.snapwork.hdfc", "com.csam.icici.bank.imobile", "com.axis.mobile",
            "com.kotak.bank.mobile", "com.msf.kbank.mobile",
            "com.kotak811mobilebankingapp.instantsavingsupiscanandpayrecharge",
            "com.Version1", "com.bankofbaroda.mconnect", "com.canarabank.mobility",
            "com.infrasoft.uboi", "com.boi.ua.android", "com.idfcfirstbank.optimus",
            "com.indusind.indie", "com.fedmobile", "com.iexceed.ib.digitalbankingprod",
            "com.centralbank.retail.omni", "com.iob.iobconnect", "com.lcode.ucomobilebanking",
            "com.bom.lifestylebanking", "com.ausmallfinancebank.amb", "com.snapwork.IDBI",
            "com.SIBMobile", "com.lcode.kblmbank", "com.rblbank.mobank",
            "com.bandhan.mBandhan", "com.dbs.in.digitalbank", "in.irisbyyes.app",
            "com.psb.omniretail", "com.equitas.elevate", "com.ujjivanbank.mobilebankingApk",
            "com.iexceed.appzillon.ippbMB", "money.jupiter",
        )) put(p, MoneyAppKind.BANK)
        // browsers
        put("com.android.chrome", MoneyAppKind.BROWSER)
        // Only these two browsers are listed, so any other browser package gets no MoneyAppKind.
        put("com.sec.android.app.sbrowser", MoneyAppKind.BROWSER)
    }

    // ---------- system components ----------
    /** The package-installer family. */
    val INSTALLERS: Set<String> = setOf(
        "com.google.android.packageinstaller", "com.android.packageinstaller",
        "com.miui.packageinstaller",
    )

    /** Remote-access / mirroring apps. */
    val REMOTE_ACCESS_APPS: Set<String> = setOf(
        "com.anydesk.anydeskandroid", "com.anydesk.adcontrol.ad1",
        "com.teamviewer.quicksupport.market", "com.teamviewer.host.market",
        "com.teamviewer.teamviewer.market.mobile", "com.carriez.flutter_hbb",
        "com.sand.airdroid", "com.sand.airmirror", "com.sand.aircast",
        "com.zoho.assist.agent", "com.zoho.assist", "com.splashtop.sos",
        "com.splashtop.remote.pad.v2", "com.splashtop.remote.business",
        "com.aomei.anyviewer", "com.apowersoft.mirror", "com.rsupport.rs.activity.rsupport",
        "com.bomgar.thinclient.android", "com.islonline.isllight.mobile.android",
        "com.koushikdutta.vysor", "com.realvnc.server", "com.realvnc.viewer.android",
        "com.iiordanov.bVNC", "com.iiordanov.freebVNC", "com.google.chromeremotedesktop",
        "com.microsoft.rdc.androidx", "com.logmein.ignitionpro.android",
        "com.parallels.client", "com.sand.airsos", "com.scrnshr.anyscrn",
        "com.remotepc.host", "com.manageengine.rap.android", "net.tsplus.remotesupport",
        "com.idrive.helpdesk.host",
    )

    /**
     * Both packages here also appear in MESSAGING_APPS, so a package can belong to several sets at
     * once, and callers may see it match more than one category.
     */
    val WHATSAPP: Set<String> = setOf("com.whatsapp", "com.whatsapp.w4b")

    /**
     * Alongside dialer apps, this set holds in-call UI packages, the telecom system package and a
     * contacts app. Membership therefore marks a call-related package, not strictly a dialer.
     */
    val DIALERS: Set<String> = setOf(
        "com.google.android.dialer", "com.android.dialer",
        "com.samsung.android.incallui", "com.samsung.android.dialer",
        "com.android.incallui", "com.android.server.telecom",
        "com.oplus.dialer", "com.coloros.incallui",
        "com.oneplus.dialer", "com.android.contacts",
        "com.vivo.incallui",
    )

    /** Messaging apps. */
    val MESSAGING_APPS: Set<String> = setOf(
        "com.google.android.apps.messaging", "com.samsung.android.messaging", "com.android.mms",
        "com.whatsapp", "com.whatsapp.w4b",
        "org.telegram.messenger", "org.thunderdog.challegram",
        "com.instagram.android", "com.facebook.orca",
        "com.truecaller", "com.microsoft.android.smsorganizer",
    )

    /**
     * The subset of [MESSAGING_APPS] kept apart as self-named apps.
     */
    val SELF_NAMED_APPS: Set<String> = setOf(
        "org.telegram.messenger", "org.thunderdog.challegram", "com.instagram.android", "com.facebook.orca",
    )

    /** UI display names for messaging apps. */
    val MESSAGING_APP_NAMES: Map<String, String> = mapOf(
        "com.google.android.apps.messaging" to "Messages",
        "com.samsung.android.messaging" to "Samsung Messages",
        "com.android.mms" to "Messages",
        "com.whatsapp" to "WhatsApp",
        "com.whatsapp.w4b" to "WhatsApp Business",
        "org.telegram.messenger" to "Telegram",
        "org.thunderdog.challegram" to "Telegram X",
        "com.instagram.android" to "Instagram",
        "com.facebook.orca" to "Messenger",
        "com.truecaller" to "Truecaller",
        "com.microsoft.android.smsorganizer" to "SMS Organizer",
    )
}
