package com.cydato.engine

/** A parsed feed: its sequence number, publication date, cards, detection data and practice items. */
class Feed(
    val sequence: Long,
    val published: String,
    val cards: List<ScamCard>,
    val detection: DetectionData,
    val practice: List<PracticeItem>,
)
