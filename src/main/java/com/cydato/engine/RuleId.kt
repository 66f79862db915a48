/*
 * Enumerates rule identifiers, each carrying a short readable title describing the risky situation
 * it covers.
 */
package com.cydato.engine

enum class RuleId(val title: String) {
    R1("Paying on a call"),
    R2("Remote control"),
    R3("Bank text during a call"),
    R4("Very long call"),
    R6("Risky message"),
    R7("Opened a scam website anyway"),
    R8("Installing an app after a warning"),
}
