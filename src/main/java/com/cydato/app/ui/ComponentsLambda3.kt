package com.cydato.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/** Restarts the component's composition with the arguments it was first called with. */
class ComponentsLambda3(
  val text0: String,
  val text1: String,
  val text2: String,
  val amount: Float?,
  val tone: HeaderTone,
  val text3: String,
  val onClick: () -> Unit,
  val items: List<String>,
  val onDismiss: () -> Unit,
  val slot1: @Composable (() -> Unit)?,
  val slot2: @Composable (RowScope.() -> Unit)?,
  val slot3: @Composable (ColumnScope.() -> Unit),
  val flags0: Int,
  val flags1: Int,
  val flags2: Int,
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // Arguments are positional, so their order must follow componentsBody's parameter list. Only
    // composer and changed differ from the first call.
    componentsBody(
      text0, text1, text2, amount, tone, text3, onClick, items, onDismiss, slot1, slot2, slot3,
      flags0, flags1, flags2, composer, changed
    )
  }
}
