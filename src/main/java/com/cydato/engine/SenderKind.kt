/*
 * Defines a fixed set of three sender categories as enum constants.
 */
package com.cydato.engine

enum class SenderKind { SAVED, UNKNOWN, BUSINESS }
