package com.cydato.engine

/**
 * Every pattern here is lowercase-only and compiled without IGNORE_CASE, so callers must pass
 * lowercased text. All checks use containsMatchIn, so a match anywhere in the message counts.
 */
object ScamIntent {

    // RISKY — one hook + an ask = scam (India).
    private val STRONG_HOOKS = listOf(
        Regex("\\b(arrest|arrested|giraftaar\\w*|warrant|money laundering|hawala|digital arrest|non[- ]bailable)\\b|\\bfir\\b.{0,20}\\b(registered|lodged|filed|darj|against|under|on your|aapke|tumhare)\\b|\\b(registered|lodged|darj)\\b.{0,15}\\bfir\\b|\\b(case|complaint)\\b.{0,30}\\b(against you|on your (name|number|aadhaa?r))|\\b(court|cbi|police|narcotics|customs)\\b.{0,60}\\b(case|investigation|hearing|summons?)\\b") to "digital-arrest",
        Regex("\\b(video|photo|photos|pics|clip|recording)\\b.{0,60}\\b(send|share|viral|leak|upload|post|bhej)\\w*\\b.{0,60}\\b(contacts|family|friends|relatives|ghar\\w*|everyone|social media)\\b|\\bviral kar") to "sextortion",
        Regex("\\b(you (have )?won(?!['’]t)|you'?ve won|winner|lucky draw|lottery|jackpot|kbc|prize money)\\b") to "advance-fee",
        Regex("\\bearn\\w*\\b.{0,40}\\b(daily|per day|a day|per task|roz|rozana)\\b|\\b(daily|per day) (income|earning)") to "task-job",
        Regex("\\bguaranteed (returns?|profits?)\\b|\\bdouble (your|the) money\\b|\\b\\d+ ?% (returns?|profit)\\b.{0,20}\\b(every|per|a|each)\\b") to "stock-tips",
        Regex("\\b(accident|hospital|operation|surgery|emergency)\\b.{0,80}\\b(send|transfer|pay|bhejo|gpay|phonepe|upi)\\b") to "fake-family-voice",
        Regex("\\b(do not|don'?t|mat)\\b.{0,10}\\b(tell|inform|share (this )?with|bata\\w*)\\b.{0,15}\\b(anyone|family|kisi ko|police)\\b") to "digital-arrest",
    )

    // Honest demo/feedback talk is never a scam.
    private val BUILDER_SHARE = Regex("\\b(i|we)(['’]ve| have| just)?\\s+(built|made|created|developed|launched|shipped)\\b.{0,200}\\bfeedback\\b|\\bfeedback\\b.{0,200}\\b(i|we)(['’]ve| have| just)?\\s+(built|made|created|developed|launched|shipped)\\b")

    // Everyday scam words — much scarier with a 'click here / share / call'
    // ask.
    private val WEAK_HOOK = Regex("\\b(block\\w*|band ho\\w*|suspend\\w*|frozen|freez\\w*|deactivat\\w*|disconnect\\w*|stop\\w*|cut|kaat\\w*|kat ja\\w*|laps\\w*|expir\\w*|penalt\\w*|fine|jurmana|on hold|fail\\w*|seized|pending|refund\\w*|reward\\w*|points|selected|approved|subsidy|unpaid|overdue|illegal\\w*)\\b|\\b(your|ur|aapka|apka|aapki|apki)\\b.{0,30}\\b(fine|stuck|held|bonus|cashback|shortlisted)\\b")

    // Everyday words that count as a hook only next to a money demand.
    private val EVERYDAY_HOOK = Regex("\\b(fine|stuck|held|bonus|cashback|shortlisted)\\b")
    /**
     * Used only together with EVERYDAY_HOOK. Those everyday words become a hook only alongside one
     * of these money words.
     */
    private val MONEY_DEMAND = Regex("\\b(pay|payment|fees?|charges?|deposit|registration)\\b|\\b(must|to|should) be paid\\b")

    // What they claim to be.
    private val CLAIMS = listOf(
        Regex("\\b(police|cbi|crime branch|cyber ?cell|cyber ?crime|court|thana|ncb|narcotics|customs|enforcement directorate)\\b") to "digital-arrest",
        Regex("\\b(income ?tax|itr|tax refund)\\b") to "tax-refund",
        Regex("\\b(epfo|pf account|provident fund)\\b") to "epfo-pf",
        Regex("\\b(trai|department of telecom|dot|jio|airtel|vodafone|vi|bsnl|sim|e-?sim|5g)\\b") to "trai-sim-block",
        Regex("\\b(electricity|bijli|power supply|discom|light (bill|connection))\\b") to "electricity-bill",
        Regex("\\b(lpg|gas (connection|agency|supply)|indane|bharat ?gas|hp ?gas)\\b") to "gas-disconnection",
        Regex("\\btraffic (police|challan|fine|violation)\\b|\\b(challan|rto|parivahan|fastag)\\b") to "e-challan",
        Regex("\\b(fedex|dhl|blue ?dart|india ?post|courier|parcel|delivery)\\b") to "courier-parcel",
        Regex("\\b(aadhaa?r|uidai|pm kisan|government|sarkar\\w*|yojana|scheme)\\b") to "govt-scheme",
        Regex("\\b(lic|insurance|policy)\\b") to "insurance-bonus",
        Regex("\\b(amazon|flipkart|myntra|customer care|support (team|desk)|helpdesk|help desk)\\b") to "customer-care",
        Regex("\\b(sbi|hdfc|icici|axis|kotak|pnb|canara|baroda|yono|bank\\w*|credit card|debit card|upi)\\b") to "kyc-update",
        Regex("\\b(hr|recruit\\w*|hiring|job|placement)\\b") to "task-job",
    )

