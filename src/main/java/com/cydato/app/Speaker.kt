package com.cydato.app

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Text-to-speech safety speaker. Engines don't reliably have offline voices for every
 * language, so we look at the installed voices and pick the best one for the language.
 * When a language can't be spoken, we speak the ENGLISH phrase instead, and log it.
 */
object Speaker {
    private var tts: TextToSpeech? = null
    private var ready = false
    private var pending: Pair<String, String?>? = null
    // The chosen voice needs network (no usable offline voice was found).
    private var voiceNeedsNetwork = false
    // The voice picked in pickVoice, re-asserted before speaking.
    private var chosenVoice: android.speech.tts.Voice? = null
    // A known-good offline English voice, used when the language isn't reachable.
    private var englishVoice: android.speech.tts.Voice? = null

    /** False when the engine reported missing data or no support for the user's language. */
    var hasVoiceForLanguage = true
        private set

    /**
     * Creates the engine early without queuing any alert.
     */
    fun warmUp(context: Context) {
        if (tts == null) speak(context, "")
    }

    fun speak(context: Context, text: String, english: String? = null) {
        // Only warm-up (text empty) may no-op once initialized — a real alert must always
        // be queued even if init hasn't finished, or the very first alert after launch dies.
        if (text.isEmpty() && tts != null) return

        val engine = tts
        if (engine != null && ready) {
            say(engine, text, english)
            return
        }

        // Engine not ready yet: QUEUE this alert instead of dropping it.
        pending = if (text.isEmpty()) null else (text to english)
        // An engine object exists but init hasn't called back yet; the callback will speak
        // whatever is pending then.
        if (engine != null) return  // init already in progress on the existing object

        // Set before the engine exists so online() in say() always has a context, including for
        // the queued alert.
        appContext = context.applicationContext
        // Read now, so the long-lived engine's listener holds no Activity.
        val locale = context.resources.configuration.locales[0] ?: Locale.ENGLISH
        tts = newEngine(context) { status ->
            if (status != TextToSpeech.SUCCESS) {
                RukoLog.log("TTS_UNAVAILABLE")
                // Dropped, so the next alert builds a new engine instead of waiting on this one.
                tts?.shutdown()
                tts = null
                return@newEngine
            }
            val r = tts?.setLanguage(locale)
            hasVoiceForLanguage = (r != TextToSpeech.LANG_MISSING_DATA &&
                r != TextToSpeech.LANG_NOT_SUPPORTED)
            if (!hasVoiceForLanguage) {
                RukoLog.log("TTS_NO_VOICE lang=${locale.language}")
                tts?.language = Locale.ENGLISH
            }
            // Pick the best installed voice, preferring offline ones.
            tts?.let { pickVoice(it, if (hasVoiceForLanguage) locale else Locale.ENGLISH) }
            ready = true
            // Runs once, after the voice is picked, so the queued alert uses the chosen voice and
            // rate.
            pending?.let { (t, e) -> tts?.let { say(it, t, e) } }
            pending = null
        }
    }

    /** True if the voice's locale is Indian ("IN" or "IND"). */
    private fun indian(v: android.speech.tts.Voice) = v.locale.country == "IN" || v.locale.country == "IND"

    /** Engines often report 2-letter ("en") while a voice reports 3-letter ("eng") — match both. */
    private fun speaks(v: android.speech.tts.Voice, lang: String): Boolean {
        if (v.locale.language == lang) return true
        return runCatching {
            // isO3Language throws when there is no three-letter code; that counts as no match.
            v.locale.isO3Language == java.util.Locale(lang).isO3Language
        }.getOrDefault(false)
    }

    private fun pickVoice(engine: TextToSpeech, locale: Locale) {
        // A throwing or null voice set becomes empty, so best is null and the engine keeps the
        // voice setLanguage gave it.
        val voices = runCatching { engine.voices }.getOrNull() ?: emptySet()
        val lang = locale.language

        // Indian-country voices first, then higher quality, then lower latency. For example, an IN
        // voice with quality 300 beats a US voice with quality 400.
        val order = compareByDescending<android.speech.tts.Voice> { indian(it) }
            .thenByDescending { it.quality }
            .thenBy { it.latency }
        // Matches the language; network voices are only a last resort.
        // say() falls back to English for them when actually offline.
        val local = voices.filter { speaks(it, lang) &&
            !it.isNetworkConnectionRequired && !it.features.contains("notInstalled") }
        val online = voices.filter { speaks(it, lang) && it.isNetworkConnectionRequired }

        // A matching offline voice always wins; a network voice is used only when no offline one
        // exists.
        val best = local.sortedWith(order).firstOrNull() ?: online.sortedWith(order).firstOrNull()
        voiceNeedsNetwork = best?.isNetworkConnectionRequired == true
        chosenVoice = best

        // A dependable, known-good English voice to fall back on (offline only).
        englishVoice = voices.filter {
            speaks(it, "en") && !it.isNetworkConnectionRequired && !it.features.contains("notInstalled")
        }.sortedWith(order).firstOrNull()

        if (best != null) runCatching { engine.voice = best }
        engine.setSpeechRate(0.90f)
        engine.setPitch(0.95f)

        RukoLog.log(
            "TTS_VOICE engine=${runCatching { engine.defaultEngine }.getOrNull()} lang=$lang " +
            "offline=${local.size} of ${voices.count { speaks(it, lang) }} " +
            "chosen=${best?.name} quality=${best?.quality} country=${best?.locale?.country}"
        )
        // Dump up to 12 usable offline voices so we can verify what the device has.
        local.take(12).forEach { v ->
            RukoLog.log("TTS_VOICE_OPTION ${v.name} q=${v.quality} lat=${v.latency} ${v.locale}")
        }
        // Show, for each language we care about, the best offline voice available and
        // how many online-only voices exist — proves install state in the log.
        for (l in AppLanguage.SHIPPED.map { it.code }) {
            val off = voices.filter { speaks(it, l) &&
                !it.isNetworkConnectionRequired && !it.features.contains("notInstalled") }
            val net = voices.count { speaks(it, l) && it.isNetworkConnectionRequired }
            // Ascending compareBy with max picks Indian first, then the highest quality; latency
            // is not considered here, unlike in order.
            val best = off.maxWithOrNull(compareBy({ indian(it) }, { it.quality }))
            RukoLog.log("TTS_LANG $l offline=${off.size} online_only=$net best=${best?.name} q=${best?.quality}")
        }
    }

