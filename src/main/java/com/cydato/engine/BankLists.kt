/*
 * Keeps a fixed, read-only set of bank domains; each line pairs one bank's usual domain with its
 * bank.in form.
 */
package com.cydato.engine

/** Official domains of the known banks. */
object BankLists {
    val OFFICIAL_DOMAINS: Set<String> = setOf(
        "sbi.co.in", "onlinesbi.sbi", "sbi.bank.in",
        "hdfcbank.com", "hdfc.bank.in",
        "icicibank.com", "icici.bank.in",
        "axisbank.com", "axis.bank.in",
        "kotak.com", "kotak.bank.in",
        "pnbindia.in", "pnb.bank.in",
        "bankofbaroda.in", "bankofbaroda.bank.in",
        "canarabank.com", "canarabank.bank.in",
        "unionbankofindia.co.in", "unionbankofindia.bank.in",
        "idfcfirstbank.com", "idfcfirst.bank.in",
        "indusind.com", "indusind.bank.in",
        "yesbank.in", "yes.bank.in",
        "federalbank.co.in", "federal.bank.in",
        "bankofindia.co.in", "bankofindia.bank.in",
    )
}