    // Money and payment requests.
    private val PAY_ASKS = listOf(
        Regex("\\b(pay|transfer|deposit|send|bhejo|bhej do|jama)\\w*\\b.{0,50}\\b(fee|fees|charges?|gst|processing|clearance|registration|visa)\\b|\\b(fee|charges?|gst|processing|clearance|registration)\\b.{0,40}\\b(to (release|receive|get|confirm|unlock|activate)|today|now|immediately)\\b"),
        Regex("\\b(pay|transfer|send|bhejo|invest)\\w*\\b.{0,30}(rs\\.?|₹|inr)?\\s?\\d[\\d,]{2,}.{0,40}\\b(today|now|immediately|abhi|turant|warna|or else|upi|gpay|phonepe|paytm|this number|is number)\\b|\\b\\d[\\d,]{3,}\\b.{0,15}\\b(bhejo|bhej do)\\b"),
        Regex("\\b(click|tap) (here|on (the|this) link|the link)\\b"),
        Regex("\\bpay\\w*\\b.{0,15}\\b(immediately|right away|turant)\\b.{0,40}\\b(avoid|or else|warna|penalt\\w*|disconnect\\w*|block\\w*|legal)"),
        Regex("\\b(return|refund)\\w*\\b.{0,30}\\b(to the same number|on the same number|to this number|same upi)\\b"),
        Regex("\\b(gpay|g pay|phonepe|paytm|upi)\\b\\s?(kar do|kardo|karo|kare|karein|kar dijiye|kijiye|कर दो|करें|कर दीजिए|करो|कर दें)"),
        // Rupee amounts with a send/transfer verb in Hindi.
        Regex("\\d[\\d,]*\\s?(रुपये|रुपए|रु\\.?|₹)[^।]{0,60}(भेजो|भेज दो|भेज दीजिए|ट्रांसफर करें|ट्रांसफर कर दें|ट्रांसफर कर दो)|ट्रांसफर (करें|करो|कर दें|कर दो|कीजिए)"),
        Regex("(रुपये|रुपए)\\s?(नहीं|न) (भेजे|भेजा|दिए) तो|\\b\\d[\\d,]{2,}\\b.{0,15}\\bnahi (bheje|bheja|diye|bhejoge)\\b.{0,10}\\bto\\b|\\b(if you don'?t|if you do not|unless you) (pay|send|transfer)\\b"),
        Regex("(?s)^(?=.*(by mistake|mistakenly|wrongly|accidentally|galti se|गलती से)).*(वापस (कर|भेज)|लौटा (दें|दीजिए|दो)|\\b(wapas|vapas|vaapas) (kar|bhej)\\w*|\\breturn\\b)"),
        // 'Account me transfer karo' — a deposit into an account.
        Regex("\\b(account|a/c|khate|khaate)\\s(me|mein|main|mai)\\b.{0,15}\\b(transfer|jama|deposit)\\s?(karo|kare|karein|karen|kar do|kardo|kijiye|kro)\\b")
    )

    // Asks that move you off the chat: codes, app installs, video calls,
    // groups, documents, call-backs.
    private val OFFSITE_ASKS = listOf(
        Regex("\\b(share|tell|send|reply|enter|give|type|bata\\w*|bhej\\w*)\\b.{0,40}\\b(otp|pin|cvv|code|password|card (details|number)|bank details|upi pin)\\b|\\b(otp|code|pin)\\b.{0,25}\\b(share|bata\\w*|bhej\\w*|reply)\\b|\\b(code|otp)\\b.{0,15}\\b(aaya|aayega|aaega|mila)\\b.{0,30}\\bbhej\\w*|(ओटीपी|otp|कोड|पिन)[^।.!?]{0,40}(?<!न )(?<!मत )(?<!ना )(बताएं|बताएँ|बताओ|बताइए|बता दें|बता दो|बता दीजिए|बता दीजिये|भेजें|भेजो|भेज दें|भेज दो|भेज दीजिए|शेयर करें|शेयर कर दें|डालें|डालिए)"),
        Regex("\\b(install|download|update)\\w*\\b.{0,30}\\b(app|apk|anydesk|teamviewer|quick ?support|rustdesk|screen ?share)\\b|\\.apk\\b|\\b(anydesk|teamviewer|rustdesk)\\b"),
        Regex("(?s)^(?=.*\\b(police|cbi|court|customs|narcotics|ncb|cyber ?cell|crime branch|enforcement|investigation|interrogation|arrest\\w*)\\b).*?(\\b(join|attend|appear)\\w*\\b.{0,40}\\b(video call|video|hearing|skype|zoom|interrogation|investigation)\\b|\\bvideo call\\b.{0,30}\\bjoin)"),
        // Pull into a Telegram/WhatsApp group or channel.
        Regex("\\bjoin\\w*\\b.{0,25}\\b(telegram|whatsapp group|group|channel)\\b|t\\.me/|chat\\.whatsapp\\.com"),
        // Scan a QR code, or 'press 1' phone-menu prompts.
        Regex("\\bscan\\w*\\b.{0,20}\\b(qr|code)\\b|\\bpress \\d\\b"),
        // A mule ask — give/rent/lend/share your account.
        Regex("\\b(give|rent|lend|share)\\b.{0,20}\\b(your )?(bank )?account\\b"),
        // Move off and call back.
        Regex("\\b(call (us )?back|connect (to|with)|speak (to|with))\\b.{0,40}\\b(officer|executive|agent|desk|department|dept|helpline|on \\+?\\d|at \\+?\\d|this number)\\b"),
        // Photo of your identity documents.
        Regex("\\b(share|send|upload|whatsapp)\\w*\\b.{0,30}\\b(photo|pic|picture|copy|scan|image)s?\\b.{0,30}\\b(aadhaar|aadhar|pan|card|passport|cheque|documents?)\\b"),
        Regex("\\b(share|send|reply|enter|give|type|bata\\w*|bhej\\w*)\\b.{0,40}\\b(last (4|four|6|six) digits|card digits|expiry date)\\b"),
        Regex("\\b(cooperate|co-operate) (kijiye|karein|karo|kare|with (the|our) (investigation|officer|police))\\b"),
        Regex("\\b(aadhaa?r|pan|passbook|documents?)\\b.{0,40}\\b(photo|pic|copy|scan)s?\\b.{0,40}\\b(whatsapp|bhej\\w*|send)\\w*|(आधार|पैन|पासबुक|दस्तावेज)[^।]{0,40}(फोटो|कॉपी)[^।]{0,50}(भेजें|भेजो|भेज दें|भेज दो|भेजिए|व्हाट्सएप करें|व्हाट्सएप कर दें)"),
        // Scan-the-QR asks in Hindi.
        Regex("स्कैन कर|(क्यूआर|qr)\\S*\\s?(कोड)?[^।]{0,30}स्कैन|\\bscan kar\\w*\\b"),
        // Call forwarding — *21* routes every call to their number.
        Regex("\\*{1,2}(21|61|62|67|401)\\*\\+?\\d{6,}|\\b(sim|card)\\b.{0,40}\\b\\d{2}[ -]?digit\\b.{0,40}\\b(sms|send|bhej\\w*)"),
        // Call back on this number.
        Regex("(इस|इसी) नंबर पर[^।]{0,20}(कॉल|फोन)\\s?(बैक)?\\s?(करें|कीजिए|करो|करिए)|\\b(is|isi|iss) number (pe|par|pr)\\b.{0,20}\\bcall\\s?(back)?\\s?(kare|karo|karein|karen|kijiye|kro)\\b"),
        // SMS to a number, 'give a statement', the ₹1 send-back, and
        // review/rating/like-for-pay jobs.
        Regex("\\b(send|type)\\s(an?\\s)?sms\\b.{0,80}\\bto\\s?\\+?(91[\\s-]?)?[6-9]\\d{9}\\b|\\bgive (your |a )?statement\\b|\\bkeep (your )?phone free\\b|(\\b(rs\\.?|re\\.?|inr)|₹)\\s?1\\b.{0,40}\\b(send|return|bhej\\w*)\\w*\\b.{0,15}\\b(back|wapas|vapas)\\b|\\b(review|rating)s?\\b.{0,30}\\b(job|task|work)s?\\b.{0,80}(\\brs\\.?|₹|\\bearn\\w*|\\bpaid\\b|\\bper (review|rating|task)\\b)|\\b1 (review|rating|like) ?= ?(rs\\.?|₹)|\\blike (and|&|aur) subscribe\\b.{0,80}(\\bearn\\w*|\\bkama\\w*|\\brs\\.?|₹|\\bdaily\\b)|\\b(increase|boost) app ratings?\\b.{0,80}\\bearn\\b"),
        // Gift card codes sent on.
        Regex("(gift ?cards?|गिफ्ट कार्ड)[^।]{0,80}(codes?|कोड)[^।]{0,20}(bhej\\w*|भेज|send|share|शेयर)")
    )

