package com.cydato.app.ui

/** Which sub-screen the Settings tab is showing. */
enum class SettingsPage { MAIN, HELPER, LANGUAGE, LINKS, NEVER }
