@file:JvmName("DetectionDataKt")

package com.cydato.engine

/**
 * Regex search under a step budget: an expensive regex from a feed must not hang or
 * crash the caller. A budget overrun counts as "no match".
 */
internal fun Regex.containsWithin(text: String, budget: Int = 200_000): Boolean =
    try {
        // An overrun surfaces as BudgetExceeded, which is caught below.
        containsMatchIn(BudgetedText(text, Budget(budget)))
    } catch (e: BudgetExceeded) {
        // A pattern that runs out of budget cannot raise a verdict.
        false
    } catch (e: StackOverflowError) {
        // A regex that blows the stack inside the regex engine also counts as "no match".
        false
    }