    // Tamil, Telugu, Kannada and Malayalam asks.
    private val SOUTH_ASKS = listOf(
        Regex("(\u0b95\u0bbf\u0bb3\u0bbf\u0b95\u0bcd|\u0b85\u0baa\u0bcd\u0b9f\u0bc7\u0b9f\u0bcd|\u0b85\u0baa\u0bcd\u0b9f\u0bc7\u0b9f\u0bcd|\u0b9f\u0bb5\u0bc1\u0ba9\u0bcd\u0bb2\u0bcb\u0b9f\u0bcd|\u0baa\u0ba4\u0bbf\u0bb5\u0bbf\u0bb1\u0b95\u0bcd\u0b95\u0bae\u0bcd|\u0bb8\u0bcd\u0b95\u0bc7\u0ba9\u0bcd|\u0bb7\u0bc7\u0bb0\u0bcd|\u0bb0\u0bc0\u0b9a\u0bbe\u0bb0\u0bcd\u0b9c\u0bcd)\\s?(\u0b9a\u0bc6\u0baf\u0bcd\u0baf\u0bb5\u0bc1\u0bae\u0bcd|\u0b9a\u0bc6\u0baf\u0bcd\u0baf\u0bc1\u0b99\u0bcd\u0b95\u0bb3\u0bcd|\u0b9a\u0bc6\u0baf\u0bcd\u0baf\u0bc1\u0b99\u0bcd\u0b95|\u0b9a\u0bc6\u0baf\u0bcd\u0ba4\u0bc1)|(\u0b9a\u0bc6\u0bb2\u0bc1\u0ba4\u0bcd\u0ba4\u0bc1\u0b99\u0bcd\u0b95\u0bb3\u0bcd|\u0b9a\u0bc6\u0bb2\u0bc1\u0ba4\u0bcd\u0ba4\u0bb5\u0bc1\u0bae\u0bcd|\u0b9a\u0bc6\u0bb2\u0bc1\u0ba4\u0bcd\u0ba4\u0bc1\u0b99\u0bcd\u0b95|\u0b95\u0b9f\u0bcd\u0b9f\u0bc1\u0b99\u0bcd\u0b95\u0bb3\u0bcd|\u0b95\u0b9f\u0bcd\u0b9f\u0bb5\u0bc1\u0bae\u0bcd|\u0b85\u0ba9\u0bc1\u0baa\u0bcd\u0baa\u0bc1\u0b99\u0bcd\u0b95\u0bb3\u0bcd|\u0b85\u0ba9\u0bc1\u0baa\u0bcd\u0baa\u0bb5\u0bc1\u0bae\u0bcd|\u0b85\u0ba9\u0bc1\u0baa\u0bcd\u0baa\u0bc1\u0b99\u0bcd\u0b95)|(\u0ba4\u0bca\u0b9f\u0bb0\u0bcd\u0baa\u0bc1 \u0b95\u0bca\u0bb3\u0bcd\u0bb3\u0bb5\u0bc1\u0bae\u0bcd|\u0ba4\u0bca\u0b9f\u0bb0\u0bcd\u0baa\u0bc1 \u0b95\u0bca\u0bb3\u0bcd\u0bb3\u0bc1\u0b99\u0bcd\u0b95\u0bb3\u0bcd|\u0ba4\u0bca\u0b9f\u0bb0\u0bcd\u0baa\u0bc1 \u0b95\u0bca\u0bb3\u0bcd\u0bb3\u0bc1\u0b99\u0bcd\u0b95|\u0baa\u0bc7\u0b9a\u0bb5\u0bc1\u0bae\u0bcd)|\u0b8e\u0ba3\u0bcd[^.!?]{0,30}(\u0b85\u0bb4\u0bc8\u0b95\u0bcd\u0b95|\u0ba4\u0bca\u0b9f\u0bb0\u0bcd\u0baa\u0bc1)|(\u0b93\u0b9f\u0bbf\u0baa\u0bbf|\u0b92\u0b9f\u0bbf\u0baa\u0bbf|otp|\u0b95\u0bcb\u0b9f\u0bc1|\u0b95\u0bcb\u0b9f\u0bcd|\u0ba8\u0bae\u0bcd\u0baa\u0bb0|\u0baa\u0bbf\u0ba9\u0bcd)[^.!?]{0,30}(\u0b9a\u0bca\u0bb2\u0bcd\u0bb2\u0bc1\u0b99\u0bcd\u0b95|\u0b9a\u0bca\u0bb2\u0bcd\u0bb2\u0bc1\u0b99\u0bcd\u0b95\u0bb3\u0bcd|\u0b9a\u0bca\u0bb2\u0bcd\u0bb2\u0bb5\u0bc1\u0bae\u0bcd|\u0b85\u0ba9\u0bc1\u0baa\u0bcd\u0baa|\u0baa\u0b95\u0bbf\u0bb0)"),
        Regex("(\u0c15\u0c4d\u0c32\u0c3f\u0c15\u0c4d|\u0c05\u0c2a\u0c4d\u200c\u0c21\u0c47\u0c1f\u0c4d|\u0c05\u0c2a\u0c4d\u0c21\u0c47\u0c1f\u0c4d|\u0c21\u0c4c\u0c28\u0c4d\u200c\u0c32\u0c4b\u0c21\u0c4d|\u0c21\u0c4c\u0c28\u0c4d\u0c32\u0c4b\u0c21\u0c4d|\u0c38\u0c4d\u0c15\u0c3e\u0c28\u0c4d|\u0c2b\u0c3e\u0c30\u0c4d\u0c35\u0c3e\u0c30\u0c4d\u0c21\u0c4d|\u0c30\u0c3f\u0c1f\u0c30\u0c4d\u0c28\u0c4d|\u0c30\u0c40\u0c1a\u0c3e\u0c30\u0c4d\u0c1c\u0c4d|\u0c15\u0c47\u0c35\u0c48\u0c38\u0c40)\\s?(\u0c1a\u0c47\u0c2f\u0c02\u0c21\u0c3f|\u0c1a\u0c46\u0c2f\u0c4d\u0c2f\u0c02\u0c21\u0c3f|\u0c1a\u0c47\u0c2f\u0c17\u0c32\u0c30\u0c3e|\u0c1a\u0c47\u0c38\u0c3f)|(\u0c38\u0c02\u0c2a\u0c4d\u0c30\u0c26\u0c3f\u0c02\u0c1a\u0c02\u0c21\u0c3f|\u0c15\u0c3e\u0c02\u0c1f\u0c3e\u0c15\u0c4d\u0c1f\u0c4d \u0c05\u0c35\u0c4d\u0c35\u0c02\u0c21\u0c3f|\u0c15\u0c3e\u0c02\u0c1f\u0c3e\u0c15\u0c4d\u0c1f\u0c4d \u0c1a\u0c47\u0c2f\u0c02\u0c21\u0c3f|\u0c15\u0c3e\u0c32\u0c4d \u0c1a\u0c47\u0c2f\u0c02\u0c21\u0c3f|\u0c1a\u0c46\u0c32\u0c4d\u0c32\u0c3f\u0c02\u0c1a\u0c02\u0c21\u0c3f|\u0c15\u0c1f\u0c4d\u0c1f\u0c02\u0c21\u0c3f|\u0c2a\u0c02\u0c2a\u0c3f\u0c02\u0c1a\u0c02\u0c21\u0c3f|\u0c2a\u0c02\u0c2a\u0c02\u0c21\u0c3f)|(\u0c13\u0c1f\u0c40\u0c2a\u0c40|otp|\u0c15\u0c4b\u0c21\u0c4d|\u0c2a\u0c3f\u0c28\u0c4d)[^.!?]{0,30}(\u0c1a\u0c46\u0c2a\u0c4d\u0c2a\u0c02\u0c21\u0c3f|\u0c2a\u0c02\u0c2a\u0c02\u0c21\u0c3f|\u0c2a\u0c02\u0c2a\u0c3f\u0c02\u0c1a\u0c02\u0c21\u0c3f|\u0c37\u0c47\u0c30\u0c4d)"),
        Regex("(\u0c95\u0ccd\u0cb2\u0cbf\u0c95\u0ccd|\u0c85\u0caa\u0ccd\u0ca1\u0cc7\u0c9f\u0ccd|\u0c85\u0caa\u0ccd\u200c\u0ca1\u0cc7\u0c9f\u0ccd|\u0ca1\u0ccc\u0ca8\u0ccd\u200c\u0cb2\u0ccb\u0ca1\u0ccd|\u0ca1\u0ccc\u0ca8\u0ccd\u0cb2\u0ccb\u0ca1\u0ccd|\u0cb8\u0ccd\u0c95\u0ccd\u0caf\u0cbe\u0ca8\u0ccd|\u0cb0\u0cbf\u0ca1\u0cc0\u0cae\u0ccd|\u0cb6\u0cc7\u0cb0\u0ccd)\\s?(\u0cae\u0cbe\u0ca1\u0cbf|\u0cae\u0cbe\u0ca1\u0cbf\u0c95\u0cca\u0cb3\u0ccd\u0cb3\u0cbf)(?=\\s|$|[.,!\u0964])|(\u0cb8\u0c82\u0caa\u0cb0\u0ccd\u0c95\u0cbf\u0cb8\u0cbf|\u0c95\u0cb0\u0cc6 \u0cae\u0cbe\u0ca1\u0cbf|\u0caa\u0cbe\u0cb5\u0ca4\u0cbf\u0cb8\u0cbf|\u0c95\u0cb3\u0cc1\u0cb9\u0cbf\u0cb8\u0cbf|\u0cb9\u0c82\u0c9a\u0cbf\u0c95\u0cca\u0cb3\u0ccd\u0cb3\u0cbf)(?=\\s|$|[.,!\u0964])|(\u0c92\u0c9f\u0cbf\u0caa\u0cbf|otp|\u0c95\u0ccb\u0ca1\u0ccd|\u0caa\u0cbf\u0ca8\u0ccd)[^.!?]{0,30}(\u0ca4\u0cbf\u0cb3\u0cbf\u0cb8\u0cbf|\u0cb9\u0cc7\u0cb3\u0cbf|\u0c95\u0cb3\u0cc1\u0cb9\u0cbf\u0cb8\u0cbf)"),
        Regex("(\u0d15\u0d4d\u0d32\u0d3f\u0d15\u0d4d\u0d15\u0d4d|\u0d05\u0d2a\u0d4d\u0d21\u0d47\u0d31\u0d4d\u0d31\u0d4d|\u0d05\u0d2a\u0d4d\u200c\u0d21\u0d47\u0d31\u0d4d\u0d31\u0d4d|\u0d21\u0d57\u0d7a\u0d32\u0d4b\u0d21\u0d4d|\u0d38\u0d4d\u0d15\u0d3e\u0d7b|\u0d37\u0d46\u0d2f\u0d7c|\u0d31\u0d40\u0d1a\u0d3e\u0d7c\u0d1c\u0d4d)\\s?(\u0d1a\u0d46\u0d2f\u0d4d\u0d2f\u0d41\u0d15|\u0d1a\u0d46\u0d2f\u0d4d\u0d2f\u0d42|\u0d1a\u0d46\u0d2f\u0d4d\u0d24\u0d4d)|(\u0d2c\u0d28\u0d4d\u0d27\u0d2a\u0d4d\u0d2a\u0d46\u0d1f\u0d41\u0d15|\u0d2c\u0d28\u0d4d\u0d27\u0d2a\u0d4d\u0d2a\u0d46\u0d1f\u0d42|\u0d35\u0d3f\u0d33\u0d3f\u0d15\u0d4d\u0d15\u0d41\u0d15|\u0d05\u0d1f\u0d2f\u0d4d\u0d15\u0d4d\u0d15\u0d41\u0d15|\u0d05\u0d1f\u0d2f\u0d4d\u0d15\u0d4d\u0d15\u0d42|\u0d2a\u0d3f\u0d34\u0d2f\u0d1f\u0d1a\u0d4d\u0d1a\u0d4d|\u0d05\u0d2f\u0d2f\u0d4d\u0d15\u0d4d\u0d15\u0d41\u0d15|\u0d05\u0d2f\u0d15\u0d4d\u0d15\u0d42|\u0d2a\u0d19\u0d4d\u0d15\u0d3f\u0d1f\u0d41\u0d15)|(\u0d12\u0d1f\u0d3f\u0d2a\u0d3f|otp|\u0d15\u0d4b\u0d21\u0d4d|\u0d2a\u0d3f\u0d7b)[^.!?]{0,30}(\u0d2a\u0d31\u0d2f\u0d41\u0d15|\u0d2a\u0d31\u0d2f\u0d42|\u0d05\u0d2f\u0d2f\u0d4d\u0d15\u0d4d\u0d15\u0d41\u0d15|\u0d05\u0d2f\u0d15\u0d4d\u0d15\u0d42)")
    )

