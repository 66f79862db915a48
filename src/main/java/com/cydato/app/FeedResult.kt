/*
 * Three outcomes of an update check: changed, unchanged, or failed.
 */
package com.cydato.app

/**
 * What an update check produced.
 */
enum class FeedResult {
    UPDATED,

    SAME,

    FAILED
}
