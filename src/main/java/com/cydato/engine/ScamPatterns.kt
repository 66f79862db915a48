/*
 * Collects regular-expression rules that recognise scam-style message wording, each paired with a
 * category label such as "stock-tips" or "kyc-update". The rules cover English, romanised Hindi
 * and Devanagari phrasings. SPECIFIC holds two rules kept outside ALL, while ALL is PAYING_NOW
 * followed by a long inline list, so one text can match several rules and labels repeat across
 * rules. TOPIC_INDICES refers to rules by their position in ALL, and TOPIC lazily turns those
 * positions into a set of pattern strings. Every list and map is built once when the object
 * initialises and is never changed afterwards.
 */
package com.cydato.engine

object ScamPatterns {
    // Payment-demand building blocks shared by the composite rules in ALL
    // (rupee/amount token + pay-demand verb + urgency + threat).
    private const val PAY_AMOUNT = """((rs\.?|₹|inr)\s?\d[\d,]*|\b\d[\d,]{2,}\s?(rs|rupees?|rupye|rupaye)\b)"""
    /**
     * Each verb must stand as a whole word, so "pay" matches but "payment" and "paytm" do not,
     * because \b needs a non-word character right after the y. The "jama kar" branch accepts any
     * word ending, which covers "jama karo" and "jama karein". "bhar do" needs exactly one space
     * between its two words.
     */
    private const val PAY_DEMAND = """\b(pay|transfer|deposit|jama kar\w*|bhar do|bhariye)\b"""
    private const val PAY_PUSH = """(\b(now|today|tonight|immediately|turant|abhi|aaj|within \d+\s*(hours?|hrs?|minutes?|mins?)|\d+\s*(hours?|hrs?|minutes?|mins?) (mein|me|ke andar))\b|https?://|\b[6-9]\d{9}\b)"""
    /**
     * The \w* suffixes let one stem cover many forms, so "blocked", "blocking", "seized" and
     * "cancellation" all match. cut[- ]?off accepts "cutoff", "cut-off" and "cut off". The
     * Hindi-phrase branches need the exact spacing shown: "band ho jayegi" and "kat diya jayega"
     * match, but "band hojayega" does not.
     */
    private const val PAY_THREAT = """\b(disconnect\w*|cut[- ]?off|cancel\w*|block\w*|suspend\w*|seiz\w*|legal action|arrest\w*|deactivat\w*|kat (jayega|jayegi|diya jayega)|band (ho|kar) (jayega|jayegi|diya jayega))\b"""

    /** Composite shapes kept apart from [ALL]. */
    val SPECIFIC: List<Pair<Regex, String>> = listOf(
        Regex("""\b(gas|lpg|png|mngl|igl|mgl)\b.{0,60}\b(connection|supply)\b.{0,60}\b(disconnect\w*|cut|stopp?ed|band)\b.{0,160}\b(bill|pay\w*|update\w*|officer|contact|call)\b""") to """gas-disconnection""",
        Regex("""^(?=[\s\S]*\bwhats ?app\b)(?=[\s\S]*\bscan\w*\b.{0,30}\bqr\b.{0,60}\b(verify|verification|log ?in|activate|unblock|reactivat\w*|secure)\b)""") to """whatsapp-takeover""",
    )

    /** The paying-now rules — payment/transfer + money-activity context. */
    val PAYING_NOW: List<Pair<Regex, String>> = listOf(
        Regex("""\b(pay|deposit|transfer|clear|jama)\w*\b.{0,60}\b(tax|taxes|commission|fees?|charges?|gst|margin)\b.{0,60}\b(to|before|for|then)\b.{0,20}\b(withdraw\w*|release|unlock)\b""") to """stock-tips""",
        Regex("""\b(withdraw\w*|release|unlock)\b.{0,80}\b(first|before|only after|must|need to|needs to|have to|required to)\b.{0,40}\b(pay|deposit|transfer|clear)\w*\b.{0,40}\b(tax|taxes|commission|fees?|charges?|gst)\b""") to """stock-tips""",
        Regex("""\b(tax|taxes|commission|fees?|charges?|gst)\b.{0,40}\b(must|has to|have to|needs to|should) be (paid|deposited|cleared)\b.{0,40}\b(before|to|for)\b.{0,20}\b(withdraw\w*|release)""") to """stock-tips""",
        Regex("""\b(tax|commission|fee|charges?|gst) payment\b.{0,80}\b(credited|released|withdraw\w*|transferred to your bank)""") to """stock-tips""",
        Regex("""\b(withdraw|nikal)\w*\b.{0,60}\b(pehle|ke liye)\b.{0,40}\b(tax|fee|commission|charges?)\b.{0,40}\b(jama|pay|bhar)\w*""") to """stock-tips""",
        Regex("""^(?=[\s\S]*\b[a-z0-9][a-z0-9._-]+@(?!valid)[a-z]{2,}\b(?!\.[a-z]))(?=[\s\S]*\b(ipo|shares|share market|stocks?|stock market|trading|demat|invest\w*|mutual funds?|sip|allot\w*|portfolio|nse|bse|sebi|f&o)\b)(?=[\s\S]*\b(pay|send|transfer|deposit|add funds?|top ?up)\w*\b)""") to """stock-tips""",
    )