    // Every kind of ask, in one list.
    private val ASKS = OFFSITE_ASKS + PAY_ASKS + SOUTH_ASKS

    // Threats of cut-off, blocking or legal action.
    private val CUT_OFF = Regex("\\b(will|shall) (be )?(cut|disconnected|deactivated|suspended|blocked|closed|terminated|stopped|discontinued)\\b|\\b(disconnect\\w*|deactivat\\w*|suspen\\w*|block\\w*|cut)\\b.{0,15}\\b(today|tonight|within \\d+|in \\d+ ?(hrs?|hours?|days?)|on \\d)|\\b(case|fir|complaint)\\b.{0,20}\\b(filed|registered|lodged|booked)\\b|\\blegal action\\b|\\b(warrant|summons)\\b.{0,30}\\b(in your name|against you|issued)\\b|\\bto avoid (arrest|legal action|penalt\\w*|disconnection)\\b")

    // An urgent push to call or contact.
    private val CALL_NOW = Regex("\\b(call|contact|sampark)\\w*\\b.{0,60}\\b(immediately|right away|right now|urgent\\w*|turant|within \\d+|to avoid|warna|or else)\\b|\\b(immediately|right away|turant)\\b.{0,40}\\b(call|contact|sampark)\\w*\\b")

    // An Indian mobile number.
    private val PHONE = Regex("(\\+91[\\s-]?)?\\b[6-9]\\d{4}\\s?\\d{5}\\b")
    /**
     * \w* lets inflections match, such as "clicking", "verified" and "claimed". "link par" covers
     * the Hinglish form.
     */
    private val LINK_ASK = Regex("\\b(click|tap|press|verify|update|redeem|unfreeze|activate|pay|claim|confirm|re-?kyc|login|log in|link par)\\w*\\b")
    /**
     * These verbs are too common to count by themselves. match() uses them only alongside a strong
     * hook.
     */
    private val WEAK_LINK_ASK = Regex("\\b(open|check|visit|go to)\\w*\\b")

