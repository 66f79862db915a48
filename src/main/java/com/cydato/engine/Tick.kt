/*
 * Time-only event carrying a millisecond timestamp through Event's timeMs.
 */
package com.cydato.engine

data class Tick(override val timeMs: Long) : Event
