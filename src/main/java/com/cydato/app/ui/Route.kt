/*
 * Names each screen the app can show; the saved route picks one.
 */
package com.cydato.app.ui

enum class Route { SETUP, HOME, CHECK, SETTINGS, FIX, FINISH, SETUP_CHECK, SCAMS, PRACTICE, CONNECT_HELPER, HELP_SOMEONE }