    // Quoted text and reported speech, stripped before judging a warning.
    private val QUOTED = Regex("[“\"‘][^“”\"‘’\\n]{1,200}[”\"’]")
    /**
     * Each form strips from its trigger to the end of the sentence (. ; ! ? danda or newline). So
     * "if someone calls saying pay now" disappears whole, while the next sentence is kept.
     */
    private val REPORTED = Regex("\\b(if|when|whenever)\\s+(someone|anyone|somebody|a caller|callers?|they|a person|fraudsters?|scammers?)\\b[^.;!?।\\n]*|\\b(calls?|messages?|sms|texts?|someone|anyone|callers?)\\s+(saying|that says?|claiming|who says?|who claims?|asking)\\b[^.;!?।\\n]*|\\b(scammers|fraudsters|thugs|cyber ?criminals|criminals|conmen)\\s+(are\\s+)?(ask|asking|tell|telling|say|saying|call|calling|pretend|pretending|pose|posing|claim|claiming|send|sending|keep|use|using|target|targeting|offer|offering)\\w*\\b[^.;!?।\\n]*")

    // Threats aimed at the reader, not described in general.
    private val HARD_THREAT = Regex("\\b(you are|you're|u r) (now )?under\\b|\\bagainst you\\b|\\bused your\\b|\\b(stay|remain) on (the )?(video )?call\\b")
    /**
     * This is wider than HARD_THREAT. It also counts "your aadhaar/account/sim ...
     * blocked/seized/hacked" within 40 characters. HARD_THREAT is what vetoes a warning; this one
     * counts a threat.
     */
    private val THREAT_TO_YOU = Regex("\\b(you are|you're|u r) (under|being|now)\\b|\\bagainst you\\b|\\byour (aadhaa?r|pan|account|a/c|number|sim|parcel|kyc|card|phone|mobile|device)\\b.{0,40}\\b(blocked|suspended|seized|linked|misused|flagged|frozen|deactivated|illegal|hacked|compromised|infected)\\b|\\bused your\\b|\\b(stay|remain) on (the )?(video )?call\\b")

