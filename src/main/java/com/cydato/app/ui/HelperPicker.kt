package com.cydato.app.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.cydato.app.Prefs
import com.cydato.app.helper.PactLink
import com.cydato.engine.HelperMode

/**
 * Remembers a launcher that hands back the name and number of a contact the person chose.
 * Nothing is handed back when the chosen contact has no number.
 */
@Composable
fun rememberContactPicker(onPicked: (name: String, number: String) -> Unit): () -> Unit {
  val context = LocalContext.current
  // A cancelled pick returns no data, so it returns early and nothing is handed back.
  val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    val uri = result.data?.data ?: return@rememberLauncherForActivityResult
    val columns = arrayOf(
      android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
      android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
    )
    // If the query gives a null cursor, nothing is handed back.
    context.contentResolver.query(uri, columns, null, null, null)?.use { cursor ->
      if (cursor.moveToFirst()) {
        // Read by position, so these indexes must match the order of columns above.
        val name = cursor.getString(0).orEmpty()
        val number = cursor.getString(1).orEmpty()
        if (number.isNotBlank()) onPicked(name, number)
      }
    }
  }
  return {
    launcher.launch(Intent(Intent.ACTION_PICK, android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
  }
}

/**
 * Remembers a contact picker that stores the chosen contact as the helper and resets the mode
 * to asking first.
 */
@Composable
fun rememberHelperPicker(onPicked: (name: String) -> Unit): () -> Unit {
  val context = LocalContext.current
  return rememberContactPicker { name, number ->
    val prefs = Prefs(context)
    // Choosing a different helper leaves the current pact in the background and forgets it.
    val priorPact = prefs.pactId
    // Picking the same number again keeps the current pact.
    if (priorPact != null && number != prefs.helperNumber) {
      // The application context is captured so the thread holds no reference to the screen.
      val app = context.applicationContext
      kotlin.concurrent.thread { PactLink.leave(app, priorPact) }
      // The pact is cleared at once, without waiting for leave to finish.
      prefs.clearPact()
    }
    prefs.helperName = name
    prefs.helperNumber = number
    prefs.mode = HelperMode.ASK_FIRST
    onPicked(name)
  }
}
