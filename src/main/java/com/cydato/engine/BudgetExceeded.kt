/*
 * Thrown to abandon a pattern match; stack trace and suppression are disabled, so constructing it
 * stays cheap.
 */
package com.cydato.engine

internal class BudgetExceeded : RuntimeException("pattern took too long", null, false, false)
