/*
 * Lists the ten kinds of step as an enum visible only within this module.
 */
package com.cydato.app.ui

internal enum class StepKind { LANGUAGE, WELCOME, PRIVACY, HELPER, PERMISSION, KEEP_RUNNING, LINKS, KNOWN, SAFE_WORD, TEST }
