/*
 * Distinguishes the two call channels: ordinary phone calls and WhatsApp calls.
 */
package com.cydato.engine

enum class CallKind { PHONE, WHATSAPP }
