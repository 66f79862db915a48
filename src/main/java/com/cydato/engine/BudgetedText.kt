package com.cydato.engine

/** A CharSequence that spends one budget unit per character access, so a match running
 *  over it is cut off once the budget is used up. */
internal class BudgetedText(private val text: CharSequence, private val budget: Budget) : CharSequence {
    override val length get() = text.length
    override fun get(index: Int): Char {
        // Decrementing before the check lets a budget of n allow exactly n reads.
        if (--budget.left < 0) throw BudgetExceeded()
        return text[index]
    }
    /**
     * Slices share the same budget, so work done on a subsequence still counts.
     */
    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
        BudgetedText(text.subSequence(startIndex, endIndex), budget)
    /**
     * Text read through toString is not counted against the budget.
     */
    override fun toString() = text.toString()
}
