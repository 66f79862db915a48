package com.cydato.engine

/** A parsed bank SMS. */
data class BankSmsArrived(val type: BankSmsType, val senderRegistered: Boolean, override val timeMs: Long, val hiddenByPhone: Boolean = false, val delivery: String? = null) : Event
