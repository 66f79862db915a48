package com.cydato.app.ui

/** A signal chip's palette. */
enum class ChipTone { GOOD, ATTENTION, NEUTRAL }
