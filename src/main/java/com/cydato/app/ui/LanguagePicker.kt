package com.cydato.app.ui

import android.app.Activity
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.cydato.app.AppLanguage
import com.cydato.app.R
import com.cydato.app.Speaker
import com.cydato.engine.Lang

/** The candidate-language list, followed by a check for an offline voice in the selected language. */
@Composable
fun LanguageList(onPicked: () -> Unit = {}) {
    val context = LocalContext.current
    val selected = AppLanguage.current(context)
    val beta = stringResource(R.string.language_beta)
    SettingsSection {
        AppLanguage.SHIPPED.forEachIndexed { i, lang ->
            if (i > 0) RowDivider()
            // The row and its radio button share one handler, so tapping either behaves the same.
            val pick = {
                onPicked()
                // Only switch when the choice differs from the current language.
                if (lang != selected) (context as? Activity)?.let { AppLanguage.set(it, lang) }
            }
            SettingRow(
                // Endonym leads.
                title = lang.nativeName,
                // English name plus the beta tag; English itself stays bare.
                supporting = if (lang == Lang.EN) null
                          else "${lang.englishName} \u00b7 $beta",
                onClick = pick,
            ) {
                RadioButton(selected = lang == selected, onClick = pick)
            }
        }
    }
    VoiceCheck(selected)
}

/**
 * Reacts to the active language changing: is an offline voice present? On a miss this states it
 * plainly and offers a button that opens the system's voice installer.
 *
 * Re-checks on every tick of [rememberTicker], so the banner clears once the user comes back
 * with the voice installed.
 */
@Composable
private fun VoiceCheck(lang: Lang) {
    val context = LocalContext.current
    val refresh = rememberTicker()

    // Optimistic start: the banner appears only on a real, demonstrated miss.
    var hasVoice by remember(lang) { mutableStateOf<Boolean?>(true) }
    // Keyed on the ticker too, so the check reruns on each tick even when the language is
    // unchanged.
    LaunchedEffect(lang, refresh) {
        Speaker.checkOfflineVoice(context, lang.code) { verdict ->
            // A voice appeared since the last miss - reset the speaker so it picks it up.
            if (verdict == true && hasVoice == false) Speaker.reset()
            hasVoice = verdict
        }
    }
    // A null verdict counts as unknown and hides the banner, just like a found voice; only an
    // explicit false shows it.
    if (hasVoice != false) return

    Spacer(Modifier.height(16.dp))
    Text(stringResource(R.string.voice_missing_title, lang.nativeName),
         style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(4.dp))
    Text(stringResource(R.string.voice_missing_body, lang.nativeName),
         color = colorResource(R.color.ink_soft),
         style = MaterialTheme.typography.bodyMedium)
    // runCatching keeps a failed launch, such as no installer activity on the device, from
    // crashing the screen.
    TextButton(onClick = { runCatching { context.startActivity(Speaker.installVoiceIntent(context)) } },
               modifier = Modifier.heightIn(min = 48.dp)) {
        Text(stringResource(R.string.voice_missing_button, lang.nativeName),
             style = MaterialTheme.typography.labelLarge)
    }
}