    // Words found in scam warnings and advisories.
    private val WARNING_WORDS = Regex("\\b(fraudsters?|scammers?|scams?|frauds?|fake|beware|(police|cyber|public) (alert|advisory)|savdhan|saavdhan|sawdhan|dhokha\\w*|thagi|never asks?|1930|cybercrime\\.gov\\.in|sanchar ?saathi|chakshu|hang up|is fake|are fake|fact ?check|no such thing|(does not|doesn'?t|never|will not|won'?t) (ask|call|make|send|request)\\w*|never (share|install|click|pay|give|download)\\w*|be (careful|alert)|stay alert|(don'?t|do not) pay anyone)\\b|\\bkabhi\\b.{0,30}\\b(nahi|nhi)\\b.{0,20}\\b(maang|puch|pooch)\\w*|सावधान|\u0927\u094b\u0916\u093e\u0927\u0921\u093c\u0940|ठगी|फर्जी|\u092b\u093c\u0930\u094d\u091c\u0940")

    // Negated advice: the rest of the clause after 'never', or before 'mat'.
    private val NEGATED_BEFORE = Regex("\\b(never|do not|don'?t|dont|avoid|not to|no one|nobody|does not|doesn'?t|will not|won'?t|hang up|ignore|is fake|are fake|(it|this|that) is a (scam|fraud)|it'?s a (scam|fraud))\\b[^,.;:!?।\\n]*")
    /**
     * The whole clause around "mat", "nahi" or "na karo" is removed, bounded by commas, stops,
     * colons, danda or newline. Hindi words count only between whitespace, line edges or
     * punctuation. Bare "न"/"ना" counts only before a listed verb such as "भेज" or "बता".
     */
    private val NEGATED_AFTER = Regex("[^,.;:!?।\\n]*(\\b(mat|nahi|nhi|na kare\\w*|na karo)\\b|(^|\\s)(मत|नहीं|न करें|ना करें)(\\s|$|[,.।])|(^|\\s)(न|ना) (भेज|दे|दें|बता|शेयर|खोल|क्लिक|डाउनलोड)\\S*)[^,.;:!?।\\n]*")
    /**
     * Requires 3+ characters before the @ and letters only after it. So "abc@gmail" inside an
     * email address also matches.
     */
    private val UPI_ID = Regex("[a-z0-9._-]{3,}@[a-z]{2,}")

    // A direct action verb aimed at the reader.
    private val STRICT_ACT = Regex("\\b(click|tap|reply|verify|log ?in|submit|claim|redeem now)\\w*\\b|(?<!(did|have|has|had) you )(?<!\\bi )\\b(update|complete|renew)\\s+(your|ur|immediately|now|today)\\b|\\b(update|complete|renew|verify)\\s+(karo|karein|karen|kar lo|kijiye|kare|kro)\\b")

    // More org claims: offices, meters, helplines, 'our team'.
    private val CLAIMS_MORE = Regex("\\b(pmo|prime minister|ministry|meter|consumer (no|number|id)|power cut|helpline|executive)\\b|\\bour (team|agent|officer|support)\\b")
    // A money ask in send/pay direction.
    private val SEND_MONEY = Regex("\\b(send|pay|transfer|bhej\\w*|daal\\w*|kar do|karo|donat\\w*|contribut\\w*|daan)\\b|भेज|भुगतान|ट्रांसफर|दान")

    /**
     * True if any claim pattern matches, including offices, meters, helplines and "our team".
     */
    fun claimsOrg(lower: String) = CLAIMS.any { it.first.containsMatchIn(lower) } ||
        CLAIMS_MORE.containsMatchIn(lower)

    /**
     * True for any strong hook. The card name is ignored here.
     */
    fun namedTrick(lower: String) = STRONG_HOOKS.any { it.first.containsMatchIn(lower) }

    /**
     * True for a call/contact word with urgency within 60 characters, in either order. No phone
     * number is needed here.
     */
    fun callNow(lower: String) = CALL_NOW.containsMatchIn(lower)

    // A money or code request, after stripping negated advice and benign codes.
    fun moneyOrCodeAsk(text: String): Boolean {
        // Order matters. Benign codes go first, so "pin code" or "promo code" never reads as an
        // OTP ask. Then whole clauses after "never/don't" are removed, and then whole clauses
        // holding "mat/nahi". Each removal leaves a space so the words on either side stay
        // separate. Example: "never share your otp, send 5,000 now" loses its first clause at the
        // comma, but "send 5,000 now" survives and still matches a pay ask.
        val lower = NEGATED_AFTER.replace(NEGATED_BEFORE.replace(BENIGN_CODE.replace(text, " "), " "), " ")
        // Only OFFSITE_ASKS[0], the OTP/PIN/code pattern, counts here. Installs, groups and
        // call-backs do not. PAY_ASKS[7], the threat "if you don't pay" or "nahi bheje to", carries
        // its own negation, so it is matched before the stripping. Reordering either list changes
        // what this returns. A UPI id alone is not enough; it needs a send/pay word too.
        return PAY_ASKS.any { it.containsMatchIn(lower) } || PAY_ASKS[7].containsMatchIn(text) ||
            OFFSITE_ASKS[0].containsMatchIn(lower) ||
            (UPI_ID.containsMatchIn(lower) && SEND_MONEY.containsMatchIn(lower))
    }

    /**
     * Same verb list that match() uses. This ignores whether the text carries risky links.
     */
    fun linkAsk(lower: String) = LINK_ASK.containsMatchIn(lower)

    // Cut-off and legal threats in Hindi.
    private val HINDI_THREAT = Regex("(बंद हो जाएगा|बंद हो जाएगी|बंद कर दिया जाएगा|काट दिया जाएगा|कट जाएगा|कट जाएगी|ब्लॉक हो जाएगा|कानूनी कार्रवाई|केस दर्ज|\\bband ho jayeg\\w*|\\bkat jayeg\\w*|\\bblock ho jayeg\\w*)")

