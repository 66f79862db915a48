/*
 * Declares the three levels a link can be assigned.
 */
package com.cydato.engine

/**
 * Declaration order fixes ordinal and compareTo, so NONE < AMBER < RED.
 */
enum class LinkLevel { NONE, AMBER, RED }
