package com.cydato.app.ui

/** The header's colour tone. */
enum class HeaderTone { TEAL, CAUTION }
