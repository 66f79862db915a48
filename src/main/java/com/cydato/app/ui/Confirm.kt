package com.cydato.app.ui

/** Something to ask before doing. [body] may be null. */
private class Confirm(
  val title: String,
  val body: String?,
  val action: () -> Unit,
)