    // A legal/penalty threat WITH an ask or a link behind it
    fun threatWithAsk(lower: String) =
        (THREAT_TO_YOU.containsMatchIn(lower) || CUT_OFF.containsMatchIn(lower) || HINDI_THREAT.containsMatchIn(lower)) &&
            (hasAsk(lower) || PHONE.containsMatchIn(lower) || LINK_ASK.containsMatchIn(lower))

    // A warning about scams rather than a scam itself.
    fun isScamWarning(text: String): Boolean {
        // Reported speech ("if someone calls saying…", "scammers ask you to send…")
        // describes a scam, it is not asking YOU to do anything — strip it.
        if (!WARNING_WORDS.containsMatchIn(text)) return false
        // Quotes are stripped before reported speech. That way a quoted scam line inside a warning
        // ("pay ₹500 now") can't be read as an ask. A quote must be 1–200 characters on one line.
        val lower = REPORTED.replace(QUOTED.replace(text, " "), " ")
        // A threat aimed at the reader ("you are under", "against you") rules out a warning,
        // whatever warning words are present.
        if (HARD_THREAT.containsMatchIn(lower)) return false
        // naming scammers in general (not THIS caller) isn't an
        // accusation when the message is nothing but links to real
        // defenses. a pay request or an off-chat ask never qualifies.
        if (ABOUT_SCAMMERS.containsMatchIn(text) && onlyTrustedLinks(text) &&
            !PHONE.containsMatchIn(lower) && !UPI_ID.containsMatchIn(lower) && PAY_ASKS.none { it.containsMatchIn(lower) } &&
            OFFSITE_ASKS.none { it.containsMatchIn(lower) }) return true
        // Without any negation ("never", "don't", "mat", "nahi"), warning words alone don't make
        // this a warning.
        if (!NEGATED_BEFORE.containsMatchIn(text) && !NEGATED_AFTER.containsMatchIn(text)) return false
        // Quotes, reported speech and negated clauses are all removed first. If any ask or phone
        // number survives, this is not a warning. Example: "beware of fraud, never share otp. call
        // 98765 43210" keeps the number and returns false.
        val rest = NEGATED_AFTER.replace(NEGATED_BEFORE.replace(lower, " "), " ")
        return !hasAsk(rest) && !PHONE.containsMatchIn(rest)
    }

    // Talk about scammers in general.
    private val ABOUT_SCAMMERS = Regex("\\b(scammers|fraudsters|cyber ?criminals|cyber ?thugs|thugs|scam calls|fraud calls)\\b|ठग|साइबर अपराधी")
    private val LINKISH = Regex("https?://|\\bwww\\.|\\b[a-z0-9-]+\\.(com|in|co|app|net|org|xyz|top|site|info|me|ly|link|online|live|vip|icu)\\b(/|\\s|$)")

    // Pull the host out of a bare domain, path or URL — no scheme required
    // (a warning writes pmnid.nic.in or timesofindia.com/fraud, not
    // https://). Captures the host before the first / or whitespace.
    private val HOST =
        Regex("(?<![\\w./-])(?:https?://)?((?:[a-z0-9-]+\\.)+[a-z]{2,})(?=[/\\s:?#),.]|\$)")

    // Sources a warning may cite: government, regulators and news outlets.
    private val TRUSTED_SOURCES = setOf(
        "gov.in", "nic.in", "rbi.org.in", "cert-in.org.in", "npci.org.in",
        "staysafeonline.in", "ptinews.com", "thehindu.com", "indianexpress.com",
        "indiatimes.com", "hindustantimes.com", "ndtv.com", "tribuneindia.com",
        "deccanherald.com", "theprint.in", "livemint.com", "business-standard.com",
        "deccanchronicle.com", "freepressjournal.in", "thehansindia.com",
        "gujaratsamachar.com", "dailypioneer.com", "etvbharat.com", "medianama.com",
        "livelaw.in", "barandbench.com", "boomlive.in", "altnews.in", "factcrescendo.com",
        "onmanorama.com", "manoramaonline.com", "mathrubhumi.com", "prajavani.net",
        "dailythanthi.com", "dinamani.com", "loksatta.com",
        "scamcheck-app.example",
    )

    // True when a host is a trusted verification source (exact domain or subdomain).
    fun isTrustedSource(host: String) =
        TRUSTED_SOURCES.any { host == it || host.endsWith(".$it") }

    /**
     * True when there are no links at all, or when every host found is a trusted source. A single
     * other host makes it false.
     */
    private fun onlyTrustedLinks(lower: String): Boolean {
        if (!LINKISH.containsMatchIn(lower)) return true // nothing to vouch for
        val hosts = HOST.findAll(lower).map { it.groupValues[1].removePrefix("www.") }.toList()
        // The match may be exact or a subdomain. "pib.gov.in" passes via "gov.in", but
        // "fakegov.in" does not, because the suffix must follow a dot. If links are seen but no
        // host can be pulled out, the text is not vouched for.
        if (hosts.isNotEmpty() && hosts.all { isTrustedSource(it) }) return true
        return false
    }

    // No off-chat ask, phone number or UPI id.
    fun onlyOfficialWay(lower: String) =
        OFFSITE_ASKS.none { it.containsMatchIn(lower) } && !PHONE.containsMatchIn(lower) && !UPI_ID.containsMatchIn(lower)

    // Does this text ask you to act at all?
    fun hasAction(lower: String, hasLinks: Boolean, card: String) =
        hasLinks || hasAsk(lower) || PHONE.containsMatchIn(lower) || ACT_NOW.containsMatchIn(lower) || HINDI_ASK.containsMatchIn(lower) || (card == "fake-apk-invite" && APP_WORDS.containsMatchIn(lower))

    // Tighter than hasAction — only direct, unambiguous actions count.
    fun hasStrictAction(lower: String, hasLinks: Boolean, card: String) =
        if (card == "fake-apk-invite") hasLinks || APP_WORDS.containsMatchIn(lower)
        // A threat naming your account ('your aadhaar has been blocked')
        // counts too.
        else hasLinks || hasAsk(lower) || PHONE.containsMatchIn(lower) || STRICT_ACT.containsMatchIn(lower) || HINDI_ASK.containsMatchIn(lower) || THREAT_TO_YOU.containsMatchIn(lower) || STRICT_MORE.containsMatchIn(lower)

