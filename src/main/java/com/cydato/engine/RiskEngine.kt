package com.cydato.engine

/**
 * Pure scoring and alert policy.
 *
 * Events observed on the phone (calls, money apps, bank texts, installs,
 * risky messages and links) are scored against [RiskConfig]. Most warnings
 * need a call with an unknown number on the line or just ended; a warning
 * fires only when the score reaches the configured threshold. This object has
 * no Android, storage, or network dependencies.
 */
class RiskEngine(
    private val config: RiskConfig = RiskConfig(),
    var mode: HelperMode = HelperMode.JUST_ME,
    knownCallers: Set<String> = emptySet()
) {
    /**
     * The set is copied, so markKnown and setKnown never change the set the caller passed in.
     */
    private val known = knownCallers.toMutableSet()

    /** Remember a number so later calls from it aren't treated as unknown. */
    fun markKnown(numberHash: String) { known.add(numberHash) }

    /** Reset the short-lived risky-call memory. Known numbers stay. */
    fun forgetRecentCall() {
        lastRiskyCall = null
        lastRiskyCallEndedAt = 0L
    }

    /**
     * The user said the caller asked for the action they were asked about
     * after the call. Returns the pending warning, or nothing if no question
     * is pending or the same warning already fired for that call.
     */
    fun afterCallConfirmed(now: Long): Decision {
        lastSkip = null
        // pendingAsk and pendingAskCall are always set and cleared together, so both are null or
        // both are present.
        val ask = pendingAsk ?: return Decision.NOTHING
        val call = pendingAskCall ?: return Decision.NOTHING
        pendingAsk = null
        pendingAskCall = null
        val rule = ask.ruleId ?: return Decision.NOTHING
        val key = call.callId to rule
        // fired is checked again because the same call and rule may have warned live after the
        // question was asked.
        if (key in fired) return Decision.NOTHING    // already warned for this call
        // This goes through decide with followMode on, so the helper mode applies here, unlike the
        // question itself, which is always a plain WARN.
        val decision = decide(rule, ask.score, ask.reason + " (they said the caller asked)", null)
        if (decision.action != Action.NOTHING) fired.add(key)
        return decision
    }

    /** They said that the call wasn't a stranger asking. */
    fun afterCallDenied() {
        pendingAsk = null
        pendingAskCall = null
        // Only the risky-call memory is cleared. lastEndedCall stays, so strangerConfirmed and
        // risky messages can still refer to that call.
        forgetRecentCall()
    }

    /**
     * The call this action is tied to has already ended, so instead of warning
     * now, ask the user whether the caller asked for it. Each call and rule is
     * asked about at most once, and only when the score reaches the threshold.
     */
    private fun askAfterCall(call: CallStarted, rule: RuleId, score: Int, reason: String,
                             app: String?): Decision {
        val key = call.callId to rule
        // afterAsked stops a second question. fired stops a question once a live warning was given
        // for the same call and rule.
        if (key in fired || key in afterAsked) {
            lastSkip = "already asked or warned about this call (${rule.name})"
            return Decision.NOTHING
        }
        if (score < config.warnAtScore) {
            lastSkip = "score $score is below ${config.warnAtScore}"
            return Decision.NOTHING
        }
        // The pair goes into afterAsked, not fired. It enters fired only when the user confirms.
        afterAsked.add(key)
        val ask = Decision(
            action = Action.WARN, ruleId = rule, score = score, reason = reason,
            afterCall = true, gentle = true,
            afterAsk = true, callAt = call.timeMs, askApp = app
        )
        pendingAsk = ask
        pendingAskCall = call
        return ask
    }

    /** Replace the set of known numbers. */
    fun setKnown(numberHashes: Set<String>) {
        // Replacing the numbers does not clear fired or any call state.
        known.clear(); known.addAll(numberHashes)
    }

    // Separate rate-limiting clocks for app-file warnings and red websites.
    private var lastApkWarningAt: Long = NEVER
    private var lastRedLinkAt: Long = NEVER
    /** The installer warning already fired once in the current window. */
    private var installWarned: Boolean = false

    // Transient call state.
    private var active: CallStarted? = null
    private var lastEndedCall: CallStarted? = null
    private var lastEndedCallAt: Long = 0L
    /** Last call we considered risky (unknown caller, after min duration). */
    private var lastRiskyCall: CallStarted? = null
    private var lastRiskyCallEndedAt: Long = 0L
    /** The after-call question waiting for an answer, and the call it is about. */
    private var pendingAsk: Decision? = null
    private var pendingAskCall: CallStarted? = null
    /** Call on which a risky message already alerted the helper. */
    private var messageAlertedCallId: String? = null
    /** Why the most recent event was not alert-worthy. Diagnostics only. */
    var lastSkip: String? = null
        private set
    private val longCallStarts = mutableMapOf<String, MutableList<Long>>() // number hash -> long-call start times

    // De-dup per call+rule so one scam doesn't fire the same warning repeatedly.
    private val fired = mutableSetOf<Pair<String, RuleId>>()
    // Calls on which an early money-app prompt has been shown, so a burst of
    // launches on the same call doesn't prompt repeatedly.
    private val earlyAsked = mutableSetOf<String>()
    // Calls on which a delivery code was already noted.
    private val deliveryNoted = mutableSetOf<String>()
    // (call, rule) pairs already asked about after the call, so a launch burst
    // after one call asks once.
    private val afterAsked = mutableSetOf<Pair<String, RuleId>>()

    /** Feed one observed event and get at most one decision back. */
    fun onEvent(event: Event): Decision {
        // lastSkip describes only the latest event, so it is cleared before each one.
        lastSkip = null
        return handle(event)
    }

    private fun handle(event: Event): Decision = when (event) {
        is CallStarted -> { active = event; Decision.NOTHING }
        is CallEnded -> onCallEnded(event)
        is Tick -> onTick(event.timeMs)
        is MoneyAppOpened -> onMoneyApp(event)
        is BankSmsArrived -> onBankSms(event)
        is AppInstalled -> onAppInstalled(event)
        is RiskyMessage -> onRiskyMessage(event)
        is RedLinkOpened -> onRedLinkOpened(event)
        is InstallerOpened -> onInstallerOpened(event)
        else -> Decision.NOTHING
    }

    /** The user opened a website marked as a scam. */
    private fun onRedLinkOpened(event: RedLinkOpened): Decision {
        // Before the first warning, lastRedLinkAt is NEVER, so the difference is huge and the
        // check passes. With redLinkQuietMin = 10, a second red site 9 minutes after a shown
        // warning is skipped.
        if (event.timeMs - lastRedLinkAt < minutes(config.redLinkQuietMin)) {
            lastSkip = "already told about a red website in the last ${config.redLinkQuietMin} min"
            return Decision.NOTHING
        }
        val decision = decide(
            RuleId.R7, config.points.wentAhead,
            "Opened a website marked as a scam", cardId = null
        )
        // Rate-limit only what the user actually saw: under-threshold
        // events must not swallow the next real warning.
        if (decision.action != Action.NOTHING) lastRedLinkAt = event.timeMs
        return decision
    }

    /** The user reached a package installer soon after we warned about a file. */
    private fun onInstallerOpened(event: InstallerOpened): Decision {
        val sinceWarning = event.timeMs - lastApkWarningAt
        // The window needs a real app-file warning (not NEVER). It closes after one installer
        // warning until a new app-file warning resets installWarned.
        val watching = lastApkWarningAt != NEVER &&
            sinceWarning <= minutes(config.installWatchMin) && !installWarned
        if (!watching) {
            lastSkip = "no app-file warning in the last ${config.installWatchMin} min " +
                "(or already warned about installing it)"
            return Decision.NOTHING
        }
        val decision = decide(
            RuleId.R8, config.points.wentAhead,
            "Installing an app soon after an app-file warning", cardId = null
        )
        if (decision.action != Action.NOTHING) installWarned = true
        return decision
    }

    /** A message matched a known scam pattern. */
    private fun onRiskyMessage(event: RiskyMessage): Decision {
        val call = nearUnknownCall(event.timeMs)
        // Only a live stranger call counts here. A message after the call ends can still warn the
        // user, but never involves the helper.
        val onTheLine = active?.takeIf { isStranger(it) }

        // The helper is involved only for a clear link or an app file while a
        // stranger is on the line, and only once per call.
        val followMode = onTheLine != null &&
            onTheLine.callId != messageAlertedCallId &&
            ((event.reason == RiskyReason.LINK && !event.weakLink) ||
                event.reason == RiskyReason.APK)
        val decision = decide(
            RuleId.R6, config.points.riskyMessage,
            "Message looks like a known scam (${event.reason.name.lowercase()})",
            cardId = event.cardId,
            followMode = followMode
        )
        // The call is marked only when a follow-mode warning was actually produced, so an
        // under-threshold message does not use up that call's one helper alert.
        if (followMode && decision.action != Action.NOTHING) messageAlertedCallId = onTheLine?.callId
        if (event.reason == RiskyReason.APK && decision.action != Action.NOTHING) {
            lastApkWarningAt = event.timeMs
            // A fresh app-file warning reopens the installer watch, even if an earlier one already
            // warned.
            installWarned = false
        }
        // Show right away for an app file, near a call with an unknown
        // number, or while the user is paying.
        val showNow = event.reason == RiskyReason.APK ||
            call != null ||
            event.payingNow
        return decision.copy(urgent = showNow)
    }

    /** Record call history. */
    private fun onCallEnded(event: CallEnded): Decision {
        val call = active ?: return Decision.NOTHING
        // An end event for a different call is ignored, and the current call stays active.
        if (call.callId != event.callId) return Decision.NOTHING
        val durationMs = event.timeMs - call.timeMs
        lastEndedCall = call
        lastEndedCallAt = event.timeMs

        // Remember risky recent calls for the post-call window.
        if (isStranger(call) && durationMs >= config.minUnknownCallSec * 1000) {
            lastRiskyCall = call
            lastRiskyCallEndedAt = event.timeMs
        }
        // Record long-call starts for the repeat-long-call rule (R4).
        if (isStranger(call) && durationMs >= minutes(config.repeatLongCallMin)) {
            // Start times outside the repeat window are not removed here. onTick only counts the
            // ones inside it.
            longCallStarts.getOrPut(call.numberHash) { mutableListOf() }.add(call.timeMs)
        }
        active = null
        return Decision.NOTHING
    }

    /** Long call (R4): one long call, or repeated long calls from the same unknown number. */
    private fun onTick(now: Long): Decision {
        val call = active ?: return Decision.NOTHING
        if (!isStranger(call)) return Decision.NOTHING
        val durationMs = now - call.timeMs
        val limitMin = if (call.isVideo) config.longVideoCallMin else config.longCallMin
        val score = callScore(call) + config.points.longCall
        // Both branches use R4 through decideOnce, so a call gets at most one long-call warning.
        if (durationMs >= minutes(limitMin)) {
            return decideOnce(call, RuleId.R4, score,
                "Unknown caller for ${durationMs / 60000} minutes")
        }
        if (durationMs >= minutes(config.repeatLongCallMin)) {
            // repeatWindowHours is converted to ms. For example, 24 h is 86,400,000 ms.
            val windowStart = now - config.repeatWindowHours * 3_600_000
            val earlier = (longCallStarts[call.numberHash] ?: emptyList()).count { it >= windowStart }
            // The current call is not in longCallStarts yet, because starts are recorded on
            // CallEnded, hence the +1. With repeatCount = 3, two earlier long calls in the window
            // plus this one fire.
            if (earlier + 1 >= config.repeatCount) {
                return decideOnce(call, RuleId.R4, score,
                    "Long call number ${earlier + 1} from the same unknown number in " +
                        "${config.repeatWindowHours} hours")
            }
        }
        return Decision.NOTHING
    }

    /**
     * The user confirmed that the current call, or one that just ended, is
     * with someone they don't know.
     */
    fun strangerConfirmed(now: Long): Decision {
        lastSkip = null
        var call = active?.takeIf { isStranger(it) }
        // Otherwise fall back to the last stranger call while still in the
        // post-call window.
        if (call == null) {
            val last = lastEndedCall?.takeIf {
                isStranger(it) && now - lastEndedCallAt <= minutes(config.postCallWindowMin)
            }
            call = last ?: return Decision.NOTHING
        }
        val base = callScore(call) + config.points.moneyApp
        val decision = decideOnce(call, RuleId.R1, base,
            "Opened a payment or bank app during a call with someone they don't know")
        // Mark warnings about a call that has already ended.
        return if (decision.action == Action.NOTHING || call === active) decision
        else decision.copy(afterCall = true)
    }

    /**
     * A payment or bank app opened early in a call with an unknown, not hidden
     * number, before the call is long enough to count as risky. Prompts at
     * most once per call.
     */
    private fun earlyPrompt(event: MoneyAppOpened): Decision? {
        // Hidden-identity callers get no early prompt. They are warned only once the call counts
        // as risky.
        val call = active?.takeIf { isStranger(it) && !it.identityHidden } ?: return null
        if (event.kind == MoneyAppKind.BROWSER) return null
        if (call.callId in earlyAsked || (call.callId to RuleId.R1) in fired) return null
        val score = callScore(call) + config.points.moneyApp
        // earlyAsked is recorded only when the prompt is actually returned, so a low score doesn't
        // block a later prompt.
        if (score < config.warnAtScore) return null
        earlyAsked.add(call.callId)
        // This skips decide and fired, so it is always a plain WARN, and a later R1 warning on the
        // same call can still fire.
        return Decision(
            action = Action.WARN, ruleId = RuleId.R1, score = score,
            reason = "Opened a payment or bank app early in a call with an unknown number",
            gentle = true, early = true
        )
    }

    /** Money/bank app or browser (R1) during or right after a risky call. */
    private fun onMoneyApp(event: MoneyAppOpened): Decision {
        val call = riskyCallFor(event.timeMs)
        if (call == null) {
            earlyPrompt(event)?.let { return it }
            lastSkip = whyNoRiskyCall(event.timeMs)
            return Decision.NOTHING
        }
        val bonus = if (event.kind == MoneyAppKind.BROWSER)
            config.points.browser else config.points.moneyApp
        // The call already ended: ask afterwards instead of warning now,
        // with the same score, and name the app in the question.
        if (call !== active) {
            val reason = "Opened " + (if (event.kind == MoneyAppKind.BROWSER) "a browser"
            else "a payment or bank app") + " right after a call with an unknown number"
            return askAfterCall(call, RuleId.R1, callScore(call) + bonus, reason,
                app = event.packageName)
        }
        val rule = RuleId.R1
        val reason = "Opened " + (if (event.kind == MoneyAppKind.BROWSER) "a browser"
        else "a payment or bank app") + " during a call with an unknown number"
        return decideOnce(call, rule, callScore(call) + bonus, reason)
    }

    /** Bank text (R3) during a call or a short post-call window. */
    private fun onBankSms(event: BankSmsArrived): Decision {
        // Prefer the call live right now, then a stranger call the text
        // arrived during, then (for codes) a recent risky call.
        val during = active?.takeIf { isStranger(it) }
        // The text's timestamp falls within the ended stranger call, from start to end.
        val arrivedDuring = lastEndedCall?.takeIf {
            isStranger(it) && it.timeMs <= event.timeMs && event.timeMs <= lastEndedCallAt
        }
        // Only OTP texts fall back to a recent risky call. Other bank texts after the call are
        // skipped.
        val onLine = during ?: arrivedDuring
            ?: (if (event.type == BankSmsType.OTP) riskyCallFor(event.timeMs) else null)
            ?: run {
                lastSkip = "no call with an unknown number now (a code also counts up to " +
                    "${config.postCallWindowMin} min after one of ${config.minUnknownCallSec / 60}+ min)"
                return Decision.NOTHING
            }

        // A delivery code is noted once per call.
        val brand = event.delivery
        if (brand != null) {
            // add returns false when the call is already present, so each call gets one delivery
            // note.
            if (!deliveryNoted.add(onLine.callId)) {
                lastSkip = "already noted a delivery code on this call"
                return Decision.NOTHING                    // one delivery, one note
            }
            // This bypasses decide and fired. It is always a plain WARN, with no score threshold
            // and no helper mode.
            return Decision(
                action = Action.WARN, ruleId = RuleId.R3,
                score = callScore(onLine) + config.points.bankText,
                reason = "A delivery code arrived during or just after a call with an unknown number",
                gentle = true, deliveryNote = true,
                deliveryBrand = brand.ifEmpty { null }
            )
        }

        val kindWord = when {
            // A code hidden by the phone is described that way whatever its type.
            event.hiddenByPhone -> "a code Android hid"
            else -> event.type.name.lowercase().replace('_', ' ')
        }
        // The text came after the call ended: ask afterwards instead of warning now.
        if (during == null && arrivedDuring == null) {
            return askAfterCall(onLine, RuleId.R3, config.points.bankText + callScore(onLine),
                "Bank text ($kindWord) arrived right after a call with an unknown number", app = null)
        }
        val rule = RuleId.R3
        return decideOnce(onLine, rule, config.points.bankText + callScore(onLine),
            "Bank text ($kindWord) arrived during a call with an unknown number")
            .let { d ->
                // Mark warnings about a call that has since ended.
                if (during == null && d.action != Action.NOTHING) d.copy(afterCall = true) else d
            }
    }

    /** Remote-access app (R2) during a call with an unknown number. */
    private fun onAppInstalled(event: AppInstalled): Decision {
        if (!event.isRemoteAccess) return Decision.NOTHING
        val call = active ?: return Decision.NOTHING
        // This uses isUnknown, not isStranger, so outgoing and bank-series calls count, with no
        // minimum duration.
        if (!isUnknown(call)) return Decision.NOTHING
        val rule = RuleId.R2
        return decideOnce(call, rule, callScore(call) + config.points.remoteAccess,
            "Remote-control app opened during a call with an unknown number",
            cardId = "screen-sharing")
    }

    // --- Scoring & policy ---

    /** The unknown-number call currently in play or most recently ended, or null. */
    private fun nearUnknownCall(now: Long): CallStarted? {
        active?.takeIf { isStranger(it) }?.let { return it }
        val last = lastEndedCall?.takeIf { isStranger(it) } ?: return null
        return if (now - lastEndedCallAt <= minutes(config.postCallWindowMin)) last else null
    }

    /**
     * The unknown-number call a warning may legitimately blame for `now`: the
     * live call once it has lasted the minimum time, or the most recent risky
     * call while inside the post-call window.
     */
    private fun riskyCallFor(now: Long): CallStarted? {
        // A live call that is not with a stranger does not block the fallback to a recent risky
        // call.
        active?.takeIf { isStranger(it) }?.let { live ->
            return if (now - live.timeMs >= config.minUnknownCallSec * 1000) live else null
        }
        val last = lastRiskyCall?.takeIf { isStranger(it) } ?: return null
        return if (now - lastRiskyCallEndedAt <= minutes(config.postCallWindowMin)) last else null
    }

    /** Why a money-app launch wasn't tied to a risky call. */
    private fun whyNoRiskyCall(now: Long): String {
        active?.let { live ->
            return if (!isStranger(live)) "the call on now is with a saved or known number"
            else "the call on now is under ${config.minUnknownCallSec / 60} minutes"
        }
        val last = lastRiskyCall
        if (last == null) {
            val ended = lastEndedCall
            return if (ended != null && ended.isUnknown && ended.numberHash in known)
                "the last caller was marked as known"
            else "no call with an unknown number of ${config.minUnknownCallSec / 60}+ minutes"
        }
        if (!isStranger(last)) return "the last caller was marked as known"
        return "the last unknown call ended more than ${config.postCallWindowMin} minutes ago"
    }

    private fun callScore(call: CallStarted): Int {
        var score = config.points.unknownCaller
        if (call.isInternational) score += config.points.international
        if (call.isVideo) score += config.points.video
        return score
    }

    /**
     * A number in known is never unknown, whatever the call reports.
     */
    private fun isUnknown(call: CallStarted) = call.isUnknown && call.numberHash !in known

    /**
     * An unknown number that called in. Outgoing calls and calls from a
     * bank's number series are excluded.
     */
    private fun isStranger(call: CallStarted) =
        isUnknown(call) && !call.outgoing && !call.bankSeries

    private fun decideOnce(call: CallStarted, rule: RuleId, score: Int, reason: String,
                           cardId: String? = null): Decision {
        val key = call.callId to rule
        if (key in fired) {
            lastSkip = "already warned once during this call (${rule.name})"
            return Decision.NOTHING
        }
        val d = decide(rule, score, reason, cardId)
        // The call and rule are marked fired before any hidden-identity downgrade.
        if (d.action != Action.NOTHING) fired.add(key)
        // A caller with a hidden identity only gets a plain warning, and a
        // remote-access app is then not marked as suspected.
        return if (call.identityHidden && d.action != Action.NOTHING)
            // A hidden caller never causes a helper alert, because the action is forced to WARN.
            d.copy(action = Action.WARN, gentle = rule != RuleId.R2) else d
    }

    /**
     * @param followMode when false, the user is only warned and the helper
     *   is never involved, whatever the helper mode.
     */
    private fun decide(rule: RuleId, score: Int, reason: String, cardId: String?,
                       followMode: Boolean = true): Decision {
        if (score < config.warnAtScore) {
            lastSkip = "score $score is below ${config.warnAtScore}"
            return Decision.NOTHING
        }
        val action = when {
            !followMode -> Action.WARN
            mode == HelperMode.JUST_ME -> Action.WARN
            mode == HelperMode.ASK_FIRST -> Action.ASK_TO_ALERT_HELPER
            else -> Action.WARN_AND_ALERT_HELPER
        }
        return Decision(action, rule, score, reason, cardId)
    }

    /**
     * For example, 5 minutes is 300,000 ms.
     */
    private fun minutes(min: Long) = min * 60_000

    private companion object {
        // Far enough back that every rate limiter passes on the first event,
        // but small enough that now - NEVER can never overflow a long.
        const val NEVER = Long.MIN_VALUE / 2
    }
}
