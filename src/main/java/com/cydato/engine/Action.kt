/*
 * Lists four possible responses, from doing nothing up to warning and also alerting a helper.
 */
package com.cydato.engine

enum class Action {
    NOTHING,
    WARN,
    ASK_TO_ALERT_HELPER,
    WARN_AND_ALERT_HELPER
}
