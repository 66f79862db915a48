/*
 * Plain JVM tests of the engine package. RiskEngine gets call, money-app, bank-SMS, tick and
 * risky-message events in time order. The engine keeps state between onEvent calls, such as the
 * call in progress and warnings already given. Because of this, every test builds a new engine and
 * the order of events matters. LinkReader and LinkChecker are checked on URL shapes and look-alike
 * bank hosts. MessageChecker is checked on sender names and SMS text, and on how toEvent turns a
 * result into an engine event or null. Feeds is checked on signature verification and parsing of a
 * signed feed.
 */
package com.cydato.engine

import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineTest {
    /**
     * One minute in milliseconds. Event times are counted from a call that starts at 0.
     */
    private val min = 60_000L

    /**
     * Builds the start of call id at time at from the caller whose hash is hash. The defaults "c1"
     * and "h1" are the id that CallEnded refers to and the hash that knownCallers uses to make the
     * caller known.
     */
    private fun strangerCall(at: Long, id: String = "c1", hash: String = "h1") =
        CallStarted(id, CallKind.PHONE, false, true, false, hash, at)

    @Test fun moneyAppDuringACallWithAStrangerWarns() {
        val engine = RiskEngine(mode = HelperMode.ASK_FIRST)
        engine.onEvent(strangerCall(0))
        // A money app opened three minutes into the stranger's call, in ASK_FIRST mode, gives rule
        // R1 and an offer to alert the helper.
        val d = engine.onEvent(MoneyAppOpened("net.one97.paytm", MoneyAppKind.UPI, 3 * min))
        assertEquals(Action.ASK_TO_ALERT_HELPER, d.action)
        assertEquals(RuleId.R1, d.ruleId)
        // The same call warns once.
        assertEquals(Action.NOTHING, engine.onEvent(MoneyAppOpened("net.one97.paytm", MoneyAppKind.UPI, 4 * min)).action)
    }

    @Test fun aKnownCallerOrAShortCallDoesNotWarn() {
        // The known set holds "h1", the same hash the call is made with, so this caller is no
        // stranger.
        val known = RiskEngine(knownCallers = setOf("h1"))
        known.onEvent(strangerCall(0))
        assertEquals(Action.NOTHING, known.onEvent(MoneyAppOpened("p", MoneyAppKind.UPI, 3 * min)).action)
        // Early in the call: one gentle early prompt, not a rule warning.
        val early = RiskEngine()
        early.onEvent(strangerCall(0))
        // 30 000 ms is 30 s into the call, well short of the three minutes used above. This gives
        // the early, gentle prompt. A second open at 40 s gives nothing, so there is one such
        // prompt per call.
        val d = early.onEvent(MoneyAppOpened("p", MoneyAppKind.BANK, 30_000))
        assertTrue(d.early && d.gentle)
        assertEquals(Action.NOTHING, early.onEvent(MoneyAppOpened("p", MoneyAppKind.BANK, 40_000)).action)
    }

    @Test fun aMoneyAppAfterTheCallAsksAndTheAnswerDecides() {
        val engine = RiskEngine(mode = HelperMode.AUTO)
        engine.onEvent(strangerCall(0))
        // The call ends at minute 3 and the money app opens one minute later. This gives a
        // question rather than a decision. askApp keeps the app's package and callAt keeps the
        // call's start, 0. Confirming at minute 5 in AUTO mode then warns and alerts the helper.
        engine.onEvent(CallEnded("c1", 3 * min))
        val ask = engine.onEvent(MoneyAppOpened("com.phonepe.app", MoneyAppKind.UPI, 4 * min))
        assertTrue(ask.afterAsk && ask.afterCall)
        assertEquals("com.phonepe.app", ask.askApp)
        assertEquals(0L, ask.callAt)
        assertEquals(Action.WARN_AND_ALERT_HELPER, engine.afterCallConfirmed(5 * min).action)
        // Past the post-call window nothing is blamed on that call.
        assertEquals(Action.NOTHING, engine.onEvent(MoneyAppOpened("p", MoneyAppKind.UPI, 30 * min)).action)
    }

    @Test fun aDeliveryCodeDuringAStrangerCallIsANote() {
        val engine = RiskEngine()
        engine.onEvent(strangerCall(0))
        // The same OTP event gives a delivery note that carries the brand when a delivery name is
        // given. It gives rule R3 when it is given without one and with hiddenByPhone set.
        val d = engine.onEvent(BankSmsArrived(BankSmsType.OTP, true, min, delivery = "Amazon"))
        assertTrue(d.deliveryNote)
        assertEquals("Amazon", d.deliveryBrand)
        val otp = RiskEngine()
        otp.onEvent(strangerCall(0))
        assertEquals(RuleId.R3, otp.onEvent(BankSmsArrived(BankSmsType.OTP, false, min, hiddenByPhone = true)).ruleId)
    }

    @Test fun aLongCallAndARiskyMessageDuringACall() {
        val engine = RiskEngine()
        engine.onEvent(strangerCall(0))
        // No warning at 20 minutes but R4 at 46, so the long-call limit lies somewhere between
        // those two times.
        assertEquals(Action.NOTHING, engine.onEvent(Tick(20 * min)).action)
        assertEquals(RuleId.R4, engine.onEvent(Tick(46 * min)).ruleId)
        // A link message one minute later, still during the call, gives R6 marked urgent.
        val msg = engine.onEvent(RiskyMessage(RiskyReason.LINK, "kyc-update", 47 * min))
        assertEquals(RuleId.R6, msg.ruleId)
        assertTrue(msg.urgent)
    }

    @Test fun lookAlikeBankLinksAreRedAndTheBanksOwnSiteIsNot() {
        val checker = LinkChecker()
        // The bank's name in a host under .top is RED and names SBI as the brand. The bank's own
        // hosts under .sbi and .co.in give NONE.
        val fake = checker.check("http://sbi-kyc-update.top/login")!!
        assertEquals(LinkLevel.RED, fake.level)
        assertEquals("SBI", fake.brand)
        assertEquals(LinkLevel.NONE, checker.check("https://www.onlinesbi.sbi/")!!.level)
        assertEquals(LinkLevel.NONE, checker.check("https://sbi.co.in/web/personal-banking")!!.level)
        // A zero in place of the letter o and an .xyz host still count as a look-alike.
        assertEquals(LinkLevel.RED, checker.check("https://0nlinesbi-secure.xyz")!!.level)
        assertEquals(LinkSign.BANK_IN_LOOKALIKE, checker.check("https://sbi.bankin-verify.com")!!.sign)
    }

    @Test fun linkSignsFromTheAddressShape() {
        val checker = LinkChecker()
        // An address without a scheme is still read; a shortener host gives SHORT_LINK.
        assertEquals(LinkSign.SHORT_LINK, checker.check("bit.ly/3abcd")!!.sign)
        assertEquals(LinkSign.APP_FILE, checker.check("https://files.example.com/invite.apk")!!.sign)
        assertEquals(LinkSign.IP_ADDRESS, checker.check("http://45.12.9.1/pay")!!.sign)
        assertEquals(LinkLevel.NONE, checker.check("http://192.168.1.1/")!!.level)
        // In URL syntax the part before @ is user info, so the real host is evil.example and not
        // the bank's.
        assertEquals(LinkSign.ADDRESS_TRICK, checker.check("https://www.sbi.co.in@evil.example/")!!.sign)
        assertEquals(LinkSign.NOT_A_PAGE, checker.check("javascript:alert(1)")!!.sign)
        assertEquals(LinkLevel.NONE, checker.check("https://www.wikipedia.org/")!!.level)
    }

    @Test fun theReaderFindsBareAndWrappedLinks() {
        val found = LinkReader.findAll("Visit sbi-kyc-update.top/login. Or mail me at a@b.com, pay 1.50 now")
        assertEquals(listOf("sbi-kyc-update.top"), found.map { it.host })
        // The Google redirect wraps the real target in its percent-encoded q parameter. inner is
        // that target read again, here on evil-refund.xyz.
        val wrapped = LinkReader.read("https://www.google.com/url?q=https%3A%2F%2Fevil-refund.xyz%2Fa&sa=D")!!
        assertEquals("evil-refund.xyz", wrapped.inner!!.host)
        // Worked number: 0x7f is 127 in hex, and a last part of 1 fills the remaining three bytes.
        // So 0x7f.1 reads as the IPv4 address 127.0.0.1.
        assertEquals("127.0.0.1", LinkReader.read("http://0x7f.1/")!!.host)
        // The suffix is github.io, not io, and such a host counts as on a hosting service.
        assertEquals("github.io", LinkReader.read("https://someone.github.io/x")!!.suffix)
        assertTrue(LinkReader.read("https://someone.github.io/x")!!.onHosting)
    }

    @Test fun aKycScamTextWithALinkIsRiskyAndAnOrdinaryOneIsClean() {
        val checker = MessageChecker()
        val scam = checker.check("VM-SBIOFF", "Dear customer your SBI KYC expires today, update now at http://sbi-kyc-update.top or your account will be blocked")
        assertEquals(RiskyReason.LINK, scam.risky)
        assertEquals("kyc-update", scam.cardId)
        // A risky result becomes a RiskyMessage for the engine. A clean one gives no event at all
        // (null), so nothing reaches RiskEngine.
        assertTrue(checker.toEvent(scam, 1, "x", "s") is RiskyMessage)
        val fine = checker.check("Asha", "Reached home, will call you after dinner")
        assertNull(fine.risky)
        assertNull(checker.toEvent(fine, 1, "Reached home", "Asha"))
    }

    @Test fun senderAndBankTextRules() {
        val checker = MessageChecker()
        // Registered senders have a two-letter prefix and a name, with an optional suffix; a phone
        // number is not one.
        assertTrue(MessageChecker.isRegisteredSender("AX-HDFCBK-S"))
        assertFalse(MessageChecker.isRegisteredSender("+91 98765 43210"))
        // A sender one letter off HDFCBK, with blocking and KYC text, gives FAKE_BANK_SENDER.
        val fake = checker.check("VM-HDFCBX", "Dear HDFC Bank customer, your account will be blocked today. Verify your KYC by calling 9876543210")
        assertEquals(RiskyReason.FAKE_BANK_SENDER, fake.risky)
        val otp = checker.check("AX-AMAZON", "Your Amazon delivery OTP is 482913. Share it with the delivery agent only.")
        // A delivery OTP becomes BankSmsArrived of type OTP with the brand Amazon. This is the
        // event that gives the delivery note in the engine test.
        val ev = checker.toEvent(otp, 5, "Your Amazon delivery OTP is 482913. Share it with the delivery agent only.", "AX-AMAZON") as BankSmsArrived
        assertEquals(BankSmsType.OTP, ev.type)
        assertEquals("Amazon", ev.delivery)
        // A scam warning is advice, not a scam.
        assertNull(checker.check("Bank", "Beware of fraudsters: SBI never asks for your OTP. Never share your OTP with anyone.").risky)
        // Either outcome passes: a note about money to a stranger, or any risky reason.
        assertTrue(checker.check("Ravi", "Beta new number, accident ho gaya, send 5000 to this upi ravi@ybl, don't tell papa", kind = SenderKind.UNKNOWN).let { it.strangerMoneyNote || it.risky != null })
        // A file name ending in .apk in the text gives APK, whoever the sender is.
        assertEquals(RiskyReason.APK, checker.check("Friend", "\uD83D\uDCC4 Wedding_Invitation.apk (4 MB)").risky)
    }

    @Test fun talkOfFraudstersDoesNotCoverAnAskOrAnUntrustedSite() {
        val checker = MessageChecker()
        // Warning words in the text do not cancel an ask to share the OTP from a look-alike
        // sender.
        assertEquals(RiskyReason.FAKE_BANK_SENDER, checker.check("VM-HDFCBX",
            "Dear HDFC Bank customer, fraudsters are active. Share the OTP you receive with our officer to secure your account.").risky)
        // Warning words also do not cancel a link to an untrusted site; the pib.gov.in mention
        // does not clear it either.
        assertEquals(RiskyReason.LINK, checker.check("Ravi", "Beware of fraudsters, check pib.gov.in or claim your refund at sbi-refund.top.").risky)
    }

    @Test fun theRupeeSignAfterASpaceTrafficPoliceAndAThreatWithDont() {
        val checker = MessageChecker()
        // A rupee sign followed by a space before the amount is still read as money.
        assertEquals("task-job", checker.check("Ravi", "Like YouTube videos for ₹ 150 each, work from home today").cardId)
        assertEquals("sextortion", checker.check("Ravi", "I have your video, it will go viral, send ₹ 5000").cardId)
        assertEquals("e-challan", SenderNames.claimedOrg("this is calling from traffic police, your challan is pending")?.card)
        assertEquals("digital-arrest", SenderNames.claimedOrg("this is calling from mumbai police")?.card)
        assertTrue(ScamIntent.moneyOrCodeAsk("if you don't pay 50,000 today you will be arrested"))
        // The ask is found in mixed Hindi and English too.
        assertTrue(ScamIntent.moneyOrCodeAsk("cbi officer: 50,000 nahi bheje to arrest hoga"))
    }

    @Test fun theUsersOwnMarksDecide() {
        // PersonalMarks takes lambdas: scamSenderCard maps a sender to a card, and notScam(sender,
        // card) clears a match. An isTrusted that always answers true silences even the look-alike
        // bank text.
        val marked = MessageChecker(answers = PersonalMarks(scamSenderCard = { if (it == "Rahul") "task-job" else null }))
        assertEquals("task-job", marked.check("Rahul", "hello, how are you").cardId)
        val notScam = MessageChecker(answers = PersonalMarks(notScam = { _, card -> card == "kyc-update" }))
        assertNull(notScam.check("VM-SBIOFF", "Dear customer your SBI KYC expires today, update now at http://sbi-kyc-update.top").risky)
        val trusted = MessageChecker(isTrusted = { true })
        assertNull(trusted.check("VM-HDFCBX", "Dear HDFC Bank customer, your account will be blocked today. Verify your KYC by calling 9876543210").risky)
    }

    @Test fun aSignedFeedVerifiesAndParsesAndAChangedByteFails() {
        // A fresh P-256 key pair on every run. The public key goes into PEM form as MIME Base64 of
        // its X.509 encoding between BEGIN and END lines.
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.public.encoded) + "\n-----END PUBLIC KEY-----\n"
        val feed = """{"format":1,"sequence":7,"cards":[{"id":"new-card","status":"approved","name":{"en":"New"},
            "they_say":{},"they_ask":{},"red_flag":{},"do":{},"sources":[{"name":"PIB","url":"https://pib.gov.in/x"}]},
            {"id":"bad","status":"approved","name":{},"they_say":{},"they_ask":{},"red_flag":{},"do":{},"sources":[{"name":"x","url":"https://evil.example/"}]}],
            "detection":{"phrases":[{"text":"new scam words","card":"new-card","weight":2}],"tunnels":["tunnel.example"]}}""".toByteArray()
        // A DER ECDSA signature over the exact feed bytes, in plain Base64.
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(feed); Base64.getEncoder().encodeToString(sign()) }
        assertTrue(Feeds.verify(feed, sig, pem))
        // One changed byte, at index 10, is enough to fail verification.
        val changed = feed.copyOf().also { it[10] = (it[10] + 1).toByte() }
        assertFalse(Feeds.verify(changed, sig, pem))
        // The allowed source suffix is gov.in. The card "bad" has an empty name and its only
        // source is on evil.example, and it is left out; "new-card", with its source on
        // pib.gov.in, stays.
        val parsed = Feeds.parse(String(feed), emptySet(), listOf("gov.in"))
        assertNotNull(parsed)
        assertEquals(7L, parsed!!.sequence)
        assertEquals(listOf("new-card"), parsed.cards.map { it.id })
        assertEquals("new-card", parsed.detection.phrases.single().cardId)
        // A feed with format 2 gives null rather than a partial result.
        assertNull(Feeds.parse("""{"format":2,"sequence":8}""", emptySet(), emptyList()))
    }
}