    /**
     * Positions in this list are relied on by TOPIC_INDICES. PAYING_NOW's six rules take indices 0
     * to 5, so the first inline rule (kyc-update) is index 6, and key 14 is the ninth inline rule,
     * the "phone … broke" fake-family-voice rule. Adding, removing or reordering any rule here or
     * in PAYING_NOW moves those keys onto different rules without any error. Indices 20 to 22 are
     * the lookahead-only composites. They start with (?s)^, so each condition may appear anywhere
     * in the text, across lines and in any order.
     */
    val ALL: List<Pair<Regex, String>> = PAYING_NOW + listOf(
        Regex("""\b(e-?)?kyc\b.{0,30}\b(expir\w*|block\w*|suspend\w*|pending|not updated|not verified|incomplete|due)\b""") to """kyc-update""",
        Regex("""\b(your|ur|aapka|apka)\s+(sim|mobile number|mobile|number)\b.{0,40}\b(disconnected|blocked|deactivated|suspended|barred|band)\b|\b(sim|mobile number|number)\b.{0,30}\bwill be\s+(disconnected|blocked|deactivated|suspended)\b""") to """trai-sim-block""",
        Regex("""(?s)^(?=.*(https?://|www\.|[6-9]\d{9}|\b(click|tap|update|pay\w*|dial|confirm|fee|charges?|customs|reply|provide|details)\b|\bwithin \d+ ?(hrs?|hours?|min\w*)\b|\byour (parcel|package|shipment|consignment)\b.{0,30}\b(on hold|failed|could not be delivered|incomplete address))).*?\b(parcel|package|shipment|courier|consignment)\b.{0,80}\b(on hold|failed|could not be delivered|cannot be delivered|will be returned|incomplete address|update (your )?address|redelivery)\b""") to """courier-parcel""",
        Regex("""\b(power|electricity|bijli)( supply| connection)?\b.{0,40}\b(disconnect\w*|cut|stopp?ed|stop|block\w*|suspend\w*|terminat\w*|discontinu\w*)\b.{0,120}(\b(bill|pay\w*|paid|update\w*|officer)\b|\b(call|contact|whatsapp)\w*\b.{0,60}([6-9]\d{9}|\bnumber\b)|\bnumber\b.{0,40}\b(call|contact|whatsapp))""") to """electricity-bill""",
        Regex("""(आपका|आपके|आपकी)\s*(बिजली|लाइट)\s*(कनेक्शन|सप्लाई)?.{0,40}(काट दिया जाएगा|काट दी जाएगी|कट जाएगा|कट जाएगी|काटा जाएगा|बंद कर दिया जाएगा)""") to """electricity-bill""",
        Regex("""\b(aapka|apka|aapke|apke|aapki|apki|your)\s+(bijli|light)\b.{0,40}\b(kat|kaat|cut|band)\s*(jayega|jaayega|jaega|jayegi|jaayegi|diya jayega|di jayegi|ho jayega|kar diya jayega|kar di jayegi)\b""") to """electricity-bill""",
        Regex("""\bredeem\b.{0,40}\bpoints?\b.{0,100}(https?://|\bclick\b|\bexpir\w*|\btoday\b|\btonight\b|\.apk\b)""") to """reward-points""",
        Regex("""\bnew number\b.{0,120}(\bmoney\b|\b(send|transfer|pay)\w*\b.{0,40}(\b(rs|inr|money|amount|paise|upi|gpay|paytm|phonepe)\b|₹|\b\d[\d,]{2,}\b))""") to """fake-family-voice""",
        Regex("""\b(phone|mobile)\b.{0,40}\b(broke\w*|lost|stolen|fell|dead|not working|switched off|damaged)\b.{0,200}\b(send|transfer|need)\b""") to """fake-family-voice""",
        Regex("""\b(lost|broke|dropped)\s+my\s+(phone|mobile)\b.{0,200}\b(send|transfer)\b""") to """fake-family-voice""",
        Regex("""\b(friend'?s|colleague'?s|another|someone'?s)\s+(number|phone)\b.{0,200}\b(send|transfer)\b""") to """fake-family-voice""",
        Regex("""\b(arrested|accident|hospital|police station)\b.{0,120}\b(send|transfer|bhej)\w*\b.{0,30}(money|paise|rs\.?\s?\d|₹\s?\d|\d[\d,]{2,}\s?(rs|rupees?|rupye)?)""") to """fake-family-voice""",
        Regex("""\b(pay|deposit|transfer|send)\w*\b.{0,60}\b(registration|processing|advance|clearance|release|claim|joining|verification)\s+(fee|charges?|amount)\b|\b(registration|processing|advance|clearance|release|claim|joining|verification)\s+(fee|charges?|amount)\b.{0,60}\b(pay|deposit|transfer|send)\w*\b""") to """advance-fee""",
        Regex("""\b(you (have )?won(?!['’]t)|you'?ve won|lucky winner|(apni|aap|aapka|tum|you are|you'?re)( a| the)? winner|lottery|lucky draw|kbc)\b.{0,80}\b(claim|pay|fee|call|click|contact|whatsapp)\b""") to """advance-fee""",
        Regex("""(?s)^(?=.*((rs\.?|₹|inr)\s?\d[\d,]*|\b\d[\d,]{2,}\s?(rs|rupees?|rupye|rupaye)\b))(?=.*\b(pay|transfer|deposit|jama kar\w*|bhar do|bhariye)\b)(?=.*\b(disconnect\w*|cut[- ]?off|cancel\w*|block\w*|suspend\w*|seiz\w*|legal action|arrest\w*|deactivat\w*|kat (jayega|jayegi|diya jayega)|band (ho|kar) (jayega|jayegi|diya jayega))\b)(?=.*(\b(now|today|tonight|immediately|turant|abhi|aaj|within \d+\s*(hours?|hrs?|minutes?|mins?)|\d+\s*(hours?|hrs?|minutes?|mins?) (mein|me|ke andar))\b|https?://|\b[6-9]\d{9}\b))(?=.*\b(bijli|electricity|power|meter|light|connection|supply|discom|disconnect\w*|cut[- ]?off)\b)""") to """electricity-bill""",
        Regex("""(?s)^(?=.*((rs\.?|₹|inr)\s?\d[\d,]*|\b\d[\d,]{2,}\s?(rs|rupees?|rupye|rupaye)\b))(?=.*\b(pay|transfer|deposit|jama kar\w*|bhar do|bhariye)\b)(?=.*\b(disconnect\w*|cut[- ]?off|cancel\w*|block\w*|suspend\w*|seiz\w*|legal action|arrest\w*|deactivat\w*|kat (jayega|jayegi|diya jayega)|band (ho|kar) (jayega|jayegi|diya jayega))\b)(?=.*(\b(now|today|tonight|immediately|turant|abhi|aaj|within \d+\s*(hours?|hrs?|minutes?|mins?)|\d+\s*(hours?|hrs?|minutes?|mins?) (mein|me|ke andar))\b|https?://|\b[6-9]\d{9}\b))(?=.*\b(parcel|package|shipment|delivery|courier|customs|order)\b)""") to """courier-parcel""",
        Regex("""(?s)^(?=.*((rs\.?|₹|inr)\s?\d[\d,]*|\b\d[\d,]{2,}\s?(rs|rupees?|rupye|rupaye)\b))(?=.*\b(pay|transfer|deposit|jama kar\w*|bhar do|bhariye)\b)(?=.*\b(disconnect\w*|cut[- ]?off|cancel\w*|block\w*|suspend\w*|seiz\w*|legal action|arrest\w*|deactivat\w*|kat (jayega|jayegi|diya jayega)|band (ho|kar) (jayega|jayegi|diya jayega))\b)(?=.*(\b(now|today|tonight|immediately|turant|abhi|aaj|within \d+\s*(hours?|hrs?|minutes?|mins?)|\d+\s*(hours?|hrs?|minutes?|mins?) (mein|me|ke andar))\b|https?://|\b[6-9]\d{9}\b))""") to """advance-fee""",
        Regex("""\b(meter|connection|supply|bijli|light)\b.{0,40}\b(will be|to be|ho jayega|ho jayegi)\s*(removed|disconnected|cut|band|kat)\b.{0,120}\b(call|contact|pay|whatsapp)\w*\b""") to """electricity-bill""",
        Regex("""\b(pmo|prime minister|govt|government|sarkar\w*|yojana|scheme)\b.{0,60}\b(selected|chosen|eligible|approved|chune gaye)\b.{0,60}\b(grant|subsidy|benefit|amount|scheme|yojana)\b.{0,100}\b(call|contact|click|whatsapp|apply now)\w*\b""") to """govt-scheme""",
        Regex("""\b(eligible|approved|sanction\w*|accepted|pre-approved|instant)\b.{0,60}\bloan\b.{0,160}\b(pay|transfer|deposit|send|jama)\w*\b.{0,30}((rs\.?|₹|inr)\s?\d[\d,]*|\b\d[\d,]{2,}\s?(rs|rupees?|rupye|rupaye)\b)|\bloan\b.{0,60}\b(eligible|approved|sanction\w*|accepted)\b.{0,160}\b(pay|transfer|deposit|send|jama)\w*\b.{0,30}((rs\.?|₹|inr)\s?\d[\d,]*|\b\d[\d,]{2,}\s?(rs|rupees?|rupye|rupaye)\b)""") to """loan-app""",
        Regex("""\b(prize|you (have )?won(?!['’]t)|winner|lottery|lucky|inaam|jeet gaye)\b.{0,150}\b(aadhaa?r|pan|ifsc|bank (account|details)|account (number|details)|card details)\b.{0,60}\b(send|share|bhej\w*|submit|provide|batao|bataye\w*)\b""") to """advance-fee""",
        Regex("""\b(parcel|package|shipment|delivery|courier)\b.{0,120}\b(send|share|bhej\w*)\b.{0,20}\b(your |apna |apne )?(bank|account|card|aadhaa?r|pan|ifsc)\b""") to """courier-parcel""",
        Regex("""\bsim\b.{0,30}\b(block|band|deactivat|suspend)\w*\b.{0,80}\bkyc\b.{0,40}\b(karo|karein|karen|kar lo|kijiye|jaldi|immediately|turant|now)\b|\b(jaldi|turant|immediately)\b.{0,40}\bkyc\b.{0,80}\bsim\b.{0,30}\b(block|band)\w*\b""") to """trai-sim-block""",
        Regex("""\b(tax|challan|penalty|fine)\b.{0,40}\b(pending|payable|due)\b.{0,60}\b(pay|legal action|suspension|seized?)\b""") to """advance-fee""",
        Regex("""\b(earn|income|salary)\b.{0,30}(rs\.?|₹|inr)\s?[\d,]+.{0,30}\b(daily|per day|a day|per task)\b""") to """task-job""",
        Regex("""(?s)^(?=.*(\btelegram\b|\bt\.me/)).*(?<!\bi )(?<!\bwe )\b(earn|income|kamao|kamayein)\b.{0,25}\d[\d,]{2,}.{0,40}\b(daily|per day|a day|roz|rozana)\b""") to """task-job""",
        Regex("""\b(lik(e|ing)|rat(e|ing)|review(ing)?)\b.{0,30}\b(videos?|youtube|hotels?|products?|instagram)\b.{0,60}(\b(earn|paid|pay|rs)\b|₹)""") to """task-job""",
        Regex("""(?s)\b(you (have been|are being|are|were) (booked|charged|summoned|named)\b.{0,60}\b(fir|case|act|section|police|crime|ipc|bns|uapa|pmla)\b|\b(fir|case|complaint|arrest warrant|warrant)\b.{0,40}\b(registered|lodged|filed|issued)\b.{0,30}\bagainst (you|your)\b).{0,300}\b(join|click|link|video call|call|contact|report|appear|interrogation)\b""") to """digital-arrest""",
        Regex("""\b(cyber ?crime|cbi|customs|narcotics|ncb|ed officer|enforcement directorate)\b.{0,120}\b(your|you|aapka|aapke|apka)\b.{0,80}\b(parcel|drugs|arrest\w*|warrant|video call|money laundering|aadhaa?r)\b|\b(your|aapka|apka)\s+(parcel|aadhaa?r|sim)\b.{0,120}\b(cyber ?crime|cbi|customs|narcotics|ncb|police)\b""") to """digital-arrest""",
        Regex("""\binvest\b.{0,40}(rs\.?|₹)\s?[\d,]+.{0,40}\b(get|earn|returns?|profit)\b.{0,30}(rs\.?|₹|\d+\s?%|double)""") to """stock-tips""",
        Regex("""\b(guaranteed|assured|daily|double)\s+(returns?|profits?)\b|\bstock tips?\b""") to """stock-tips""",
        Regex("""\b(debited|withdrawn|deducted|spent|transferred)\b.{0,160}\breply\s+(no|yes)\b""") to """fake-debit-reply""",
        Regex("""\breply\s+(no|yes)\b.{0,100}\b(debit\w*|withdraw\w*|transaction)\b""") to """fake-debit-reply""",
        Regex("""\b(update|verify|complete|renew)\b.{0,25}\b(kyc|pan|aadhaa?r)\b.{0,120}(https?://|\bclick\b|\b[6-9]\d{9}\b|\b(block\w*|suspend\w*|expir\w*|today|immediately|within|avoid)\b)""") to """kyc-update""",
        Regex("""\b(your|ur|aapka|apka)\s+(bank\s+)?(account|a/c|acct)\b.{0,30}\b(will be|has been|is|to be|ho jayega|hoga)\s*(temporarily\s+)?(block\w*|suspend\w*|freez\w*|deactivat\w*|frozen|band)\b|\b(a/c|acct)\b.{0,30}\b(block\w*|suspend\w*|freez\w*|deactivat\w*|frozen)\b""") to """kyc-update""",
        Regex("""\b(points?|rewards?)\b.{0,30}\b(expir\w*|will lapse)\b""") to """reward-points""",
        Regex("""(\b(code|otp)\b.{0,60}\bby\s*mistake\b|\bby\s*mistake\b.{0,60}\b(code|otp)\b).{0,80}\b(send|transfer|forward|share|give)\b""") to """whatsapp-takeover""",
        Regex("""(?s)^(?=.*\b(code|otp)\b)(?=.*\b(galti se|galati se|by mistake)\b)(?=.*\b(bhej|send|forward|bata)\w*\b)""") to """whatsapp-takeover""",
        Regex("""\b(code|otp)\b.{0,60}\b(send|forward|share|transfer)\b.{0,15}\b(it\s+|that\s+|this\s+)?(back\s+)?to me\b""") to """whatsapp-takeover""",
        Regex("""\bdial\b.{0,20}\*\s?21\s?\*""") to """whatsapp-takeover""",
        Regex("""\b(hacked|using this number|this is my other number)\b.{0,200}\b(send|transfer)\b""") to """whatsapp-takeover""",
        Regex("""(\bqr\b.{0,40}\b(bhej|send|pay)\w*|\b(bhej|send)\w*\b.{0,40}\bqr\b).{0,160}\b(wapas|vapas|return|back)\b""") to """whatsapp-takeover""",
        Regex("""\b(check|whether|wheather|did)\b.{0,40}\b(u|you)\s+(got|get|received)\b.{0,40}\d[\d,]{3,}.{0,40}\bby\s*mistake\b""") to """marketplace""",
        Regex("""\b(army|military|crpf|bsf|cisf|air force|navy)\b.{0,120}\b(cargo|courier|transport|gate pass)\b.{0,60}\b(charges?|fees?|pay)\b""") to """marketplace""",
        Regex("""\b(army|military)\s+(officer|man|person|jawan)\b.{0,200}\b(selling|for sale|sell it)\b""") to """marketplace""",
        Regex("""\b(army|military|cantonment|jawan|bsf|crpf|cisf)\b.{0,200}\b(scan\w*\b.{0,30}\b(qr|code)|enter\b.{0,20}\b(upi )?pin)\b""") to """fake-army-order""",
        Regex("""\b(buy|purchase|get me)\b.{0,40}\b(gift ?cards?|vouchers?|google play cards?)\b.{0,120}\b(codes?|send|share)\b""") to """boss-impersonation""",
        Regex("""\*\s?401\s?[#*]""") to """call-forwarding""",
        Regex("""\btowers?\b.{0,40}\b(install\w*|rent|lease|sanction\w*|approv\w*)\b.{0,160}\b(pay|deposit)\w*\b.{0,60}\b(fees?|tax|charges?|amount)\b""") to """tower-installation""",
        Regex("""\b(scan|enter)\b.{0,60}\b(qr|upi pin|pin)\b.{0,60}\bto (receive|get|accept)\b.{0,30}(payment|money|amount|refund|cashback|reward|paisa|paise|₹|\brs\b|\d)""") to """qr-receive-money""",
        Regex("""\b(scan|enter)\b.{0,60}\b(qr|pin)\b.{0,80}\b(get|receive)\b.{0,30}\b(double|back|refund\w*)\b""") to """qr-receive-money""",
        Regex("""\b(approve|accept|authori[sz]e)\w*\b.{0,40}\b(request|collect)\b.{0,60}\bto (receive|get|claim|credit)\b|\bto (receive|get|claim)\b.{0,60}\b(approve|accept|authori[sz]e)\w*\b.{0,40}\b(upi |collect |payment )?request\b""") to """qr-receive-money""",
        Regex("""\b(job|hiring|vacancy|work)\b.{0,80}\b(thailand|cambodia|laos|myanmar|bangkok)\b.{0,160}\b(free (visa|ticket|air ticket|flight|hotel)|typing test)\b""") to """overseas-job""",
        Regex("""\b(watch|like|subscribe|rate|review)\b.{0,60}\b(videos?|youtube|hotels?|products?)\b.{0,200}\b(get paid|you'?ll get paid|per day|daily)\b""") to """task-job""",
        Regex("""\b(token|advance|booking)\s+(amount|money)\b.{0,60}\b(block|reserve|hold)\b""") to """rental-scam""",
        Regex("""\b(can'?t|cannot|not able to)\s+(show|meet)\b.{0,120}\b(pay|transfer|upi)\b""") to """rental-scam""",
        Regex("""\b(helicopter|heli|darshan|yatra|guest ?house)\b.{0,160}\b(advance|pay)\b.{0,80}(\bupi\b|\bgpay\b|\bphonepe\b|\bpaytm\b|\bqr\b|[a-z0-9._-]{3,}@[a-z]{2,})""") to """booking-fraud""",
        Regex("""\b(recorded|video|photos?)\b.{0,80}\bpay\b.{0,60}\b(or|otherwise|else)\b.{0,80}\b(send|upload|share|post|viral)\w*\b""") to """sextortion""",
        Regex("""\b(video|photos?)\b.{0,60}\b(viral|upload\w*|public)\b.{0,80}(\b(pay|money|rs\.?)|₹)""") to """sextortion""",
        Regex("""\b(canada|usa|america|uk|london|australia|abroad|dubai)\b.{0,160}\b(deport\w*|jail|arrested|police|fine)\b.{0,160}\b(send|transfer|pay)\b""") to """relative-abroad""",
        Regex("""\b(send|transfer|pay)\b.{0,160}\b(deport\w*)\b""") to """relative-abroad""",
        Regex("""\bindia\s*post\b.{0,200}\b(update (your )?address|redeliver\w*|re-deliver\w*|incomplete address|will be returned)\b""") to """india-post-delivery""",
        Regex("""\b(gas|lpg|png)\b.{0,40}\b(connection|supply)\b.{0,40}\b(disconnect\w*|cut|stopp?ed)\b.{0,120}\b(bill|pay\w*|update\w*|officer|contact|call)\b""") to """gas-disconnection""",
        Regex("""\bpay\w*\b.{0,20}(₹|\brs\.?|\binr)\s?\d{1,3}(\.\d{1,2})?(?![\d,]).{0,60}\b(re-?schedul\w*|re-?deliver\w*|re-?attempt\w*|release (your|the) (parcel|package|shipment))|\b(re-?schedul\w*|re-?deliver\w*|re-?attempt\w*)\b.{0,60}\b(pay|fee|charges?)\b.{0,20}(₹|\brs\.?|\binr)\s?\d{1,3}(\.\d{1,2})?(?![\d,])""") to """india-post-delivery""",
        Regex("""\bloan\b.{0,20}(of )?(₹|\brs\.?|\binr)\s?[\d,]+.{0,60}\b(approved|sanctioned|pre-?approved|on track|ready|disburs\w*)\b.{0,80}\b(kyc|processing|documents?|fee|charges?|aadhaa?r|pan)\b""") to """loan-app""",
        Regex("""^(?=[\s\S]*(\bkbc\b|kaun banega crorepati|कौन बनेगा करोड़पति|केबीसी))(?=[\s\S]*(lucky draw|lottery|lucky winner|cash prize|prize money|\byou (have )?won\b|लकी ड्रा|लॉटरी|इनाम|जीता|जीत गए|विजेता|सेलेक्ट))(?=[\s\S]*(\byou\b|\byour\b|\baap\w*|आप|तुम))""") to """advance-fee""",
        Regex("""\b(pf|epf|epfo|provident fund)\b.{0,60}\b(frozen|freez\w*|block\w*|suspend\w*)\b""") to """epfo-pf""",
        Regex("""\b(pf|epf|epfo|provident fund)\b.{0,80}\bkyc\b.{0,80}(https?://|\bclick\b|\blink\b)""") to """epfo-pf""",
        Regex("""\bcensus\b.{0,120}\b(otp|verify|verification|link|pin)\b""") to """census-officer""",
        Regex("""\b(pension|pensioner)\b.{0,80}\b(stop\w*|block\w*)\b.{0,120}\b(life certificate|jeevan)\b""") to """pension-life-certificate""",
        Regex("""\b(income tax|it)\s+refund\b.{0,200}(https?://(?![\w.-]*gov\.in)|\bbit\.ly\b|\bclick\b)""") to """tax-refund""",
        Regex("""\bloan\b.{0,80}\b(expired|overdue|last chance)\b.{0,240}\b(contact|call|message|visit|send)\w*\b.{0,60}\b(family|relatives|contacts|friends|office|work)""") to """loan-app""",
        Regex("""\bcredit ?card\b.{0,80}\b(limit|annual fee|activation|activate|upgrade)\b.{0,120}(\b(otp|cvv|card details|card number)\b|https?://|\bclick\b|\bapply now\b)|\b(annual fee|joining fee|card limit)\b.{0,40}\bcredit ?card\b.{0,120}\b(tell|share|send|give|read)\s+(me|us)\b.{0,30}\b(otp|cvv|card number)\b|\b(increase|enhance|upgrade)\w*\b.{0,30}\b(credit )?(card )?limit\b.{0,120}(\b(otp|cvv)\b|https?://|\bclick\b)""") to """credit-card-call""",
        Regex("""\b(anydesk|any desk|team ?viewer|quick ?support|rustdesk|airdroid)\b.{0,120}\b(refund|kyc|bank|paytm|upi|google pay|gpay|phonepe|account|cashback|customer care|verification|verify)\b|\b(refund|kyc|bank|paytm|upi|google pay|gpay|phonepe|cashback|customer care)\b.{0,120}\b(install|download)\w*\b.{0,30}\b(anydesk|any desk|team ?viewer|quick ?support|rustdesk|airdroid)\b""") to """screen-sharing""",
        Regex("""\b(hospital|icu|accident|operation|surgery|heart)\b.{0,160}\b(send|transfer|need|bhej\w*)\b.{0,80}\b(rs\.?|₹|\d{3,}|upi|google pay|gpay|phonepe|paytm|account)\b.{0,120}\b(return|repay|give it back|lauta\w*|wapas)\b""") to """fake-friend-profile""",
        Regex("""^(?=[\s\S]*\b(loan|emi|dues|overdue|unpaid)\b)(?=[\s\S]*\b(police|(file|filed|lodge|lodged|register|registered) (an )?fir|fir (darj|registered|lodged|filed)|arrest\w*|warrant|jail|seiz\w*)\b)(?=[\s\S]*\b(pay|cash|transfer|clear)\w*\b)|\b(pay|hand over|give)\w*\b.{0,40}\bin cash\b.{0,80}\b(dues|loan|recovery|emi)\b|\b(dues|loan|recovery|emi)\b.{0,80}\b(pay|hand over|give)\w*\b.{0,40}\bin cash\b""") to """fake-recovery-agent""",
        Regex("""\b(bets?|betting|casino|aviator|teen ?patti|rummy|satta|matka|cricket id|betting id|exchange id)\b.{0,160}\b(bonus|win\w*|double)\b.{0,160}(\b(deposit|recharge|join|register)\b|https?://|wa\.me|t\.me)|\bdeposit\b.{0,80}\b\d+ ?%.{0,20}\bbonus\b|\b(first|1st) (deposit|recharge)\b.{0,60}\bbonus\b|\bbonus\b.{0,60}\b(first|1st) (deposit|recharge)\b""") to """betting-app""",
        Regex("""\b(give|rent|lend|sell|share|provide)\b.{0,20}\b(your )?(bank )?account\b.{0,120}\b(commission|earn\w*|\d+\s?%)|\b(commission|earn)\b.{0,120}\b(give|rent|lend|sell|share|provide|use)\b.{0,20}\b(your )?bank account\b""") to """mule-account""",
        Regex("""\b(unpaid|pending|overdue)\b.{0,30}\b(traffic )?(fine|challan|penalt\w*)\b.{0,160}\b(settle|pay)\w*\b""") to """e-challan""",
        Regex("""\b(pay|settle)\w*\b.{0,20}\b(unpaid|pending|overdue)\b.{0,15}\b(traffic )?(fine|challan|e-challan|penalt\w*)\b.{0,60}\b(immediately|right away|turant|to avoid)\b""") to """e-challan""",
        Regex("""\b(bonus|maturity amount|survival benefit|policy amount)\b.{0,60}\b(pending|due|release\w*)\b.{0,160}\b(contact|call|fee|charges?|pay)\w*""") to """insurance-bonus""",
        Regex("""\bscratch\s*card\b.{0,160}\b(won|win|prize|car)\b""") to """scratch-card-post""",
        Regex("""\b(pm ?cares|relief fund|cm relief)\b.{0,120}\b(?!pmcares@sbi\b)[a-z0-9._-]{3,}@[a-z]{2,}\b""") to """fake-donation""",
        Regex("""\bfree\s+(laptop|recharge|mobile recharge|scooty|smartphone)\b.{0,200}(\bclick\b|https?://)""") to """govt-scheme""",
        Regex("""\b(government|govt|modi)\b.{0,60}\bgiving\b.{0,80}(rs\.?|₹)\s?[\d,]+.{0,120}\b(form|link|click|register)\b""") to """govt-scheme""",
        Regex("""\b(debit\w*|kat gaye|kaat liye|kat gya|kat gaya|nikal\w*)\b.{0,160}\b(no|na|nahi)\b\s*(likh\w*|type|bhej\w*)\b.{0,25}\b(reply|jawab)\w*""") to """fake-debit-reply""",
        Regex("""(डेबिट|कट गए|कट गया|कटे|निकाले).{0,160}(no|नहीं|ना)\s*(लिखकर|लिख कर|टाइप कर).{0,20}(रिप्लाई|जवाब)""") to """fake-debit-reply""",
    )

