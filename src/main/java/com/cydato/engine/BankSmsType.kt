/*
 * Enumerates the four categories a parsed bank SMS can be tagged with.
 */
package com.cydato.engine

enum class BankSmsType { OTP, DEBIT, NEW_PAYEE, FD_CLOSED }
