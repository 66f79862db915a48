/*
 * Lists the three stages of connecting: INTRO, CODE and CONNECTED.
 */
package com.cydato.app.ui

internal enum class ConnectPhase { INTRO, CODE, CONNECTED }
