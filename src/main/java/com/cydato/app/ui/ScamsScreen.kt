/*
 * Shows the scams screen: a refresh link, a tappable practice entry and a list of scam cards read
 * from CardsRepo. The card list is rebuilt whenever FeedRepo's version flow emits a new value, so
 * the list follows feed changes without manual reloading. A manual refresh sets a checking flag
 * that relabels the link and ignores further taps, then turns the FeedResult into a note shown
 * above the practice box. Which cards are expanded is kept by card id.
 */
package com.cydato.app.ui

import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.cydato.app.CardsRepo
import com.cydato.app.FeedRepo
import com.cydato.app.FeedResult
import com.cydato.app.R
import kotlinx.coroutines.launch

@Composable
fun ScamsScreen(onBack: () -> Unit, onPractice: () -> Unit = {}) {
  val context = LocalContext.current
  val lang = CardsRepo.lang(context)
  // Re-read the visible list whenever the feed version changes.
  val feedVersion by FeedRepo.version.collectAsState()
  // Keyed only on feedVersion, so the visible cards are re-read when the version changes and
  // reused on every other recomposition.
  val cards = remember(feedVersion) { CardsRepo.visible(context) }
  val scope = rememberCoroutineScope()
  var note by remember { mutableStateOf<Int?>(null) }
  var checking by remember { mutableStateOf(false) }

  // Silent update check when due; skipped under Robolectric.
  LaunchedEffect(Unit) {
    // Keyed on Unit, this check runs once when the screen enters composition, not on each
    // recomposition.
    if (Build.FINGERPRINT != "robolectric") FeedRepo.refreshIfDue(context)
  }

  val refreshLabel =
      stringResource(
          if (checking) R.string.scams_checking else R.string.scams_refresh,
      )
  RukoScreen(
      title = stringResource(R.string.scams_title),
      body = stringResource(R.string.scams_body),
      links =
          listOf(
              refreshLabel to {
                // While a check is running, the link's label reads as checking and taps do
                // nothing.
                if (!checking) {
                  scope.launch {
                    checking = true
                    // The manual path passes true as the second argument, unlike the silent check
                    // on entry.
                    val r = FeedRepo.refreshIfDue(context, true)
                    // Any result other than UPDATED or SAME falls to the offline message.
                    note =
                        when (r) {
                          FeedResult.UPDATED -> R.string.scams_updated
                          FeedResult.SAME -> R.string.scams_up_to_date
                          else -> R.string.scams_offline
                        }
                    checking = false
                  }
                }
              },
              stringResource(R.string.action_back) to onBack,
          ),
  ) {
    // The note is null until the first manual refresh finishes, so nothing shows before then.
    // After that the latest result stays on screen.
    note?.let {
      Text(stringResource(it), color = colorResource(R.color.teal_700), style = MaterialTheme.typography.bodyMedium)
      Spacer(Modifier.height(12.dp))
    }
    InfoBox(colorResource(R.color.mint_100), Modifier.clickable(role = Role.Button, onClick = onPractice)) {
      StoryLine(stringResource(R.string.practice_entry_body)) {
        Text(stringResource(R.string.practice_entry_title), fontWeight = FontWeight.Bold)
      }
    }
    Spacer(Modifier.height(16.dp))
    if (cards.isEmpty()) {
      Text(stringResource(R.string.scams_empty), style = MaterialTheme.typography.bodyLarge)
    }
    // IDs of the expanded cards, kept across configuration changes.
    var open by rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    // Toggling a card adds its id to open or removes it. For example, tapping card "a" twice gives
    // [a], then [].
    cards.forEach { card ->
      val isOpen = card.id in open
      ScamCardItem(card, lang, true, expanded = isOpen, onToggle = {
        open = if (card.id in open) open - card.id else open + card.id
      })
      Spacer(Modifier.height(12.dp))
    }
  }
}

/** A line of story, then what to do about it. */
@Composable
private fun StoryLine(text: String, content: @Composable () -> Unit) {
  // The text draws first, then an 8 dp gap, then the caller's content below it.
  Text(text, color = colorResource(R.color.ink), style = MaterialTheme.typography.bodyLarge)
  Spacer(Modifier.height(8.dp))
  content()
}
