package com.cydato.app.ui

/** Something to ask before doing. [body] may be null; [confirmLabel] names the button, null for "Remove". */
internal class Confirm(
  val title: String,
  val body: String?,
  val confirmLabel: String? = null,
  val action: () -> Unit,
)