    /** Indices into [ALL] of the topic-keyed rules, with their topic. */
    val TOPIC_INDICES: Map<Int, String> = mapOf(
        14 to "fake-family-voice",
        21 to "courier-parcel",
        23 to "electricity-bill",
        27 to "courier-parcel",
        29 to "advance-fee",
        30 to "task-job",
        33 to "digital-arrest",
        34 to "digital-arrest",
        35 to "stock-tips",
        36 to "stock-tips",
        44 to "whatsapp-takeover",
        46 to "whatsapp-takeover",
        49 to "marketplace",
        50 to "marketplace",
        59 to "task-job",
        60 to "rental-scam",
        61 to "rental-scam",
        64 to "sextortion",
        67 to "india-post-delivery",
        69 to "india-post-delivery",
        72 to "epfo-pf",
        75 to "pension-life-certificate",
        78 to "credit-card-call",
        83 to "mule-account",
        84 to "e-challan",
        86 to "insurance-bonus",
        22 to "advance-fee",
        74 to "census-officer",
    )

    /** Just the pattern strings of the topic-keyed rules in [ALL]. */
    val TOPIC: Set<String> by lazy {
        // Each key of TOPIC_INDICES is used as a position into ALL, and only the Regex's pattern
        // text is kept. The topic strings in the map are dropped and are never compared with the
        // label stored beside the rule in ALL. Because the result is a Set of strings, two rules
        // with identical pattern text would collapse into one entry, and membership is decided by
        // pattern text rather than by Regex identity. A key at or past ALL.size would throw
        // IndexOutOfBoundsException, and only on first access, because lazy defers the lookup
        // until then.
        TOPIC_INDICES.keys.map { ALL[it].first.pattern }.toSet()
    }
}