    // An explicit ask, or an urgent call with a phone number.
    fun hasAsk(text: String): Boolean {
        // Benign codes are removed before matching, so "pin code" or "wifi password" never trips
        // the OTP pattern. An urgent call-now counts as an ask only when a phone number is also
        // present.
        val lower = BENIGN_CODE.replace(text, " ")
        return ASKS.any { it.containsMatchIn(lower) } || (CALL_NOW.containsMatchIn(lower) && PHONE.containsMatchIn(lower))
    }

    // Payment words, messenger contact, installs and deadlines.
    private val STRICT_MORE = Regex("\\b(pay|payment|fees?|charges?|deposit|invest|registration amount|joining amount|security deposit|bharna|bhariye|bhejiye|jama kar\\w*|kattanum|kattunga|katte|redeem)\\w*\\b|\\b(telegram|whatsapp|skype)\\b.{0,30}\\b(message|msg|contact|ping|join|id|par|pe|la|e)\\b|\\b(message|msg|contact|ping|text)\\w*\\b.{0,30}\\b(telegram|whatsapp|skype)\\b|(^|\\s)@[a-z0-9_]{4,}\\b(?!\\.)|\\b(install|download)\\w*\\b|\\bvisit\\b.{0,60}\\b(today|now|immediately|only|till|before)\\b|\\b(nahi kiya to\\w*|nahi to|nahi tar|warna|or else|otherwise|failure will|will result in|immediate action|destroy\\w*|band ho jayeg\\w*)\\b|\\bto avoid\\b.{0,20}\\b(block\\w*|suspen\\w*|deactivat\\w*|disconnect\\w*|penalt\\w*|legal)|\\bopen (the )?(pdf|attached|attachment|file)\\b")

    // Any action verb, or update/complete/renew aimed at you.
    private val ACT_NOW = Regex("\\b(click|tap|press|visit|reply|share|send|call|contact|verify|login|log in|submit|redeem now|claim)\\w*\\b|(?<!(did|have|has|had) you )(?<!\\bi )\\b(update|complete|renew)\\s+(your|ur|the|immediately|now|today)\\b|\\b(update|complete|renew|verify)\\s+(karo|karein|karen|kar lo|kijiye|kare|kro)\\b")
    // Hindi action verbs, OTP asks and threats against you.
    private val HINDI_ASK = Regex("(भेजें|भेजो|भेजिए|भेज दें|भेज दो|भेज दीजिए|(भुगतान|जमा|ट्रांसफर|पेमेंट|क्लिक|कॉल|फोन|संपर्क|शेयर|डाउनलोड|इंस्टॉल|अपडेट|वेरिफाई) ?(करें|करो|कीजिए|करिए|कर दें|कर दो|कर दीजिए)|लिंक पर क्लिक|(ओटीपी|otp|पिन|कोड)\\S*\\s?(बताएं|बताओ|बताइए|बता दें|भेजें|शेयर करें|डालें)|वीडियो कॉल पर (रहें|रहिए|बने रहें)|किसी को (न|मत) बता|(भुगतान|पेमेंट|जमा|ट्रांसफर) करके.{0,60}(करें|करो|कीजिए)|तुरंत.{0,40}(भुगतान|पेमेंट|जमा|ट्रांसफर|कॉल|फोन|क्लिक)|(आपका|आपके|आपकी|आपको|तुम्हारा|तुम्हारी|तुम्हारे).{0,40}(बंद हो जाएगा|बंद हो जाएगी|बंद कर दिया जाएगा|बंद कर दी जाएगी|काट दिया जाएगा|कट जाएगा|कट जाएगी|ब्लॉक|जब्त|गिरफ्तार|अरेस्ट|कार्रवाई))")
    /**
     * "install" needs a suffix (installs, installed, installing) to match here. An emoji, given as
     * a surrogate pair, counts as an app word.
     */
    private val APP_WORDS = Regex("\\b(download\\w*|install(s|ed|ing)?|apps?|apk|files?|open (it|this|the))\\b|\uD83D\uDCC4")

    // 'pin code', 'promo code' and the like are not asks for a secret code.
    private val BENIGN_CODE = Regex("\\b(pin ?code|postal code|zip code|gate code|door code|dress code|promo ?code|discount code|coupon code|referral code|voucher code|tracking code|wifi password)\\b")

    // The scam card for a text with an ask: a strong hook wins, else a weak
    // hook plus what the sender claims to be.
    fun match(lower: String, riskyLinks: Boolean): String? {
        // Only the first matching strong hook names the card, so the order of STRONG_HOOKS decides
        // overlaps.
        val strong = STRONG_HOOKS.firstOrNull { it.first.containsMatchIn(lower) }?.second
        // Weak verbs like "open" or "visit" count as a link ask only when a strong hook is
        // present. Any link ask counts only when riskyLinks is true.
        val linkAsk = LINK_ASK.containsMatchIn(lower) || (strong != null && WEAK_LINK_ASK.containsMatchIn(lower))
        val ask = hasAsk(lower) || (riskyLinks && linkAsk) ||
            (CALL_NOW.containsMatchIn(lower) && PHONE.containsMatchIn(lower))
        // Without an ask, no card is returned, however strong the hook.
        if (!ask) return null
        // A strong hook wins before the builder/feedback check. So demo talk suppresses only
        // weak-hook cards.
        strong?.let { return it }
        if (BUILDER_SHARE.containsMatchIn(lower)) return null
        // A weak hook is enough on its own. An everyday word like "bonus" or "held" also counts,
        // but only next to a money demand such as "pay" or "registration".
        if (!WEAK_HOOK.containsMatchIn(lower) &&
            !(EVERYDAY_HOOK.containsMatchIn(lower) && MONEY_DEMAND.containsMatchIn(lower))) return null
        // The first matching claim names the card, so CLAIMS order breaks ties. "police" outranks
        // "bank", and the job entry comes last. This returns null when no claim matches, even if
        // there is a hook and an ask.
        return CLAIMS.firstOrNull { it.first.containsMatchIn(lower) }?.second
    }
}
