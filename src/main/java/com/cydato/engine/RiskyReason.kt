package com.cydato.engine

/** Why a message was flagged as risky. */
enum class RiskyReason { APK, PHRASE, LINK, FAKE_BANK_SENDER }