    private fun say(engine: TextToSpeech, text: String, english: String?) {
        // If the chosen voice needs network AND we're offline, fall back to the ENGLISH
        // phrase in a known-good offline English voice.
        val networkDown = voiceNeedsNetwork && !online()
        // Needs both a network-only voice and no internet; without an English phrase it falls
        // through and tries the chosen voice anyway.
        if (networkDown && english != null) {
            // Re-assert the English voice right before speaking — if anything swapped the
            // engine's active voice, this guarantees we say English with an English voice.
            englishVoice?.let { v -> runCatching { engine.voice = v } }
            engine.speak(english, TextToSpeech.QUEUE_FLUSH, null, "ruko")
            RukoLog.log("TTS_ENGLISH_FALLBACK (no offline voice, no internet)")
            return
        }
        // Re-assert our chosen voice before speaking, in case the engine's active voice changed.
        if (voiceNeedsNetwork) {
            chosenVoice?.let { v ->
                if (engine.voice != v) runCatching { engine.voice = v }
            }
        }
        // When the language is unsupported and no English phrase was given, nothing is spoken.
        val out = (if (hasVoiceForLanguage) text else (english ?: return))
        engine.speak(out, TextToSpeech.QUEUE_FLUSH, null, "ruko")
    }

    private fun online(): Boolean {
        // No context, no active network or no capabilities all count as offline.
        val ctx = appContext ?: return false
        val cm = ctx.getSystemService(android.net.ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private var appContext: Context? = null

    /**
     * Probe whether the engine has an OFFLINE voice for [lang] (e.g. "ta") on a throwaway
     * engine. Returns via [onResult] on the main thread. Result is null if the engine never
     * came up or the check failed.
     */
    fun checkOfflineVoice(context: Context, lang: String, onResult: (Boolean?) -> Unit) {
        val main = android.os.Handler(android.os.Looper.getMainLooper())
        // Declared before assignment so the init callback can refer to its own engine.
        var probe: TextToSpeech? = null
        probe = newEngine(context) { status ->
            val offline = if (status != TextToSpeech.SUCCESS) null else runCatching {
                val vs = probe?.voices ?: emptySet()
                val forLang = vs.filter { speaks(it, lang) }
                RukoLog.log(
                    "TTS_CHECK lang=$lang engine=${probe?.defaultEngine} voices=${vs.size} for_lang=${forLang.size} " +
                    "offline=${forLang.count { !it.isNetworkConnectionRequired }} " +
                    "not_installed=${forLang.count { it.features.contains("notInstalled") }} " +
                    "available=${probe?.isLanguageAvailable(Locale(lang))}"
                )
                forLang.any { !it.isNetworkConnectionRequired && !it.features.contains("notInstalled") }
            }.getOrNull()
            // The probe is separate from tts, so shutting it down leaves the main speaker
            // untouched.
            probe?.shutdown()
            // The result is delivered through the main looper whatever thread the init callback
            // ran on.
            main.post { onResult(offline) }
        }
    }

    /** Intent to open the Google TTS voice installer (falls back to the generic installer intent). */
    fun installVoiceIntent(context: Context): android.content.Intent {
        val base = android.content.Intent("android.speech.tts.engine.INSTALL_TTS_DATA")
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        val googleInstaller = android.content.Intent(base)
            .setPackage(GOOGLE_TTS)
        return if (googleInstaller.resolveActivity(context.packageManager) != null) googleInstaller else base
    }

    // Prefer the Google TTS engine when it is installed.
    private const val GOOGLE_TTS = "com.google.android.tts"

    private fun newEngine(context: Context, onInit: TextToSpeech.OnInitListener): TextToSpeech {
        val app = context.applicationContext
        // A failed package query is treated as Google TTS not installed.
        val googleInstalled = runCatching {
            app.packageManager
                .queryIntentServices(android.content.Intent("android.intent.action.TTS_SERVICE"), 0)
                .any { it.serviceInfo.packageName == GOOGLE_TTS }
        }.getOrDefault(false)
        // The application context is used because this object outlives any Activity.
        return if (googleInstalled) TextToSpeech(app, onInit, GOOGLE_TTS)
        else TextToSpeech(app, onInit)
    }

    fun stop() { tts?.stop() }

    fun reset() {
        tts?.shutdown()
        tts = null
        // With ready false and tts null, the next speak() builds a new engine and picks the voice
        // again.
        ready = false
        pending = null
        hasVoiceForLanguage = true
    }
}
