/*
 * Renders the update-ready button, which opens the download page through a view intent.
 */
package com.cydato.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.cydato.app.R

internal class HomeScreenUpdateReadyAction(private val context: Context) {
  @Composable
  operator fun invoke(scope: RowScope) {
    RowButton(stringResource(R.string.update_ready_button), { openDownload(context) })
  }

  private fun openDownload(context: Context) {
    // runCatching swallows failures, such as no app handling the link, so the tap does nothing
    // instead of crashing.
    runCatching {
      // NEW_TASK lets startActivity work from a non-Activity context.
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://download.example/install#download")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
    }
  }
}
