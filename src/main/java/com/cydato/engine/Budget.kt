package com.cydato.engine

/** Character reads left before pattern matching is abandoned with [BudgetExceeded]. */
internal class Budget(var left: Int)
